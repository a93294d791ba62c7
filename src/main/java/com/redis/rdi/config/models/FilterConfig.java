/*
 * Configures the filter transformation. Its parameters come from the "with" block, and Bean
 * Validation requires them along with a non-blank expression and a language.
 */
package com.redis.rdi.config.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Configuration for the filter transformation: events whose expression is not truthy are dropped.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class FilterConfig extends TransformConfig {

    @JsonProperty("with")
    @NotNull(message = "filter transformation 'with' parameters are required")
    @Valid
    private FilterParams params;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class FilterParams {

        @NotBlank(message = "filter transformation 'expression' parameter is required")
        private String expression;

        @NotNull(message = "filter transformation 'language' parameter is required")
        private Language language;

        @Builder.Default
        @Valid
        private CacheConfig cache = CacheConfig.builder().build();
    }
}
