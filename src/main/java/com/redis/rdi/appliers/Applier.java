package com.redis.rdi.appliers;

import java.util.function.Supplier;

/**
 * Applier interface
 *
 * @param <T> Data type
 */
public interface Applier<T> {

    /**
     * Apply the data to the target storage.
     *
     * @param data Data to be written
     * @return response from the target storage
     * @throws Exception on failure
     */
    Supplier<?> apply(T data) throws Exception;
}
