package com.redis.rdi.models;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

/**
 * Represents the different types of source systems supported by Redis Data Integration.
 */
public enum SourceType {
    /**
     * These connector strings are the JSON form and are matched exactly, case-sensitively, by
     * fromConnector. Renaming one breaks reading previously written values.
     */
    MARIADB("mariadb"),
    MONGODB("mongodb"),
    MYSQL("mysql"),
    ORACLE("oracle"),
    POSTGRESQL("postgresql"),
    SNOWFLAKE("snowflake"),
    SPANNER("spanner"),
    SQLSERVER("sqlserver");

    private final String connector;

    SourceType(String connector) {
        this.connector = connector;
    }

    /**
     * Returns the connector string representation for this source type.
     *
     * @return the connector string
     */
    @JsonValue
    public String getConnector() {
        return connector;
    }

    /**
     * Safely constructs a SourceType from its connector string representation.
     *
     * @param connector the connector string
     * @return the corresponding SourceType, or null if not found
     */
    @JsonCreator
    public static SourceType fromConnector(String connector) {
        // Null and unknown connectors both yield null, so callers must handle a missing type.
        if (connector == null) {
            return null;
        }

        for (SourceType type : SourceType.values()) {
            if (type.connector.equals(connector)) {
                return type;
            }
        }

        // Return null for unknown connectors instead of throwing exception
        return null;
    }

    /**
     * Returns true if this source type represents a schemaless source.
     * Currently only MongoDB is schemaless.
     *
     * @return true if schemaless, false otherwise
     */
    public boolean isSchemaless() {
        // Only MONGODB returns true; ChangeEvent.isSchemaless relies on this.
        return this == MONGODB;
    }
}
