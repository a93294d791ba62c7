/*
 * Holds the stream source settings that Jackson reads from dotted JSON keys. Any key that is
 * absent keeps its builder default. Bean Validation annotations declare the limits on each value.
 */
package com.redis.rdi.sources.redisstreams;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.Positive;
import jakarta.validation.constraints.PositiveOrZero;

import java.io.Serializable;

import lombok.Builder;
import lombok.Data;
import lombok.extern.jackson.Jacksonized;

@Data
@Builder
@Jacksonized
public class RedisStreamsSourceConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	@Builder.Default
	@JsonProperty(value = "stream.name.pattern")
	@NotBlank(message = "Stream name pattern cannot be empty")
	private String streamNamePattern = "data:*";

	@Builder.Default
	@JsonProperty(value = "consumer.group")
	@NotBlank(message = "Consumer group cannot be empty")
	private String consumerGroup = "rdi-consumer-group";

	/**
	 * Zero passes validation, unlike the batch settings below.
	 */
	@Builder.Default
	@JsonProperty(value = "discovery.interval.ms")
	@PositiveOrZero(message = "Discovery interval must be non-negative")
	private long discoveryIntervalMs = 1000;

	@Builder.Default
	@JsonProperty(value = "batch.size")
	@Positive(message = "Batch size must be positive")
	private int batchSize = 2000;

	/**
	 * Converted with Duration.ofMillis into the batch timeout for each split reader.
	 */
	@Builder.Default
	@JsonProperty(value = "batch.timeout.ms")
	@Positive(message = "Batch timeout must be positive")
	private long batchTimeoutMs = 100;

}
