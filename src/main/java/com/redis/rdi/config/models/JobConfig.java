/*
 * Models one job file as Jackson reads it. A missing or null transform list becomes empty. When
 * the output key is absent, the default is one redis.write with default parameters, but an
 * explicit null output becomes an empty list. Bean Validation requires a non-blank name and a
 * source.
 */
package com.redis.rdi.config.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One job file: its name, the source it reads, its transforms in order and its outputs.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class JobConfig {

    @NotBlank(message = "Job 'name' is required")
    private String name;

    @NotNull(message = "Job 'source' is required")
    @Valid
    private SourceConfig source;

    /**
     * Nulls.AS_EMPTY turns a "transform:" with no value into an empty list rather than null.
     */
    @JsonProperty("transform")
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    @Valid
    @Builder.Default
    private List<TransformConfig> transforms = new ArrayList<>();

    /**
     * A job without outputs writes its events with one redis.write of default parameters.
     */
    @JsonProperty("output")
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    @Valid
    @Builder.Default
    private List<OutputConfig> outputs = defaultOutputs();

    /**
     * Left null when task_slot is absent.
     */
    @JsonProperty("task_slot")
    private Integer taskSlot;

    /**
     * Returns a new mutable ArrayList on each call, so jobs do not share one output list.
     */
    private static List<OutputConfig> defaultOutputs() {
        return new ArrayList<>(List.of(RedisWriteConfig.builder()
                .type(OutputType.REDIS_WRITE)
                .params(RedisWriteConfig.RedisWriteParams.builder().build())
                .build()));
    }
}
