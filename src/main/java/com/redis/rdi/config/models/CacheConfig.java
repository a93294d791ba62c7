package com.redis.rdi.config.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Positive;

import java.time.Duration;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Cache configuration.
 *
 * <p>Example:
 * <pre>{@code
 * cache:
 *   enabled: true
 *   max_size: 1000
 *   ttl_seconds: 300
 *   stats:
 *     enabled: true
 *     interval_seconds: 60
 * }</pre>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class CacheConfig {

    /** Enable caching */
    @JsonProperty("enabled")
    @Builder.Default
    private boolean enabled = false;

    /** Maximum number of cached entries */
    @JsonProperty("max_size")
    @Builder.Default
    @Positive(message = "Cache max_size must be positive")
    private long maxSize = 1000;

    /** Time-to-live for cached entries in seconds */
    @JsonProperty("ttl_seconds")
    @Builder.Default
    @Positive(message = "Cache ttl_seconds must be positive")
    private long ttlSeconds = 60;

    /** Statistics configuration */
    @JsonProperty("stats")
    @Builder.Default
    @Valid
    private CacheStatsConfig stats = CacheStatsConfig.builder().build();

    /**
     * Get the cache statistics interval as a Duration.
     * Returns ZERO if statistics are disabled.
     *
     * @return statistics interval, or ZERO when disabled
     */
    public Duration getStatsInterval() {
        // Disabled statistics map to Duration.ZERO, so callers can treat zero as "no periodic
        // stats". When enabled, intervalSeconds is validated positive, so the result is at least
        // one second; for example 60 gives PT1M. The stats field must be non-null here, since it
        // is dereferenced without a check.
        return stats.isEnabled()
            ? Duration.ofSeconds(stats.getIntervalSeconds())
            : Duration.ZERO;
    }

    /**
     * Cache statistics configuration.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class CacheStatsConfig {
        /** Enable cache statistics */
        @JsonProperty("enabled")
        @Builder.Default
        private boolean enabled = false;

        /** Statistics interval in seconds */
        @JsonProperty("interval_seconds")
        @Builder.Default
        @Positive(message = "Stats interval_seconds must be positive")
        private long intervalSeconds = 60;
    }
}
