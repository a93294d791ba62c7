package com.redis.rdi.config.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;

import jakarta.validation.Valid;
import jakarta.validation.constraints.AssertTrue;
import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Type-safe configuration model for the 'rename_field' transformation. It accepts either the
 * single from_field/to_field keys or a 'fields' list, but not both.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@SuperBuilder
@SuppressWarnings("java:S6218")
@NoArgsConstructor
@AllArgsConstructor
public class RenameFieldConfig extends TransformConfig {

  @JsonProperty("with")
  @NotNull(message = "rename_field transformation 'with' parameters are required")
  @Valid
  private RenameFieldParams params;

  /** Parameters for rename_field transformation */
  @Data
  @Builder
  @SuppressWarnings("java:S6218")
  @NoArgsConstructor
  @AllArgsConstructor
  public static class RenameFieldParams {

    /**
     * List of field configurations to rename (multi-field format)
     */
    @Valid
    @Builder.Default
    private List<FieldConfig> fieldConfigs = new ArrayList<>();

    /**
     * Setter for multi-field format - marks multi-field format as used
     */
    @JsonProperty("fields")
    @JsonSetter(nulls = Nulls.SKIP)
    public void setFieldConfigs(List<FieldConfig> fieldConfigs) {
      // Set so isNotMixingFormats rejects configs that also use from_field or to_field. A JSON
      // null is skipped before this runs, so the flag stays unset and the list is kept.
      this.multiFieldFormatUsed = true;
      // Discards an entry built earlier by the single-field setters. The mixing check fails such
      // configs.
      this.fieldConfigs = fieldConfigs;
    }

    /**
     * Flag to track if single-field format is used
     */
    @JsonIgnore
    private transient boolean singleFieldFormatUsed;

    /**
     * Flag to track if multi-field format is used
     */
    @JsonIgnore
    private transient boolean multiFieldFormatUsed;

    /**
     * Handle single-field 'from_field' format during deserialization
     *
     * @param fromField The field name to rename from
     */
    @JsonProperty("from_field")
    public void setFromField(String fromField) {
      this.singleFieldFormatUsed = true;
      // Both single-field setters write into the same first entry, so from_field and to_field
      // combine into one rename in either order.
      getOrCreateFirstConfig().setFromField(fromField);
    }

    /**
     * Handle single-field 'to_field' format during deserialization
     *
     * @param toField The field name to rename to
     */
    @JsonProperty("to_field")
    public void setToField(String toField) {
      this.singleFieldFormatUsed = true;
      getOrCreateFirstConfig().setToField(toField);
    }

    /**
     * Helper method to get or create the first field configuration
     *
     * @return The first field configuration
     */
    private FieldConfig getOrCreateFirstConfig() {
      // Expects a non-null list. The builder default and the skipped JSON null keep it non-null on
      // those paths.
      if (fieldConfigs.isEmpty()) {
        fieldConfigs.add(FieldConfig.builder().build());
      }
      // Reusing index 0 is what lets the two single-field keys fill one entry instead of two.
      return fieldConfigs.get(0);
    }

    // Validation methods
    @AssertTrue(message = "rename_field transformation requires at least one field configuration")
    private boolean isFieldConfigsNotEmpty() {
      // A null or empty list fails. In the single form, either from_field or to_field alone
      // creates the entry.
      return fieldConfigs != null && !fieldConfigs.isEmpty();
    }

    /**
     * Validate that the configuration doesn't mix single and multi-field formats
     *
     * @return true if the configuration is valid
     */
    @AssertTrue(message = "rename_field transformation cannot use both single-field and multi-field formats")
    private boolean isNotMixingFormats() {
      // Both flags set means both forms were seen, whichever came first.
      return !(singleFieldFormatUsed && multiFieldFormatUsed);
    }
  }

  /** Field configuration for rename_field transformation */
  @Data
  @Builder
  @SuppressWarnings("java:S6218")
  @NoArgsConstructor
  @AllArgsConstructor
  public static class FieldConfig {

    /** The source field name to rename from */
    @JsonProperty("from_field")
    private String fromField;

    /** The target field name to rename to */
    @JsonProperty("to_field")
    private String toField;

    /**
     * Validate source field path
     *
     * @return true if the from_field path is valid
     */
    @AssertTrue(
        message =
            "rename_field transformation 'from_field' parameter is required and must be a valid path")
    private boolean isFromFieldValid() {
      // The source path follows the same rules as add_field paths.
      return AddFieldConfig.isValidPath(this.fromField);
    }

    /**
     * Validate target field path
     *
     * @return true if the to_field path is valid
     */
    @AssertTrue(
        message = "rename_field transformation 'to_field' parameter is required and must be a valid path")
    private boolean isToFieldValid() {
      // The target path is checked by the same rules as the source.
      return AddFieldConfig.isValidPath(this.toField);
    }
  }
}
