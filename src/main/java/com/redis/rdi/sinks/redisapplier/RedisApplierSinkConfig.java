/*
 * Holds the applier's batch size and flush interval, bound from JSON through the Lombok builder,
 * so omitted keys keep their defaults.
 */
package com.redis.rdi.sinks.redisapplier;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.Positive;

import java.io.Serializable;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.extern.jackson.Jacksonized;

@Data
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@Builder
@Jacksonized
public class RedisApplierSinkConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Records per batch, default 200, declared positive.
     */
    @JsonProperty("batch.size")
    @Builder.Default
    @Positive(message = "Batch size must be positive")
    private int batchSize = 200;

    /**
     * Milliseconds between flushes, default 100, declared positive; the sink turns it into a
     * Duration.
     */
    @JsonProperty("flush.interval.ms")
    @Builder.Default
    @Positive(message = "Flush interval must be positive")
    private long flushIntervalMs = 100L;

}
