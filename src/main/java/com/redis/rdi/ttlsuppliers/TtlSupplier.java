/*
 * Contract for deriving an expiry value from a change event; implementations are Serializable.
 */
package com.redis.rdi.ttlsuppliers;

import com.redis.rdi.models.ChangeEvent;

import java.io.Serializable;

public interface TtlSupplier extends Serializable {
    long getTtl(ChangeEvent event) throws Exception;
}
