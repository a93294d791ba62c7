package com.redis.rdi.config.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Configuration for the sql transformation: a Flink SQL query over the job's table, named after
 * the job, with optional lookup tables.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@SuperBuilder
@NoArgsConstructor
@AllArgsConstructor
public class SqlConfig extends TransformConfig {

    @JsonProperty("with")
    @NotNull(message = "sql transformation 'with' parameters are required")
    @Valid
    private SqlParams params;

    @Data
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class SqlParams {

        @NotBlank(message = "sql transformation 'query' parameter is required")
        private String query;

        /** Column name to Flink SQL type, in table order */
        @NotNull(message = "sql transformation 'columns' parameter is required")
        @Builder.Default
        private Map<String, String> columns = Map.of();

        @Builder.Default
        private List<String> keys = List.of();

        @Builder.Default
        private Map<String, TableConfig> tables = Map.of();

        @JsonProperty("metadata_type")
        @Builder.Default
        private MetadataType metadataType = MetadataType.KEY;
    }
}
