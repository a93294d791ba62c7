package com.redis.rdi.config.models;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * Configuration for expression evaluation.
 * <p>
 * Supports two formats:
 * <ul>
 *   <li>Simple single expression: {@code expression: "score * 1.5"}</li>
 *   <li>Map of expressions: {@code expression: {field1: "expr1", nested: {field2: "expr2"}}}</li>
 * </ul>
 */
@Getter
@ToString
@SuperBuilder
@NoArgsConstructor
@EqualsAndHashCode(callSuper = false)
public sealed abstract class ExpressionConfig permits StringExpressionConfig, MapExpressionConfig {
    /**
     * Custom deserializer that handles both formats:
     * <ul>
     *   <li>String → StringExpressionConfig (single expression)</li>
     *   <li>Map → MapExpressionConfig (map of expressions)</li>
     * </ul>
     */
    public static class Deserializer extends JsonDeserializer<ExpressionConfig> {
        @Override
        public ExpressionConfig deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            JsonNode node = p.getCodec().readTree(p);
            return deserializeNode(node);
        }

        private ExpressionConfig deserializeNode(JsonNode node) throws IOException {
            // Only JSON strings count as single expressions, so a bare number or boolean must be
            // quoted in the config.
            if (node.isTextual()) {
                // Single string expression
                return StringExpressionConfig.builder()
                    .value(node.asText())
                    .build();
            } else if (node.isObject()) {
                // Map of expressions
                Map<String, ExpressionConfig> expressions = new LinkedHashMap<>();
                // Keys in a tree object are unique, so put never overwrites. LinkedHashMap keeps
                // them in document order, and an empty object yields an empty map.
                Iterator<Map.Entry<String, JsonNode>> fields = node.properties().iterator();

                while (fields.hasNext()) {
                    Map.Entry<String, JsonNode> field = fields.next();
                    String key = field.getKey();
                    JsonNode fieldNode = field.getValue();
                    // Recursion turns each nested object into a nested MapExpressionConfig, so any
                    // nesting depth is accepted.
                    expressions.put(key, deserializeNode(fieldNode));
                }

                return MapExpressionConfig.builder()
                    .expressions(expressions)
                    .build();
            } else {
                // Numbers, booleans, arrays and null are rejected. One bad value at any depth
                // fails the whole expression, not just that field.
                throw new IOException("Expression must be a string or object");
            }
        }
    }
}
