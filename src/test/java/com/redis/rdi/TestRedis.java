/*
 * Gives the tests one place to reach the local redis-server: its port, a plain Jedis connection, a
 * config builder and a client supplier preset to that port, and a polling wait for outcomes that
 * arrive asynchronously.
 */
package com.redis.rdi;

import static org.junit.jupiter.api.Assertions.fail;

import com.redis.rdi.clients.redis.JedisClientSupplier;
import com.redis.rdi.clients.redis.RedisConnectionConfig;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import redis.clients.jedis.Jedis;

/**
 * The redis-server the tests use (started by .ci/run, with the RedisJSON stand-in loaded), on the
 * port of the redis.test.port setting.
 */
public final class TestRedis {

    /**
     * Read from the redis.test.port system property, or 6390 when that property is unset.
     */
    public static final int PORT = Integer.getInteger("redis.test.port", 6390);

    private TestRedis() {
    }

    public static Jedis connect() {
        return new Jedis("localhost", PORT);
    }

    /**
     * Returns the builder rather than a built config, so callers can add options such as
     * credentials or WAIT settings before building.
     */
    public static RedisConnectionConfig.RedisConnectionConfigBuilder config() {
        return RedisConnectionConfig.builder().port(PORT);
    }

    public static JedisClientSupplier supplier() {
        return JedisClientSupplier.builder().config(config().build()).build();
    }

    /** Waits up to 30 seconds for the condition. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        await(what, condition, Duration.ofSeconds(30));
    }

    public static void await(String what, BooleanSupplier condition, Duration timeout) throws InterruptedException {
        // The condition is checked before the deadline, so one that is already true returns at
        // once; otherwise it is polled every 200 ms, and fail throws once the deadline has passed,
        // which ends the loop.
        long deadline = System.currentTimeMillis() + timeout.toMillis();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("Timed out waiting for " + what);
            }
            Thread.sleep(200);
        }
    }
}
