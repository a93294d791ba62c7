package com.redis.rdi.config.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import jakarta.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

/**
 * Jackson uses "uses" to pick the output subclass, and visible = true also binds it to the type
 * field.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
@SuperBuilder
@JsonTypeInfo(
	use = JsonTypeInfo.Id.NAME,
	property = "uses",
	visible = true
)
@JsonSubTypes({
	@JsonSubTypes.Type(value = RedisWriteConfig.class, name = "redis.write")
})
public abstract class OutputConfig {

	@NotNull(message = "Output 'uses' is required")
	@JsonProperty("uses")
	private OutputType type;
}
