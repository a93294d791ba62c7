package com.redis.rdi.config.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * How a JSON output writes an update: replace the document or merge into it.
 */
public enum JsonUpdateStrategy {
    @JsonProperty("replace")
    REPLACE,
    @JsonProperty("merge")
    MERGE
}
