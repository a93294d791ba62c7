/*
 * Names the expression languages a config accepts, each in its lowercase JSON form.
 */
package com.redis.rdi.config.models;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Language of an expression.
 */
public enum Language {
    @JsonProperty("jmespath")
    JMESPATH,
    @JsonProperty("sql")
    SQL
}
