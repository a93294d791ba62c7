/*
 * Turns change events into RedisJSON documents, one per key, under one of three update strategies.
 * REPLACE writes the whole mapped after data with JSON.SET, and NATIVE_MERGE sends it as a single
 * JSON merge. FALLBACK_MERGE flattens it into JSONPath leaves, creating each intermediate object
 * before setting or deleting each leaf. Updates inject null markers for removed fields, delete the
 * old document when the key changed, then reuse the create path; deletes drop the document.
 */
package com.redis.rdi.functions;

import com.redis.rdi.commands.DelCommand;
import com.redis.rdi.commands.JsonDelCommand;
import com.redis.rdi.commands.JsonMergeCommand;
import com.redis.rdi.commands.JsonSetCommand;
import com.redis.rdi.commands.RedisCommand;
import com.redis.rdi.models.ChangeEvent;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.streaming.api.functions.ProcessFunction;

/**
 * A Output function that writes records to RedisJSON.
 */
@SuperBuilder
@Getter
@ToString
public class RedisJsonFunction extends AbstractOutputFunction {
    public enum UpdateStrategy {
        REPLACE,
        NATIVE_MERGE,
        FALLBACK_MERGE
    }

    private static final long serialVersionUID = 1L;

    @Builder.Default
    private final UpdateStrategy updateStrategy = UpdateStrategy.REPLACE;

    @Override
    protected boolean applyCreate(ChangeEvent event, ProcessFunction<ChangeEvent, RedisCommand<?>>.Context ctx,
            String redisKey, List<RedisCommand<?>> commands) {
        var after = applyMapping(event.getAfter());
        if (after == null) {
            // A null mapping is written as an empty document instead of being skipped.
            after = Map.of();
        }
        if (updateStrategy == UpdateStrategy.NATIVE_MERGE) {
            commands.add(new JsonMergeCommand(redisKey, after, event));
        } else if (updateStrategy == UpdateStrategy.FALLBACK_MERGE) {
            if (after.isEmpty()) {
                // Always write a `$` path even if `after` is empty.
                commands.add(new JsonSetCommand(redisKey, "$", Map.of(), true, event));
            } else {
                applyFallbackMerge(redisKey, after, event, commands);
            }
        } else {
            commands.add(new JsonSetCommand(redisKey, after, event));
        }
        return true;
    }

    @Override
    protected boolean applyUpdate(ChangeEvent event, ProcessFunction<ChangeEvent, RedisCommand<?>>.Context ctx,
            String redisKey, String oldRedisKey, List<RedisCommand<?>> commands) {
        injectRemovedFieldMarkers(event);
        // The old document is deleted whole, so the new key starts from this event's data and
        // merges never combine it with old content.
        if (oldRedisKey != null && !oldRedisKey.equals(redisKey)) {
            commands.add(new DelCommand(List.of(oldRedisKey), event));
        }
        return applyCreate(event, ctx, redisKey, commands);
    }

    protected void injectRemovedFieldMarkers(ChangeEvent event) {
        List<String> removedFields = event.getRemovedFields();
        if (removedFields == null || event.getAfter() == null || updateStrategy == UpdateStrategy.REPLACE) {
            // JSON.SET always overwrite the data, so no need to inject markers here. With no after
            // data the removed fields are ignored, as the hash output does.
            return;
        }
        for (String field : removedFields) {
            // A dotted name such as "address.city" sets after.address.city to null. A merge treats
            // that as removal, and the fallback path turns it into a JSON delete.
            setFieldValue(event.getAfter(), field.split("\\."), null);
        }
    }

    protected void applyFallbackMerge(String redisKey, Map<String, Object> after, ChangeEvent event,
            List<RedisCommand<?>> commands) {
        var flattened = flattenToJsonPaths(after, "");
        // The root path "" comes first, so $ exists before any nested object or leaf is written.
        for (var intermediatePath : flattened.f1) {
            // Create intermediate paths first so that leaf values can be set below them.
            commands.add(new JsonSetCommand(redisKey, "$" + intermediatePath, Map.of(), true, event));
        }
        for (var entry : flattened.f0.entrySet()) {
            var path = "$" + entry.getKey();
            // A null leaf, such as an injected removal marker, becomes a delete of that path.
            if (entry.getValue() == null) {
                commands.add(new JsonDelCommand(redisKey, path, event));
            } else {
                commands.add(new JsonSetCommand(redisKey, path, entry.getValue(), false, event));
            }
        }
    }

    private Tuple2<Map<String, Object>, Set<String>> flattenToJsonPaths(Map<String, Object> map, String prefix) {
        // Seeded with "" so the root is always listed. Insertion order keeps parents before their
        // children and drops the "" repeated by each recursive call. {"a":{"b":1},"c":null} gives
        // leaves ["a"]["b"]=1 and ["c"]=null, and intermediates "" and ["a"].
        Set<String> intermediatePaths = new LinkedHashSet<>(Set.of(""));
        Map<String, Object> flattenedMap = new LinkedHashMap<>();
        for (var entry : map.entrySet()) {
            var key = entry.getKey();
            var value = entry.getValue();
            var fullPath = appendPathSegment(new StringBuilder(prefix), key).toString();
            // Only nested maps recurse; lists and scalars are kept as whole leaf values, and an
            // empty map yields just an intermediate path.
            if (value instanceof Map) {
                intermediatePaths.add(fullPath);
                var flattenedNested = flattenToJsonPaths((Map<String, Object>) value, fullPath);
                flattenedMap.putAll(flattenedNested.f0);
                intermediatePaths.addAll(flattenedNested.f1);
            } else {
                flattenedMap.put(fullPath, value);
            }
        }
        return new Tuple2<>(flattenedMap, intermediatePaths);
    }

    @Override
    protected boolean applyDelete(ChangeEvent event, ProcessFunction<ChangeEvent, RedisCommand<?>>.Context ctx,
            String redisKey, List<RedisCommand<?>> commands) {
        commands.add(new DelCommand(List.of(redisKey), event));
        return true;
    }

    private static void setFieldValue(Map<String, Object> data, String[] fieldPath, Object value) {
        Map<String, Object> current = data;
        for (int i = 0; i < fieldPath.length - 1; i++) {
            String segment = fieldPath[i];
            Object next = current.get(segment);
            // A missing or non-map segment on the way leaves the data unchanged.
            if (!(next instanceof Map)) {
                return; // Path doesn't exist, skip delete
            }
            current = (Map<String, Object>) next;
        }
        // The last segment is set even when absent, so it gains a null entry.
        current.put(fieldPath[fieldPath.length - 1], value);
    }

    static StringBuilder appendPathSegment(StringBuilder sb, String value) {
        // Backslashes are doubled before quotes are escaped, so the added escapes are not doubled
        // again; a"b becomes ["a\"b"].
        return sb.append("[\"").append(value.replace("\\", "\\\\").replace("\"", "\\\"")).append("\"]");
    }
}
