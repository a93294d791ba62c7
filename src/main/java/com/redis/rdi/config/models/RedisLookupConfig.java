/*
 * Binds the redis.lookup transformation's 'with' block: the command, its argument expressions and
 * their language, the field that takes the reply, an optional condition, two cache settings and
 * batch limits. Validation continues into each nested setting. A separate check rejects any field
 * that AddFieldConfig.isValidPath does not accept.
 */
package com.redis.rdi.config.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.Valid;
import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Positive;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Configuration for the redis.lookup transformation: a Redis command per event, its reply stored
 * in a field.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class RedisLookupConfig extends TransformConfig {

    @JsonProperty("with")
    @NotNull(message = "redis.lookup transformation 'with' parameters are required")
    @Valid
    private RedisLookupParams params;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class RedisLookupParams {

        /**
         * When the builder gets no connection name, it uses target.
         */
        @Builder.Default
        private String connection = "target";

        /** The Redis command name, e.g. HGET */
        @NotBlank(message = "redis.lookup transformation 'cmd' parameter is required")
        private String cmd;

        /** One expression per command argument */
        @NotNull(message = "redis.lookup transformation 'args' parameter is required")
        @Builder.Default
        private List<String> args = new ArrayList<>();

        @NotNull(message = "redis.lookup transformation 'language' parameter is required")
        private Language language;

        /** Where the reply is stored */
        private String field;

        /**
         * Optional. A null condition has nothing to validate; when present, its own constraints
         * apply.
         */
        @Valid
        private WhenConfig when;

        @Builder.Default
        @Valid
        private CacheConfig cache = CacheConfig.builder().build();

        /**
         * Bound from the JSON key lookup_cache, and kept apart from cache with its own builder
         * default.
         */
        @JsonProperty("lookup_cache")
        @Builder.Default
        @Valid
        private CacheConfig lookupCache = CacheConfig.builder().build();

        @Builder.Default
        @Valid
        private BatchConfig batch = BatchConfig.builder().build();

        /**
         * Bean validation runs this check along with the field constraints. Its result is whatever
         * AddFieldConfig.isValidPath returns for field, and the message ties it to both presence
         * and path form.
         */
        @AssertTrue(message = "redis.lookup transformation 'field' parameter is required and must be a valid path")
        private boolean isFieldValid() {
            return AddFieldConfig.isValidPath(field);
        }
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class BatchConfig {

        /**
         * Both batch limits default to 100 and must be above zero, so a size of 0 or a timeout of
         * -5 fails validation.
         */
        @Builder.Default
        @Positive(message = "redis.lookup transformation 'batch.size' must be positive")
        private int size = 100;

        @JsonProperty("timeout_ms")
        @Builder.Default
        @Positive(message = "redis.lookup transformation 'batch.timeout_ms' must be positive")
        private long timeoutMs = 100;
    }
}
