package com.redis.rdi.config.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Redis data type a redis.write output writes; the YAML key is data_type.
 */
public enum DataType {
    @JsonProperty("hash")
    HASH,
    @JsonProperty("json")
    JSON,
    @JsonProperty("string")
    STRING,
    @JsonProperty("set")
    SET,
    @JsonProperty("sorted_set")
    SORTED_SET,
    @JsonProperty("stream")
    STREAM
}
