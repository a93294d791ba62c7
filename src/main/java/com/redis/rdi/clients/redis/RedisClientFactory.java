/*
 * Builds a pooled Redis connection from a RedisConnectionConfig and layers JedisClient wrappers
 * over it. createRedisClient turns the config into timeout, TLS, credential and pool settings.
 * createJedisClient wraps a base client in a fixed order: optional out-of-memory handling, then
 * the general retry, then optional replica waiting, so whatever is applied later encloses what
 * came before. Each Retry is built from a supplied builder so tests can inject their own, and each
 * logs every retry attempt.
 */
package com.redis.rdi.clients.redis;

import io.github.resilience4j.core.IntervalFunction;
import io.github.resilience4j.retry.Retry;
import io.github.resilience4j.retry.RetryConfig;
import io.github.resilience4j.retry.event.RetryOnRetryEvent;

import java.io.File;
import java.time.Duration;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.flink.annotation.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.ConnectionPoolConfig;
import redis.clients.jedis.DefaultJedisClientConfig;
import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.JedisClientConfig;
import redis.clients.jedis.RedisClient;
import redis.clients.jedis.SslOptions;
import redis.clients.jedis.authentication.JedisAuthenticationException;
import redis.clients.jedis.exceptions.JedisAccessControlException;
import redis.clients.jedis.exceptions.JedisException;

public class RedisClientFactory {

    private static final Logger LOG = LoggerFactory.getLogger(RedisClientFactory.class);

    public static RedisClient createRedisClient(RedisConnectionConfig config) {
        LOG.info("Creating Redis client from config: {}", config);

        // The TLS options builder comes from a supplier, and here it is the real SslOptions
        // builder.
        JedisClientConfig jedisClientConfig = getJedisClientConfig(config, SslOptions::builder);

        return RedisClient.builder()
                .hostAndPort(new HostAndPort(config.getHost(), config.getPort()))
                .poolConfig(getConnectionPoolConfig(config.getPoolConfig()))
                .clientConfig(jedisClientConfig)
                .build();
    }

    public static JedisClient createJedisClient(RedisClient redisClient, RedisConnectionConfig config, JedisClient.Closer closer) {
        // The default predicate retries Jedis errors except authentication and access-control
        // failures.
        return createJedisClient(redisClient, config, RedisClientFactory::isRetryableJedisException, closer);
    }

    public static JedisClient createJedisClient(RedisClient redisClient, RedisConnectionConfig config, Predicate<Throwable> retryableExceptionPredicate, JedisClient.Closer closer) {
        return createJedisClient(redisClient, config, 
                retryableExceptionPredicate, closer,
                RetryConfig::custom, RetryConfig::custom, RetryConfig::custom);
    }

    @VisibleForTesting
    static JedisClient createJedisClient(RedisClient redisClient, RedisConnectionConfig config, 
                                         Predicate<Throwable> retryableExceptionPredicate, JedisClient.Closer closer,
                                         Supplier<RetryConfig.Builder<?>> retryConfigBuilderSupplier,
                                         Supplier<RetryConfig.Builder<?>> oomRetryConfigBuilderSupplier,
                                         Supplier<RetryConfig.Builder<?>> waitRetryConfigBuilderSupplier) {
        // A null closer selects the single-argument factory; every wrapper below builds on this
        // base client.
        JedisClient jedisClient = closer != null ? JedisClient.of(redisClient, closer) : JedisClient.of(redisClient);

        // OOM retry takes precedence, so forced writes are used only when OOM retry is off. With
        // both off, an OOM reply reaches the general retry, which with the default predicate
        // treats it as retryable because it is a JedisDataException.
        if (config.isOomRetryEnabled()) {
            Retry oomRetry = createOomRetry(config, oomRetryConfigBuilderSupplier.get());
            // Innermost, so an OOM reply is retried here with effectively no attempt limit before
            // the general retry ever sees it.
            jedisClient = new RetryableJedisClient(jedisClient, oomRetry);
        } else if (config.isOomForcedWritesEnabled()) {
            jedisClient = new OomJedisClient(jedisClient);
        }

        Retry retry = createRetry(config, retryableExceptionPredicate, retryConfigBuilderSupplier.get());
        // Wraps everything added so far, so each general attempt also reruns the inner OOM
        // handling.
        jedisClient = new RetryableJedisClient(jedisClient, retry, config.isRetryThrowOnExhausted());

        // Added last, so the wait wrapper encloses the retrying client.
        if(config.isWaitEnabled()) {
            Retry waitRetry = createWaitRetry(config, waitRetryConfigBuilderSupplier.get());
            // The wait Retry is built even when wait retry is disabled, and in that case it allows
            // a single attempt.
            ReplicaWaiter replicaWaiter = new ReplicaWaiter(
                    config.isWaitRetryEnabled(),
                    config.getWaitNumberOfReplicas(),
                    config.getWaitWriteTimeoutMs(),
                    waitRetry);
            jedisClient = new WaitEnabledJedisClient(jedisClient, replicaWaiter);
        }
        return jedisClient;
    }

    private static ConnectionPoolConfig getConnectionPoolConfig(RedisPoolConfig config) {
        ConnectionPoolConfig poolConfig = new ConnectionPoolConfig();
        poolConfig.setMaxTotal(config.getMaxConnections());
        poolConfig.setMinIdle(config.getMinIdleConnections());
        poolConfig.setMaxIdle(config.getMaxIdleConnections());
        poolConfig.setTestOnBorrow(config.isTestOnBorrow());
        poolConfig.setTestOnReturn(config.isTestOnReturn());
        poolConfig.setTestWhileIdle(config.isTestWhileIdle());
        // The eviction interval is configured in milliseconds and converted to a Duration here.
        poolConfig.setTimeBetweenEvictionRuns(Duration.ofMillis(config.getTimeBetweenEvictionRunsMs()));
        return poolConfig;
    }

    private static JedisClientConfig getJedisClientConfig(RedisConnectionConfig config, Supplier<SslOptions.Builder> sslOptionsBuilderSupplier) {
        DefaultJedisClientConfig.Builder configBuilder = DefaultJedisClientConfig.builder()
                .connectionTimeoutMillis(config.getConnectionTimeoutMs())
                .socketTimeoutMillis(config.getSocketTimeoutMs());

        // Trust store and key store are each optional and read as JKS. When a store file is set,
        // its password is used via toCharArray, so a null password throws inside the try.
        if (config.isUseTls()) {
            configBuilder.ssl(true);
            try {
                SslOptions.Builder sslOptionsBuilder = sslOptionsBuilderSupplier.get();
                File trustStoreFile = config.getTrustStoreFile();
                if (trustStoreFile != null) {
                    sslOptionsBuilder.truststore(trustStoreFile, config.getTrustStorePassword().toCharArray()).trustStoreType("JKS");
                }
                File keyStoreFile = config.getKeyStoreFile();
                if (keyStoreFile != null) {
                    sslOptionsBuilder.keystore(keyStoreFile, config.getKeyStorePassword().toCharArray()).keyStoreType("JKS");
                }
                configBuilder.sslOptions(sslOptionsBuilder.build());
            } catch (Exception e) {
                // Any failure while building the TLS options is rethrown unchecked, with the cause
                // kept.
                throw new RuntimeException("Failed to load TLS/mTLS certificates", e);
            }
        }

        String password = config.getPassword();
        // A null or empty password means no password is set at all.
        if (password != null && !password.isEmpty()) {
            configBuilder.password(password);
        }

        String user = config.getUser();
        // A user named default is left unset, so authentication uses the password alone, which
        // Redis applies to its default user.
        if (user != null && !user.isEmpty() && !user.equals("default")) {
            configBuilder.user(user);
        }

        return configBuilder.build();
    }

    private static Retry createRetry(RedisConnectionConfig config, Predicate<Throwable> retryableExceptionPredicate, RetryConfig.Builder<?> builder) {
        // maxAttempts counts the first call, so 3 means at most two retries. The backoff grows by
        // the multiplier up to the cap: initial 100 ms, multiplier 2 and max 1000 ms gives waits
        // of 100, 200, 400, 800, then 1000 ms.
        RetryConfig retryConfig = builder
                .maxAttempts(config.getRetryMaxAttempts())
                .intervalFunction(IntervalFunction.ofExponentialBackoff(
                        Duration.ofMillis(config.getRetryInitialDelayMs()),
                        config.getRetryBackoffMultiplier(),
                        Duration.ofMillis(config.getRetryMaxDelayMs())))
                .retryOnException(retryableExceptionPredicate)
                .build();

        Retry retry = Retry.of("redis", retryConfig);
        retry.getEventPublisher()
                .onRetry(event -> logRetry("Redis", event));

        return retry;
    }

    private static Retry createOomRetry(RedisConnectionConfig config, RetryConfig.Builder<?> builder) {
        // Integer.MAX_VALUE attempts make OOM retries practically unbounded. Only throwables that
        // RedisErrors.isOomError recognises are retried, with their own backoff settings.
        RetryConfig retryConfig = builder
                .maxAttempts(Integer.MAX_VALUE)
                .intervalFunction(IntervalFunction.ofExponentialBackoff(
                        Duration.ofMillis(config.getOomRetryInitialDelayMs()),
                        config.getOomRetryBackoffMultiplier(),
                        Duration.ofMillis(config.getOomRetryMaxDelayMs())))
                .retryOnException(RedisErrors::isOomError)
                .build();

        Retry retry = Retry.of("redis-oom", retryConfig);
        retry.getEventPublisher()
                .onRetry(event -> logRetry("Redis", event));

        return retry;
    }

    private static Retry createWaitRetry(RedisConnectionConfig config, RetryConfig.Builder<?> builder) {
        // Uses a fixed delay between attempts. With wait retry disabled, the single attempt means
        // a RedisReplicaSyncFailedException is not retried.
        RetryConfig retryConfig = builder
                .maxAttempts(config.isWaitRetryEnabled() ? Integer.MAX_VALUE : 1)
                .waitDuration(Duration.ofMillis(config.getWaitRetryDelayMs()))
                .retryOnException(t -> t instanceof RedisReplicaSyncFailedException)
                .build();

        Retry retry = Retry.of("redis-wait", retryConfig);
        retry.getEventPublisher()
                .onRetry(event -> logRetry("Redis Wait", event));

        return retry;
    }

    public static boolean isRetryableJedisException(Throwable t) {
        // Only Jedis exceptions qualify, minus authentication and access-control failures; any
        // other throwable is never retried.
        return t instanceof JedisException
                && !(t instanceof JedisAuthenticationException)
                && !(t instanceof JedisAccessControlException);
    }

    private static void logRetry(String operation, RetryOnRetryEvent event) {
        // Logs only the last throwable's toString, without a stack trace.
        LOG.info("Retrying {} operation due to {}", operation, event.getLastThrowable().toString());
    }
}
