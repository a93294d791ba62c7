/*
 * Represents one JSON.SET that writes a value at a JSONPath inside the document at key, setting it
 * only when the path does not yet exist if nx is true. execute serializes the value with the
 * inherited toJson just before calling the pipeline, so serialization happens when the command
 * runs, not when it is built.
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

@Getter
@Setter
@NoArgsConstructor
@SuperBuilder
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@EqualsAndHashCode(callSuper = false)
public class JsonSetCommand extends AbstractCommand<String> {

    private String key;

    /**
     * The builder uses this default, and "$" addresses the document root, so an unset path
     * replaces the whole document.
     */
    @Builder.Default
    private String path = "$";

    private Object value;

    @Builder.Default
    private boolean nx = false;

    public JsonSetCommand(String key, String path, Object value, boolean nx, ChangeEvent event) {
        super(event);
        this.key = key;
        this.path = path;
        this.value = value;
        this.nx = nx;

    }

    /**
     * This shortcut writes the whole document without NX, matching the builder defaults.
     */
    public JsonSetCommand(String key, Object value, ChangeEvent event) {
        this(key, "$", value, false, event);
    }

    @Override
    public Supplier<String> execute(PipelineClient pipeline) throws Exception {
        return pipeline.jsonSet(this.key, this.path, toJson(value), this.nx);
    }

    @Override
    public String toString() {
        String quotedValue = StringUtils.quoteString(toJsonSafe(value));
        return "JSON.SET " + key + " " + path + " " + quotedValue + (nx ? " NX" : "");
    }

}
