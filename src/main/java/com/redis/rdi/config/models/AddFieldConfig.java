/*
 * Models the "with" block of an add_field transformation, which may list several fields under
 * "fields" or give one field through top-level field, expression, language and cache keys. The
 * single-field setters write into the first FieldConfig, creating it on demand, and set one flag.
 * The "fields" setter replaces the whole list and sets the other flag. Validation assertions then
 * reject an empty list, a block that mixes both formats, and field paths that fail isValidPath.
 */
package com.redis.rdi.config.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;

import jakarta.validation.Valid;
import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * Configuration for add_field transformation.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class AddFieldConfig extends TransformConfig {

    @JsonProperty("with")
    @NotNull(message = "add_field transformation 'with' parameters are required")
    @Valid
    private AddFieldParams params;

    /**
     * The limit of -1 keeps empty leading and trailing segments, so "a.b" passes while null, "", "
     * ", "..", ".a", "a." and "a..b" all fail on a blank segment.
     */
    static boolean isValidPath(String path) {
        return path != null && !path.isBlank() && !path.trim().chars().allMatch(c -> c == '.') && Arrays.stream(path.split("\\.", -1)).allMatch(s -> !s.isBlank());
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class AddFieldParams {

        /**
         * Filled from `fields`, or from the single-field properties via {@link #getOrCreateFirstConfig()}.
         */
        @Valid
        @Builder.Default
        private List<AddFieldConfig.FieldConfig> fieldConfigs = new ArrayList<>();

        /**
         * This flag and the one below only record which setters Jackson called during parsing;
         * they are never read from or written to YAML.
         */
        @JsonIgnore
        @Getter
        @Setter
        private transient boolean singleFieldFormatUsed;

        @JsonIgnore
        @Getter
        @Setter
        private transient boolean multiFieldFormatUsed;

        /**
         * Because of Nulls.SKIP, "fields: null" never calls this setter, so the default empty list
         * stays, the multi-field flag stays false, and the non-empty check reports the error.
         */
        @JsonProperty("fields")
        @JsonSetter(nulls = Nulls.SKIP)
        public void setFieldConfigs(List<AddFieldConfig.FieldConfig> fieldConfigs) {
            this.multiFieldFormatUsed = true;
            this.fieldConfigs = fieldConfigs;
        }

        @JsonProperty("field")
        public void setField(String field) {
            this.singleFieldFormatUsed = true;
            getOrCreateFirstConfig().setField(field);
        }

        @JsonProperty("expression")
        public void setExpression(String expression) {
            this.singleFieldFormatUsed = true;
            getOrCreateFirstConfig().setExpression(expression);
        }

        @JsonProperty("language")
        public void setLanguage(Language language) {
            this.singleFieldFormatUsed = true;
            getOrCreateFirstConfig().setLanguage(language);
        }

        @JsonProperty("cache")
        public void setCache(CacheConfig cache) {
            this.singleFieldFormatUsed = true;
            getOrCreateFirstConfig().setCache(cache);
        }

        /**
         * Keys such as field and expression each land in the same first entry, so one "with" block
         * without "fields" yields exactly one FieldConfig.
         */
        private FieldConfig getOrCreateFirstConfig() {
            if (fieldConfigs.isEmpty()) {
                fieldConfigs.add(FieldConfig.builder().build());
            }
            return fieldConfigs.get(0);
        }

        @AssertTrue(message = "add_field transformation requires at least one field configuration")
        private boolean isFieldConfigsNotEmpty() {
            // The null check covers a list set in code or by the builder, since a null from YAML
            // is skipped.
            return fieldConfigs != null && !fieldConfigs.isEmpty();
        }

        @AssertTrue(message = "add_field transformation cannot use both single-field and multi-field formats")
        private boolean isNotMixingFormats() {
            // This fails only when both flags are set, e.g. a block with both "field" and
            // "fields", whichever key came first.
            return !singleFieldFormatUsed || !multiFieldFormatUsed;
        }
    }

    /**
     * Individual field configuration for add_field transformation.
     */
    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class FieldConfig {

        @AssertTrue(message = "add_field transformation 'field' parameter is required and must be a valid path")
        private boolean isFieldValid() {
            return AddFieldConfig.isValidPath(field);
        }

        /**
         * Field path to add
         */
        private String field;

        /**
         * Expression to calculate field value
         */
        @NotBlank(message = "add_field transformation 'expression' parameter is required")
        private String expression;

        /**
         * Expression language
         */
        @NotNull(message = "add_field transformation 'language' parameter is required")
        private Language language;

        /**
         * Optional cache configuration
         */
        @Builder.Default
        @JsonProperty("cache")
        @Valid
        private CacheConfig cache = CacheConfig.builder().build();
    }
}
