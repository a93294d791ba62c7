package com.redis.rdi.config.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * What the sql transform carries in its __metadata column: the event key only, or the whole event.
 */
public enum MetadataType {
    @JsonProperty("key")
    KEY,
    @JsonProperty("event")
    EVENT
}
