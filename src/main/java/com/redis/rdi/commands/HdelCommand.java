/*
 * Represents one HDEL that removes a list of fields from the hash at key, with the change event
 * passed to the superclass. execute hands the key and the fields, converted to an array, to the
 * pipeline's hdel. toString renders the same command as text.
 */
package com.redis.rdi.commands;

import com.redis.rdi.clients.redis.PipelineClient;
import com.redis.rdi.models.ChangeEvent;

import java.util.List;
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
public class HdelCommand extends AbstractCommand<Long> {

    private String key;

    private List<String> fields;

    public HdelCommand(String key, List<String> fields, ChangeEvent event) {
        super(event);
        this.key = key;
        this.fields = fields;
    }

    @Override
    public Supplier<Long> execute(PipelineClient pipeline) {
        return pipeline.hdel(this.key, fields.toArray(new String[0]));
    }

    @Override
    public String toString() {
        // Fields are joined unquoted, and an empty list yields "HDEL k " with a trailing space.
        return "HDEL " + key + " " + String.join(" ", fields);
    }

}
