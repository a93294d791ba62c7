/*
 * Writes each change event as a child object nested inside a parent RedisJSON document, at the
 * fixed path segments followed by the row's nesting-key value. Creates and updates map the after
 * data and wrap it in nested maps that follow that path. They then emit one JSON merge under
 * NATIVE_MERGE, or the inherited fallback sequence of set and delete commands under any other
 * strategy. Updates first delete the old child when the document key or the nesting value changed,
 * and deletes remove only the child entry. A missing nesting-key value sends the event to the
 * error handler and returns false.
 */
package com.redis.rdi.functions;

import com.redis.rdi.commands.JsonDelCommand;
import com.redis.rdi.commands.JsonMergeCommand;
import com.redis.rdi.commands.RedisCommand;
import com.redis.rdi.models.ChangeEvent;
import com.redis.rdi.utils.StringUtils;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

import org.apache.flink.streaming.api.functions.ProcessFunction;

/**
 * A Output function that writes records to RedisJSON.
 */
@SuperBuilder
@Getter
@ToString(callSuper = true)
public class RedisChildJsonFunction extends RedisJsonFunction {
    private static final long serialVersionUID = 1L;
    /**
     * Field in the row data whose value, as text, becomes the last path segment that names this
     * row's child entry.
     */
    private final String nestingKey;
    /**
     * Segments from the document root to the object that holds the children; an empty array puts
     * children directly at the root.
     */
    private final String[] path;

    @Override
    protected boolean applyCreate(ChangeEvent event, ProcessFunction<ChangeEvent, RedisCommand<?>>.Context ctx,
            String redisKey, List<RedisCommand<?>> commands) {
        String nestingKeyValue = getNestingKeyValue(event.getAfter());
        if (nestingKeyValue == null) {
            handleError(ctx::output, "Nesting key value is null in after data", event, null);
            return false;
        }
        return merge(event, redisKey, commands, nestingKeyValue);
    }

    @Override
    protected boolean applyUpdate(ChangeEvent event, ProcessFunction<ChangeEvent, RedisCommand<?>>.Context ctx,
            String redisKey, String oldRedisKey, List<RedisCommand<?>> commands) {
        // Markers go in before the after data is read, so removed fields reach the merge as nulls;
        // under REPLACE the inherited method injects nothing.
        injectRemovedFieldMarkers(event);
        String nestingKeyValue = getNestingKeyValue(event.getAfter());
        if (nestingKeyValue == null) {
            handleError(ctx::output, "Nesting key value is null in after data", event, null);
            return false;
        }
        String oldNestingKeyValue = getNestingKeyValue(event.getBefore());
        if (oldNestingKeyValue == null) {
            handleError(ctx::output, "Nesting key value is null in before data", event, null);
            return false;
        }
        // The old child is deleted only when an old key is known and either the key or the nesting
        // value changed. For example, with path {"items"} and a value moving from "7" to "8", this
        // deletes $["items"]["7"] on the old key before merging under items/8.
        if (oldRedisKey != null && (!redisKey.equals(oldRedisKey) || !nestingKeyValue.equals(oldNestingKeyValue))) {
            // Delete the existing value at the old RedisJSON path to avoid merging with the new value.
            commands.add(new JsonDelCommand(oldRedisKey, getFullPath(oldNestingKeyValue), event));
        }
        return merge(event, redisKey, commands, nestingKeyValue);
    }

    @Override
    protected boolean applyDelete(ChangeEvent event, ProcessFunction<ChangeEvent, RedisCommand<?>>.Context ctx,
            String redisKey, List<RedisCommand<?>> commands) {
        String nestingKeyValue = getNestingKeyValue(event.getBefore());
        if (nestingKeyValue == null) {
            handleError(ctx::output, "Nesting key value is null in before data", event, null);
            return false;
        }
        // Only the child entry is removed; the parent document and sibling children stay.
        commands.add(new JsonDelCommand(redisKey, getFullPath(nestingKeyValue), event));
        return true;
    }

    private boolean merge(ChangeEvent event, String redisKey, List<RedisCommand<?>> commands, String nestingKeyValue) {
        Map<String, Object> mappedData = applyMapping(event.getAfter());
        if (mappedData == null) {
            // An empty map still produces a child entry under the nesting value, so the child is
            // created even with no mapped fields.
            mappedData = Map.of();
        }
        Map<String, Object> wrappedData = wrapInPath(nestingKeyValue, mappedData);
        // REPLACE falls into the fallback branch here too, so a child write never overwrites the
        // whole parent document.
        if (getUpdateStrategy() == UpdateStrategy.NATIVE_MERGE) {
            commands.add(new JsonMergeCommand(redisKey, wrappedData, event));
        } else {
            applyFallbackMerge(redisKey, wrappedData, event, commands);
        }
        return true;
    }

    private String getNestingKeyValue(Map<String, Object> data) {
        Object value = data != null ? data.get(nestingKey) : null;
        // Any non-null value is turned to text with StringUtils.valueOf so it can serve as a map
        // key and path segment.
        return value != null ? StringUtils.valueOf(value) : null;
    }

    private Map<String, Object> wrapInPath(String nestingKeyValue, Map<String, Object> data) {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put(nestingKeyValue, data);

        // Build nested structure from innermost to outermost
        for (int i = path.length - 1; i >= 0; i--) {
            Map<String, Object> outer = new LinkedHashMap<>();
            outer.put(path[i], result);
            result = outer;
        }
        return result;
    }

    private String getFullPath(String keyValue) {
        // For path {"items"} and key value "7" this yields $["items"]["7"], the same location that
        // wrapInPath builds.
        StringBuilder sb = new StringBuilder("$");
        Arrays.stream(path).forEach(segment -> appendPathSegment(sb, segment));
        appendPathSegment(sb, keyValue);
        return sb.toString();
    }
}
