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
 * A type-safe configuration model for the 'remove_field' transformation.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@SuperBuilder
@SuppressWarnings("java:S6218")
@NoArgsConstructor
@AllArgsConstructor
public class RemoveFieldConfig extends TransformConfig {

  @JsonProperty("with")
  @NotNull(message = "remove_field transformation 'with' parameters are required")
  @Valid
  private RemoveFieldParams params;

  /** Parameters for remove_field transformation */
  @Data
  @Builder
  @SuppressWarnings("java:S6218")
  @NoArgsConstructor
  @AllArgsConstructor
  public static class RemoveFieldParams {

    /**
     * List of field configurations to remove (multi-field format)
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
      // Set here so isNotMixingFormats can reject a config that gives both 'fields' and 'field'. A
      // JSON null is skipped before this setter runs, so it neither sets the flag nor clears the
      // list.
      this.multiFieldFormatUsed = true;
      // Replaces any entry that setField created earlier. The flag above makes that case fail
      // validation anyway.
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
     * Handle single-field 'field' format during deserialization
     *
     * @param field The field name to remove
     */
    @JsonProperty("field")
    public void setField(String field) {
      this.singleFieldFormatUsed = true;
      // The single-field form is stored as the first list entry, so later code only has to read
      // fieldConfigs.
      getOrCreateFirstConfig().setField(field);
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
      return fieldConfigs.get(0);
    }

    // Validation methods
    @AssertTrue(message = "remove_field transformation requires at least one field configuration")
    private boolean isFieldConfigsNotEmpty() {
      // The null check covers a list set to null through the constructor or the setter.
      return fieldConfigs != null && !fieldConfigs.isEmpty();
    }

    /**
     * Validate that the configuration doesn't mix single and multi-field formats
     *
     * @return true if the configuration is valid
     */
    @AssertTrue(message = "remove_field transformation cannot use both single-field and multi-field formats")
    private boolean isNotMixingFormats() {
      // Fails whenever both forms were seen, whichever key came first.
      return !(singleFieldFormatUsed && multiFieldFormatUsed);
    }
  }

  /** Field configuration for remove_field transformation */
  @Data
  @Builder
  @SuppressWarnings("java:S6218")
  @NoArgsConstructor
  @AllArgsConstructor
  public static class FieldConfig {

    /** The field to remove */
    private String field;

    /**
     * Validate field path
     *
     * @return true if the field path is valid
     */
    @AssertTrue(
        message = "remove_field transformation 'field' parameter is required and must be a valid path")
    private boolean isFieldValid() {
      return AddFieldConfig.isValidPath(this.field);
    }
  }
}
