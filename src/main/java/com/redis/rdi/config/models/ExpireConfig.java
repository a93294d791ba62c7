package com.redis.rdi.config.models;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * Configuration for setting Redis key expiration.
 * <p>
 * Can be one of:
 * <ul>
 *   <li>Static: a number (e.g., {@code expire: 3600})</li>
 *   <li>Dynamic: an expression (e.g., {@code expire: {expression: ..., language: ...}})</li>
 * </ul>
 *
 * <p>Example static:
 * <pre>{@code
 * expire: 3600
 * }</pre>
 *
 * <p>Example dynamic:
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
@EqualsAndHashCode(callSuper = false)
public sealed abstract class ExpireConfig permits StaticExpireConfig, DynamicExpireConfig {

    /**
     * Custom deserializer that handles both formats:
     * <ul>
     *   <li>Number → StaticExpireConfig</li>
     *   <li>Anything else → DynamicExpireConfig</li>
     * </ul>
     */
    public static class Deserializer extends JsonDeserializer<ExpireConfig> {
        @Override
        public ExpireConfig deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
            // The whole value is read into a tree first so its shape can be inspected before
            // choosing which subtype to build.
            JsonNode node = p.getCodec().readTree(p);

            // Any JSON number counts, including decimals; asLong drops the fractional part, so
            // 3600.9 becomes 3600.
            if (node.isNumber()) {
                return StaticExpireConfig.builder()
                    .value(node.asLong())
                    .build();
            } else {
                // Strings, booleans, arrays and objects all go to normal DynamicExpireConfig
                // binding, which is where a wrong shape gets reported.
                return ctxt.readTreeAsValue(node, DynamicExpireConfig.class);
            }
        }
    }
}
