package com.redis.rdi.appliers;

/**
 * Checked exception for a command that an applier failed to apply.
 */
public class ApplierException extends Exception {

    public ApplierException(String message, Throwable cause) {
        super(message, cause);
    }
}
