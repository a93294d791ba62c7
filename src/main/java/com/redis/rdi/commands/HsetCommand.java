/*
 * Represents one HSET that writes the given field-to-value map into the hash at key, with the
 * change event passed to the superclass. execute passes the map unchanged to the pipeline's hset,
 * and toString builds readable text for the same command.
 */
package com.redis.rdi.commands;

import com.redis.rdi.clients.redis.PipelineClient;
import com.redis.rdi.models.ChangeEvent;
import com.redis.rdi.utils.StringUtils;

import java.util.Map;
import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

@Getter
@Setter
@NoArgsConstructor
@SuperBuilder
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@EqualsAndHashCode(callSuper = false)
public class HsetCommand extends AbstractCommand<Long> {

    private String key;

    private Map<String, String> fields;

    public HsetCommand(String key, Map<String, String> fields, ChangeEvent event) {
        super(event);
        this.key = key;
        this.fields = fields;
    }

    @Override
    public Supplier<Long> execute(PipelineClient pipeline) {
        return pipeline.hset(this.key, this.fields);
    }

    @Override
    public String toString() {
        // Each pair is rendered as the field followed by its value, and only the value goes
        // through StringUtils.quoteString. Pairs follow the map's iteration order, and an empty
        // map leaves a trailing space after the key.
        String fieldsStr = fields.entrySet().stream()
                .map(e -> e.getKey() + " " + StringUtils.quoteString(e.getValue()))
                .reduce((a, b) -> a + " " + b)
                .orElse("");
        return "HSET " + key + " " + fieldsStr;
    }

}
