package com.redis.rdi.evaluators;

import com.google.common.cache.Cache;
import com.redis.rdi.common.CacheStatsLogger;

import java.io.Serial;
import java.io.Serializable;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import lombok.Builder;

import org.jetbrains.annotations.NotNull;

/**
 * This evaluator caches results from another evaluator, keyed by the values the
 * delegate extracts from the data rather than by the full input.
 *
 * If the delegate cannot determine which values to extract, it returns null and
 * the data is evaluated directly without caching.
 */
@Builder
public class CachingEvaluator implements Evaluator, Serializable, AutoCloseable {

    @Serial
    private static final long serialVersionUID = 1L;

    /**
     * Guava's Cache cannot hold null values, so a null result is stored as this marker and turned
     * back into null on read.
     */
    private static final Object NULL_SENTINEL = new Object();

    private final ValuesProvidingEvaluator delegate;
    private final Supplier<Cache<@NotNull List<Object>, Object>> cacheSupplier;
    @Builder.Default
    private final Duration cacheStatsInterval = Duration.ZERO;

    /**
     * Transient, so after deserialization it is null and ensureCache builds a new cache from the
     * supplier.
     */
    private transient Cache<@NotNull List<Object>, Object> cache;
    private transient CacheStatsLogger cacheStatsLogger;

    @Override
    public Object evaluate(Map<String, Object> data) throws Exception {
        ensureCache();
        List<Object> values = delegate.getValues(data);
        // Null means the delegate cannot tell which fields the expression reads, so evaluate
        // directly without caching.
        if (values == null) {
            return delegate.evaluate(data);
        }

        // The key is only the extracted values, so inputs that differ only in unreferenced fields
        // share one entry.
        Object cached = cache.get(values, () -> evaluate(values));
        Object result = cached == NULL_SENTINEL ? null : cached;
        cacheStatsLogger.logCacheStats();
        return result;
    }

    @NotNull
    private Object evaluate(List<Object> values) throws Exception {
        Object value = delegate.evaluate(values);
        return value == null ? NULL_SENTINEL : value;
    }

    @Override
    public void validate() throws ValidationException {
        delegate.validate();
    }

    @Override
    public void close() throws Exception {
        if (delegate instanceof AutoCloseable) {
            ((AutoCloseable) delegate).close();
        }
    }

    private void ensureCache() {
        if (cache == null) {
            cache = cacheSupplier.get();
            cacheStatsLogger = new CacheStatsLogger(cache, delegate.getClass(), cacheStatsInterval);
        }
    }

}
