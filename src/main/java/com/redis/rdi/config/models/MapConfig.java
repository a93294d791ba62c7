/*
 * Binds the map transformation's 'with' block, which must be present. Validation continues into
 * the block, covering its expression, the expression's language and the cache settings.
 */
package com.redis.rdi.config.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Configuration for the map transformation: the expression's result, a map, replaces the value.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class MapConfig extends TransformConfig {

    @JsonProperty("with")
    @NotNull(message = "map transformation 'with' parameters are required")
    @Valid
    private MapParams params;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class MapParams {

        /** A string expression, or an object with one expression per result field */
        @JsonDeserialize(using = ExpressionConfig.Deserializer.class)
        @NotNull(message = "map transformation 'expression' parameter is required")
        private ExpressionConfig expression;

        /**
         * Required for every expression, whether the expression is a single string or a map of
         * per-field expressions.
         */
        @NotNull(message = "map transformation 'language' parameter is required")
        private Language language;

        @Builder.Default
        @Valid
        private CacheConfig cache = CacheConfig.builder().build();
    }
}
