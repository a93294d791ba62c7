package com.redis.rdi.appliers;

/**
 * Applier factory interface.
 *
 * @param <T> Data type
 * @param <S> Storage type
 */
public interface ApplierFactory<T, S> {

    /**
     * Creates an applier.
     *
     * @param storage Storage instance
     * @return the applier
     */
    Applier<T> create(S storage);
}
