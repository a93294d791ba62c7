/*
 * Checked exception for an expiry value that cannot be produced, such as a negative result.
 */
package com.redis.rdi.ttlsuppliers;

public class TtlSupplierException extends Exception {
    public TtlSupplierException(String message) {
        super(message);
    }

    public TtlSupplierException(String message, Throwable cause) {
        super(message, cause);
    }
}
