/*
 * Holds one source selector, bound from JSON with snake_case keys for server name, row format and
 * case flag, with Lombok-generated accessors, constructors and builder.
 */
package com.redis.rdi.config.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class SourceConfig {

    @JsonProperty("server_name")
    @Nullable
    private String serverName;

    @Nullable
    private String db;

    @Nullable
    private String schema;

    @NotBlank(message = "Source 'table' is required")
    private String table;


    /**
     * The builder falls back to DATA_ONLY when rowFormat is not set.
     */
    @Builder.Default
    @JsonProperty("row_format")
    private RowFormat rowFormat = RowFormat.DATA_ONLY;

    @Builder.Default
    @JsonProperty("case_insensitive")
    private Boolean caseInsensitive = true;


    /**
     * True only for the wildcard table "*" with no server, db or schema set; table must be
     * non-null here.
     */
    public boolean isDefault() {
        return serverName == null && db == null && schema == null && table.equals("*");
    }
}
