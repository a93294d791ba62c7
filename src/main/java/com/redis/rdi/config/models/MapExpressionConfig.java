package com.redis.rdi.config.models;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * A map of expressions, one per result field; values may nest further maps.
 */
@Getter
@ToString
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
@EqualsAndHashCode(callSuper = false)
public final class MapExpressionConfig extends ExpressionConfig {

    private Map<String, ExpressionConfig> expressions;
}
