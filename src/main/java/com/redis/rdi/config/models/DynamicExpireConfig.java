package com.redis.rdi.config.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * Configuration for dynamic expiration based on an expression.
 *
 * <p>Example:
 * <pre>{@code
 * expire:
 *   expression: ...
 *   language: ...
 * }</pre>
 */
@Getter
@ToString
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
public final class DynamicExpireConfig extends ExpireConfig {

    /** Expression that evaluates to the expiration */
    @Setter
    @NotBlank(message = "redis.write output 'expire.expression' is required")
    private String expression;

    /** Expression language */
    @Setter
    @NotNull(message = "redis.write output 'expire.language' is required")
    private Language language;

    /** Cache settings */
    @Setter
    @JsonProperty("cache")
    @Valid
    @Builder.Default
    private CacheConfig cache = CacheConfig.builder().build();
}
