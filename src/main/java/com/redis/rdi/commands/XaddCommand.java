/*
 * Represents one XADD that appends the field-value map as a new entry to the stream at key, with
 * the change event passed to the superclass. execute forwards the key, the constant 0L and the map
 * to the pipeline's xadd, and the returned supplier is typed to a StreamEntryID.
 */
package com.redis.rdi.commands;

import com.redis.rdi.clients.redis.PipelineClient;
import com.redis.rdi.models.ChangeEvent;
import com.redis.rdi.utils.StringUtils;

import java.util.Map;
import java.util.function.Supplier;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

import redis.clients.jedis.StreamEntryID;

@Getter
@Setter
@NoArgsConstructor
@SuperBuilder
@EqualsAndHashCode(callSuper = false)
public class XaddCommand extends AbstractCommand<StreamEntryID> {

    private String key;

    private Map<String, String> fields;

    public XaddCommand(String key, Map<String, String> fields, ChangeEvent event) {
        super(event);
        this.key = key;
        this.fields = fields;
    }

    @Override
    public Supplier<StreamEntryID> execute(PipelineClient pipeline) {
        return pipeline.xadd(
                this.key,
                0L,
                this.fields
        );
    }

    @Override
    public String toString() {
        String fieldsStr = fields.entrySet().stream()
                .map(e -> e.getKey() + " " + StringUtils.quoteString(e.getValue()))
                .reduce((a, b) -> a + " " + b)
                .orElse("");
        // The id always prints as "*", and the space before the pairs is added only when the map
        // is non-empty, so an empty map gives "XADD k *".
        return "XADD " + key + " *" + (fieldsStr.isEmpty() ? "" : " " + fieldsStr);
    }

}
