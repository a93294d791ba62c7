package com.redis.rdi;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.redis.rdi.config.models.DataType;
import com.redis.rdi.config.models.JsonUpdateStrategy;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import lombok.Builder;
import lombok.Data;
import lombok.extern.jackson.Jacksonized;

/**
 * Processor settings (the processor.* properties).
 */
@Data
@Builder
@Jacksonized
public class RdiProcessorConfig {

    /** Send rejected records to dead-letter streams; otherwise they are only logged. */
    @JsonProperty("dlq.enabled")
    private boolean dlqEnabled;

    /** The hash that holds the per-stream counters. */
    @Builder.Default
    @JsonProperty("counters.key")
    @NotBlank(message = "Counters key cannot be empty")
    private String countersKey = "rdi:counters";

    /** Convert field values by their schema in schema/payload envelopes. */
    @JsonProperty("convert.change.event.fields")
    private boolean convertChangeEventFields;

    /** Values equal to this are dropped from events; empty turns LOB handling off. */
    @Builder.Default
    @JsonProperty("lob.placeholder")
    @NotNull(message = "LOB placeholder cannot be null")
    private String lobPlaceholder = "";

    @Builder.Default
    @JsonProperty("default.data.type")
    @NotNull(message = "Default data type cannot be null")
    private DataType defaultDataType = DataType.HASH;

    @Builder.Default
    @JsonProperty("default.json.update.strategy")
    private JsonUpdateStrategy defaultJsonUpdateStrategy = JsonUpdateStrategy.REPLACE;
}
