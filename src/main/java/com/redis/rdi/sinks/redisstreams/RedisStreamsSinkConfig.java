/*
 * Holds the Redis streams sink settings, which Jackson deserializes through the Lombok builder, so
 * the @Builder.Default values apply to properties the input leaves out. Properties use dotted keys
 * such as batch.size, and the trace level is written and read as its integer value rather than its
 * name.
 */
package com.redis.rdi.sinks.redisstreams;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.io.Serializable;

import lombok.Builder;
import lombok.Data;

@Data
@JsonDeserialize(builder = RedisStreamsSinkConfig.RedisStreamsSinkConfigBuilder.class)
@Builder
public class RedisStreamsSinkConfig implements Serializable {

    private static final long serialVersionUID = 1L;

    @JsonProperty("prefix")
    @Builder.Default
    private String prefix = "data:";

    /**
     * Maximum length of stream.
     */
    @JsonProperty("max.len")
    @Builder.Default
    private long maxLen = 0;

    @JsonProperty("batch.size")
    @Builder.Default
    private int batchSize = 1000;

    @JsonProperty("flush.interval.ms")
    @Builder.Default
    private long flushIntervalMs = 100;

    @JsonProperty("trace.level")
    @Builder.Default
    private TraceLevel traceLevel = TraceLevel.NONE;

    /**
     * Each constant maps to a fixed integer; fromValue(1) returns FAILURES, and an unlisted value
     * such as 3 is rejected with IllegalArgumentException.
     */
    public enum TraceLevel {

        NONE(0),
        FAILURES(1),
        ALL(2);

        private final int value;

        TraceLevel(int value) {
            this.value = value;
        }

        @JsonValue
        int getValue() {
            return value;
        }

        @JsonCreator
        public static TraceLevel fromValue(int value) {
            for (TraceLevel traceLevel : values()) {
                if (traceLevel.value == value) {
                    return traceLevel;
                }
            }
            throw new IllegalArgumentException("Unknown trace level " + value);
        }

    }

}
