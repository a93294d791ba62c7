/*
 * Holds one expression as plain text. This is the form a config uses when it gives a single string
 * instead of a map of expressions.
 */
package com.redis.rdi.config.models;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * A single expression.
 */
@Getter
@ToString
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
public final class StringExpressionConfig extends ExpressionConfig {

    /**
     * The expression text as given; how it is evaluated depends on the language set beside it.
     */
    private String value;
}
