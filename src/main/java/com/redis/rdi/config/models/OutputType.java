package com.redis.rdi.config.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Output types, by their 'uses' name.
 */
public enum OutputType {
    @JsonProperty("redis.write")
    REDIS_WRITE
}
