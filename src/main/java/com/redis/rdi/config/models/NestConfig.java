package com.redis.rdi.config.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Writes child rows into their parent's JSON document, keyed like the parent's default key
 * ({@code <parent table>:<parent_key>:<value>}), under {@code path} by the value of
 * {@code nesting_key}.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class NestConfig {

    @NotNull(message = "redis.write output 'nest.parent' is required")
    @Valid
    private ParentConfig parent;

    /** The parent's key column. */
    @JsonProperty("parent_key")
    @NotBlank(message = "redis.write output 'nest.parent_key' is required")
    private String parentKey;

    /** The child column holding the parent's key value; the parent key name when unset. */
    @JsonProperty("child_key")
    private String childKey;

    @JsonProperty("nesting_key")
    @NotBlank(message = "redis.write output 'nest.nesting_key' is required")
    private String nestingKey;

    @NotNull(message = "redis.write output 'nest.path' is required")
    private String path;

    public String getEffectiveParentKey() {
        return childKey != null ? childKey : parentKey;
    }

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ParentConfig {
        @NotBlank(message = "redis.write output 'nest.parent.table' is required")
        private String table;
    }
}
