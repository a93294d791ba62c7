/*
 * Represents a SET of a string value at a key, tied to its change event. execute queues the
 * command on a pipeline and returns the holder for its reply. toString gives the command text for
 * logs.
 */
package com.redis.rdi.commands;

import com.redis.rdi.clients.redis.PipelineClient;
import com.redis.rdi.models.ChangeEvent;
import com.redis.rdi.utils.StringUtils;

import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * Sets a string value.
 */
@Getter
@Setter
@NoArgsConstructor
@SuperBuilder
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@EqualsAndHashCode(callSuper = false)
public class SetCommand extends AbstractCommand<String> {

    private String key;

    private String value;

    public SetCommand(String key, String value, ChangeEvent event) {
        super(event);
        this.key = key;
        this.value = value;
    }

    @Override
    public Supplier<String> execute(PipelineClient pipeline) {
        // Overwrites any existing value at the key whatever its type; on success the reply is
        // "OK".
        return pipeline.set(this.key, this.value);
    }

    @Override
    public String toString() {
        // The value is passed through StringUtils.quoteString so it reads as one argument in the
        // log text.
        return "SET " + key + " " + StringUtils.quoteString(value);
    }

}
