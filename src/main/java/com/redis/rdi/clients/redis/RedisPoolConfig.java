/*
 * Holds pool sizing and connection-check settings, built either through the Lombok builder or from
 * JSON whose keys carry a "pool." prefix; any field left unset by either path keeps the default
 * shown. Bean Validation checks the sign of each numeric field and, through the private boolean
 * check, that the idle upper bound is not below the lower one.
 */
package com.redis.rdi.clients.redis;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.PositiveOrZero;

import java.io.Serializable;

import lombok.Builder;
import lombok.Data;
import lombok.extern.jackson.Jacksonized;

/**
 * Configuration for Jedis connection pooling.
 */
@Data
@Builder
@Jacksonized
public class RedisPoolConfig implements Serializable{

    private static final long serialVersionUID = 1L;

    @Builder.Default
    @JsonProperty("pool.maxConnections")
    @Positive(message = "Max connections must be positive")
    private int maxConnections = 20;

    @Builder.Default
    @JsonProperty("pool.minIdleConnections")
    @PositiveOrZero(message = "Min idle connections must be non-negative")
    private int minIdleConnections = 5;

    @Builder.Default
    @JsonProperty("pool.maxIdleConnections")
    @PositiveOrZero(message = "Max idle connections must be non-negative")
    private int maxIdleConnections = 10;

    @Builder.Default
    @JsonProperty("pool.testOnBorrow")
    private boolean testOnBorrow = true;

    @Builder.Default
    @JsonProperty("pool.testOnReturn")
    private boolean testOnReturn = false;

    @Builder.Default
    @JsonProperty("pool.testWhileIdle")
    private boolean testWhileIdle = true;

    @Builder.Default
    @JsonProperty("pool.timeBetweenEvictionRunsMs")
    @Positive(message = "Time between eviction runs must be positive")
    private long timeBetweenEvictionRunsMs = 30000; // 30 seconds


    /**
     * Bean Validation reads this method as a boolean property that must be true: with the
     * defaults, 10 >= 5 passes, while maxIdle 3 with minIdle 5 fails; equal values pass.
     */
    @AssertTrue(message = "Max idle connections must be >= min idle connections")
    private boolean isMaxIdleValid() {
        return maxIdleConnections >= minIdleConnections;
    }


}
