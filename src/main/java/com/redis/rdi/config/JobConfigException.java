package com.redis.rdi.config;

/**
 * A job file that cannot be read, parsed or validated.
 */
public class JobConfigException extends Exception {

    public JobConfigException(String message) {
        super(message);
    }

    public JobConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
