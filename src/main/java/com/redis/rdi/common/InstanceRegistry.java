package com.redis.rdi.common;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import lombok.Builder;
import lombok.ToString;

/**
 * Hands out one instance per id in this JVM, so that functions serialized apart (such as the SQL
 * transform's row functions) share it. The instance is created by the supplier on first use.
 */
@Builder
@ToString
public class InstanceRegistry<T> implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final Map<String, Object> INSTANCES = new ConcurrentHashMap<>();

    private final String id;
    private final Supplier<T> supplier;

    @SuppressWarnings("unchecked")
    public T getInstance() {
        return (T) INSTANCES.computeIfAbsent(id, k -> supplier.get());
    }
}
