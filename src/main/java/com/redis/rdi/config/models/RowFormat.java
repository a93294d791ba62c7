package com.redis.rdi.config.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * What expressions see: the row only (after, or before for a delete), or the full change event.
 */
public enum RowFormat {
    @JsonProperty("data_only")
    DATA_ONLY,
    @JsonProperty("full")
    FULL
}
