/*
 * Represents a JSON.DEL of one path in the document stored at a key, tied to the change event that
 * produced it. execute queues the command on a pipeline and returns the holder for its reply.
 * toString gives the command text for logs.
 */
package com.redis.rdi.commands;

import com.redis.rdi.clients.redis.PipelineClient;
import com.redis.rdi.models.ChangeEvent;

import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * Deletes the member of a JSON document at a path.
 */
@Getter
@Setter
@NoArgsConstructor
@SuperBuilder
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@EqualsAndHashCode(callSuper = false)
public class JsonDelCommand extends AbstractCommand<Long> {

    private String key;

    private String path;

    public JsonDelCommand(String key, String path, ChangeEvent event) {
        super(event);
        this.key = key;
        this.path = path;
    }

    @Override
    public Supplier<Long> execute(PipelineClient pipeline) {
        // JSON.DEL replies with how many values matched the path and were deleted, 0 when none
        // matched.
        return pipeline.jsonDel(this.key, this.path);
    }

    @Override
    public String toString() {
        return "JSON.DEL " + key + " " + path;
    }

}
