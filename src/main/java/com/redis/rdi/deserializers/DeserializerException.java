package com.redis.rdi.deserializers;

/**
 * Checked exception for a stream entry that cannot be read as a change event.
 */
public class DeserializerException extends Exception {

    public DeserializerException(String message) {
        super(message);
    }

    public DeserializerException(String message, Throwable cause) {
        super(message, cause);
    }
}
