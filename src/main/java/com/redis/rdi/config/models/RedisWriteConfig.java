/*
 * Describes the redis.write output as a Bean Validation model: Jackson binds the "with" object
 * into nested params and args, and @AssertTrue checks enforce rules that tie mapping, nest,
 * on_update and args to the data type. Each check returns true when its field is absent or its
 * data type does not apply, so a config fails only on a combination that matters.
 */
package com.redis.rdi.config.models;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import jakarta.validation.Valid;
import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotNull;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Strongly typed configuration for Redis write output.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@SuperBuilder
@EqualsAndHashCode(callSuper = true)
public class RedisWriteConfig extends OutputConfig {

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class RedisWriteParams {

        /**
         * Lists the types that take args and reject mapping; two checks share it, so editing it
         * changes both rules at once.
         */
        private static final EnumSet<DataType> SUPPORTS_ARGS =
                EnumSet.of(DataType.STRING, DataType.SET, DataType.SORTED_SET);

        /**
         * Instances built through the builder get "target" when no connection is given.
         */
        @Builder.Default
        private String connection = "target";

        /**
         * When the JSON omits data_type, Jackson supplies the injectable value registered as
         * "defaultDataType".
         */
        @JsonProperty("data_type")
        @JacksonInject("defaultDataType")
        private DataType dataType;

        @Valid
        private KeyConfig key;

        @JsonDeserialize(using = ExpireConfig.Deserializer.class)
        @Valid
        private ExpireConfig expire;

        @JsonProperty("on_update")
        private JsonUpdateStrategy onUpdate;

        /**
         * Kept as raw objects; isMappingsValid checks the shape of each entry after binding.
         */
        @JsonProperty("mapping")
        private List<Object> mappings;

        @Valid
        private NestConfig nest;

        @Valid
        private RedisWriteArgs args;

        @AssertTrue(message = "redis.write output 'mapping' entries must be strings or single-entry maps")
        private boolean isMappingsValid() {
            if (mappings == null) {
                return true;
            }
            // For example, ["id", {"name": "full_name"}] passes, while a two-entry map or a null
            // entry fails.
            return mappings.stream().allMatch(RedisWriteParams::isValidMappingEntry);
        }

        @AssertTrue(message = "redis.write output 'mapping' is not supported for data_type 'string', 'set' or 'sorted_set'")
        private boolean isMappingsAllowedForDataType() {
            if (mappings == null || mappings.isEmpty()) {
                return true;
            }
            // A null dataType passes here, because EnumSet.contains(null) returns false.
            return !SUPPORTS_ARGS.contains(dataType);
        }

        @AssertTrue(message = "Nest configuration requires data_type 'json'")
        private boolean isNestValid() {
            if (nest == null) {
                return true;
            }
            return dataType == DataType.JSON;
        }

        @AssertTrue(message = "redis.write output 'on_update' is only supported for data_type 'json'")
        private boolean isOnUpdateAllowed() {
            if (onUpdate == null) {
                return true;
            }
            return dataType == DataType.JSON;
        }

        @AssertTrue(message = "redis.write output 'args' is only supported for data_type 'string', 'set' or 'sorted_set'")
        private boolean isArgsAllowedForDataType() {
            // A missing dataType skips this rule, so args are not rejected before a type is known.
            if (args == null || dataType == null) {
                return true;
            }
            return SUPPORTS_ARGS.contains(dataType);
        }

        @AssertTrue(message = "redis.write output for data_type 'string' requires non-blank 'args.value' and must not set 'args.member' or 'args.score'")
        private boolean isStringArgsValid() {
            // Each per-type check below needs args and allows only its own fields: for STRING,
            // args {value: "x", score: "1"} fails because score is set.
            if (dataType != DataType.STRING) {
                return true;
            }
            return args != null
                    && isNonBlank(args.getValue())
                    && args.getMember() == null
                    && args.getScore() == null;
        }

        @AssertTrue(message = "redis.write output for data_type 'set' requires non-blank 'args.member' and must not set 'args.value' or 'args.score'")
        private boolean isSetArgsValid() {
            if (dataType != DataType.SET) {
                return true;
            }
            return args != null
                    && isNonBlank(args.getMember())
                    && args.getValue() == null
                    && args.getScore() == null;
        }

        @AssertTrue(message = "redis.write output for data_type 'sorted_set' requires non-blank 'args.member' and non-blank 'args.score' and must not set 'args.value'")
        private boolean isSortedSetArgsValid() {
            if (dataType != DataType.SORTED_SET) {
                return true;
            }
            return args != null
                    && isNonBlank(args.getMember())
                    && isNonBlank(args.getScore())
                    && args.getValue() == null;
        }

        /**
         * Only a map with exactly one entry counts, as a single key-to-value pair.
         */
        private static boolean isValidMappingEntry(Object entry) {
            return entry instanceof String
                    || (entry instanceof Map<?, ?> m && m.size() == 1);
        }

        private static boolean isNonBlank(String value) {
            // A value of only whitespace counts as blank, so "  " fails the required-field checks.
            return value != null && !value.isBlank();
        }
    }

    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    @Builder
    public static class RedisWriteArgs {
        private String value;
        private String member;
        private String score;
    }

    @JsonProperty("with")
    @NotNull(message = "redis.write output 'with' parameters are required")
    @Valid
    private RedisWriteParams params;
}
