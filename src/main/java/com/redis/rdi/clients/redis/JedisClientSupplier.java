package com.redis.rdi.clients.redis;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.apache.flink.annotation.VisibleForTesting;

import redis.clients.jedis.RedisClient;

/**
 * A serializable supplier for {@link JedisClient} instances that manages the
 * underlying {@link RedisClient}'s lifecycle via reference counting.
 *
 * <p>
 * <b>Lifecycle Management:</b> The supplier uses reference counting to manage
 * the underlying {@link RedisClient}'s lifecycle. The {@link #get()} method
 * increments the reference count, {@link #close()} decrements it. The Redis
 * connection is closed when the reference count reaches zero.
 *
 * <p>
 * <b>Thread Safety:</b> All operations are synchronized for thread-safe
 * reference counting.
 *
 * @see JedisClient
 * @see RedisConnectionConfig
 * @see RedisClient
 */
@Builder
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@RequiredArgsConstructor
public class JedisClientSupplier implements Supplier<JedisClient>, Serializable, JedisClient.Closer {

    private static final long serialVersionUID = 1L;

    /**
     * Connection configuration for the Redis connection.
     */
    private final RedisConnectionConfig config;

    /**
     * Optional predicate for determining whether an exception is retryable.
     */
    private final Predicate<Throwable> retryableExceptionPredicate;

    /**
     * The underlying Redis client, lazily initialized on first get() call.
     * Transient since it cannot be serialized.
     */
    private transient volatile RedisClient redisClient;

    /**
     * The Jedis client, lazily initialized on first get() call.
     */
    private transient volatile JedisClient jedisClient;

    /**
     * Reference counter for managing the underlying RedisClient lifecycle.
     */
    private transient volatile AtomicInteger refCount;

    @Override
    public synchronized JedisClient get() {
        // Transient fields are null after construction and after deserialization, so the first
        // get() on each copy opens its own client.
        if (redisClient == null) {
            RedisClient newClient = createRedisClient();
            try {
                jedisClient = createJedisClient(newClient);
                // The count starts at 0 and is incremented below, so the first caller holds a
                // count of 1.
                refCount = new AtomicInteger(0);
                // redisClient is the marker tested on entry and in close(), so it is set last; if
                // createJedisClient throws, it stays null.
                redisClient = newClient;
            } catch (Exception e) {
                // On failure the new connection is closed and nothing is stored, so the next get()
                // starts over.
                newClient.close();
                throw e;
            }
        }
        refCount.incrementAndGet();
        return jedisClient;
    }

    /**
     * Decrements the reference count and closes the connection pool when the count
     * reaches zero.
     *
     * <p>
     * Safe to call when the supplier was never used (both {@code redisClient} and
     * {@code refCount} are null after construction).
     */
    @Override
    public synchronized void close() {
        // The null check must come first, because refCount is null whenever redisClient is; extra
        // close() calls after a teardown return here.
        if (redisClient == null || refCount.decrementAndGet() != 0) {
            return;
        }
        redisClient.close();
        // Clearing all three fields lets a later get() open a fresh client.
        redisClient = null;
        jedisClient = null;
        refCount = null;
    }

    @VisibleForTesting
    RedisClient createRedisClient() {
        return RedisClientFactory.createRedisClient(config);
    }

    @VisibleForTesting
    JedisClient createJedisClient(RedisClient client) {
        // This supplier is passed as the JedisClient.Closer, which ties the created client back to
        // close() and the reference count.
        return retryableExceptionPredicate != null
                ? RedisClientFactory.createJedisClient(client, config, retryableExceptionPredicate, this)
                : RedisClientFactory.createJedisClient(client, config, this);
    }
}
