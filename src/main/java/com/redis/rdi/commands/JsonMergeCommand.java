/*
 * Represents a JSON.MERGE of a value into the document at a key, tied to its change event. execute
 * serializes the value to JSON text and queues the command on a pipeline. toString renders the
 * command for logs.
 */
package com.redis.rdi.commands;

import com.redis.rdi.clients.redis.PipelineClient;
import com.redis.rdi.models.ChangeEvent;
import com.redis.rdi.utils.StringUtils;

import java.util.function.Supplier;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.experimental.SuperBuilder;

/**
 * Merges a value into a JSON document (RFC 7396: a null member removes it).
 */
@Getter
@Setter
@NoArgsConstructor
@SuperBuilder
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@EqualsAndHashCode(callSuper = false)
public class JsonMergeCommand extends AbstractCommand<String> {

    private String key;

    /**
     * With the builder, leaving path unset merges at the document root.
     */
    @Builder.Default
    private String path = "$";

    private Object value;

    /**
     * Sets path to the root "$" explicitly, because this constructor does not go through the
     * builder's default.
     */
    public JsonMergeCommand(String key, Object value, ChangeEvent event) {
        super(event);
        this.key = key;
        this.path = "$";
        this.value = value;
    }

    @Override
    public Supplier<String> execute(PipelineClient pipeline) throws Exception {
        // The inherited toJson conversion can fail, which is why this method declares throws
        // Exception.
        return pipeline.jsonMerge(this.key, this.path, toJson(value));
    }

    @Override
    public String toString() {
        // Renders the value as JSON with toJsonSafe and then quotes it, so the logged text shows
        // the whole document after the path.
        return "JSON.MERGE " + key + " " + path + " " + StringUtils.quoteString(toJsonSafe(value));
    }

}
