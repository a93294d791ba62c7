package com.redis.rdi.commands;

/**
 * Checked exception for a command that cannot be built or sent.
 */
public class RedisCommandException extends Exception {

    public RedisCommandException(String message, Throwable cause) {
        super(message, cause);
    }
}
