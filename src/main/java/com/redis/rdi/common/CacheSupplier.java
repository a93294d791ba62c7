/*
 * Builds a Guava cache, limited to maximumSize entries, whose entries expire ttlSeconds after
 * being written.
 */
package com.redis.rdi.common;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.Serializable;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import lombok.Builder;
import lombok.ToString;

/**
 * Builds a new Guava cache on each call, bounded in size, with entries expiring after write.
 */
@Builder
@ToString
public class CacheSupplier<K, V> implements Supplier<Cache<K, V>>, Serializable {

    private static final long serialVersionUID = 1L;

    private final long maximumSize;
    private final long ttlSeconds;
    private final boolean recordStats;

    @Override
    public Cache<K, V> get() {
        // Each get() returns a new, independent cache, so caches built by separate calls share no
        // entries.
        CacheBuilder<Object, Object> builder = CacheBuilder.newBuilder()
                .maximumSize(maximumSize)
                .expireAfterWrite(ttlSeconds, TimeUnit.SECONDS);
        // Without recordStats, the cache's stats() reports zero for every count.
        if (recordStats) {
            builder.recordStats();
        }
        return builder.build();
    }
}
