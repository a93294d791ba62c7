/*
 * Lists the transform kinds a config can name under 'uses', each bound to its exact JSON spelling,
 * such as redis.lookup for REDIS_LOOKUP.
 */
package com.redis.rdi.config.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Transform types, by their 'uses' name.
 */
public enum TransformType {
    @JsonProperty("add_field")
    ADD_FIELD,
    @JsonProperty("remove_field")
    REMOVE_FIELD,
    @JsonProperty("rename_field")
    RENAME_FIELD,
    @JsonProperty("filter")
    FILTER,
    @JsonProperty("map")
    MAP,
    @JsonProperty("redis.lookup")
    REDIS_LOOKUP,
    @JsonProperty("sql")
    SQL
}
