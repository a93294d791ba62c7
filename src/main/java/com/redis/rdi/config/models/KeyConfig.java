/*
 * Binds the key of a redis.write output: an expression, the language it is written in, and cache
 * settings. Validation rejects a blank expression or a missing language, and checks the nested
 * cache settings too.
 */
package com.redis.rdi.config.models;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The key expression of a redis.write output.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class KeyConfig {

    @NotBlank(message = "redis.write output 'key.expression' is required")
    private String expression;

    @NotNull(message = "redis.write output 'key.language' is required")
    private Language language;

    /**
     * When the builder gets no cache, it uses a CacheConfig built from that builder's defaults.
     */
    @Valid
    @Builder.Default
    private CacheConfig cache = CacheConfig.builder().build();
}
