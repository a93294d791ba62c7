/*
 * Turns change events into Redis hash commands, storing each mapped column as a string field.
 * Creates set the non-null fields with one HSET. Updates delete the old hash when the key changed,
 * then set the non-null fields and HDEL those whose mapped value is null, which includes top-level
 * removed fields. Deletes drop the whole key, and every method returns true.
 */
package com.redis.rdi.functions;

import com.redis.rdi.commands.DelCommand;
import com.redis.rdi.commands.HdelCommand;
import com.redis.rdi.commands.HsetCommand;
import com.redis.rdi.commands.RedisCommand;
import com.redis.rdi.models.ChangeEvent;
import com.redis.rdi.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.ToString;
import lombok.experimental.SuperBuilder;

import org.apache.flink.streaming.api.functions.ProcessFunction;

/**
 * A Output function that writes records to Redis Hash.
 */
@SuperBuilder
@ToString
public class RedisHashFunction extends AbstractOutputFunction {
    private static final long serialVersionUID = 1L;

    @Override
    protected boolean applyCreate(ChangeEvent event, ProcessFunction<ChangeEvent, RedisCommand<?>>.Context ctx,
            String redisKey, List<RedisCommand<?>> commands) {
        Map<String, Object> after = applyMapping(event.getAfter());
        // Null values are dropped because a hash cannot hold them; if nothing remains no command
        // is emitted and the key is not created.
        Map<String, String> fields = new HashMap<>();
        if (after != null && !after.isEmpty()) {
            for (Map.Entry<String, Object> entry : after.entrySet()) {
                if (entry.getValue() != null) {
                    fields.put(entry.getKey(), StringUtils.valueOf(entry.getValue()));
                }
            }
        }
        if (!fields.isEmpty()) {
            commands.add(new HsetCommand(redisKey, fields, event));
        }
        return true;
    }

    @Override
    protected boolean applyUpdate(ChangeEvent event, ProcessFunction<ChangeEvent, RedisCommand<?>>.Context ctx,
            String redisKey, String oldRedisKey, List<RedisCommand<?>> commands) {
        if (oldRedisKey != null && !oldRedisKey.equals(redisKey)) {
            // The whole old hash is removed, so after a key change the new hash holds only this
            // event's fields.
            commands.add(new DelCommand(List.of(oldRedisKey), event));
        }
        List<String> removedFields = event.getRemovedFields();
        // Removed fields are added to the raw after data as nulls so they pass through mapping and
        // end up in fieldsToDelete. This changes the event's own after map.
        if (removedFields != null) {
            Map<String, Object> after = event.getAfter();
            // Without after data the removed fields are ignored.
            if (after != null)
                for (String field : removedFields) {
                    // HDEL is a flat command and can only delete Hash fields at the top level.
                    // Skip nested paths (containing `.`).
                    if (!field.contains(".")) {
                        after.putIfAbsent(field, null);
                    }
                }
        }

        // With mapped data {a:1, b:null} this emits an HSET for a and an HDEL for b; the two field
        // sets never overlap.
        Map<String, Object> after = applyMapping(event.getAfter());
        Map<String, String> fieldsToSet = new HashMap<>();
        List<String> fieldsToDelete = new ArrayList<>();
        if (after != null && !after.isEmpty()) {
            for (Map.Entry<String, Object> entry : after.entrySet()) {
                if (entry.getValue() != null) {
                    fieldsToSet.put(entry.getKey(), StringUtils.valueOf(entry.getValue()));
                } else {
                    fieldsToDelete.add(entry.getKey());
                }
            }
        }
        if (!fieldsToSet.isEmpty()) {
            commands.add(new HsetCommand(redisKey, fieldsToSet, event));
        }
        if (!fieldsToDelete.isEmpty()) {
            commands.add(new HdelCommand(redisKey, fieldsToDelete, event));
        }
        return true;
    }

    @Override
    protected boolean applyDelete(ChangeEvent event, ProcessFunction<ChangeEvent, RedisCommand<?>>.Context ctx,
            String redisKey, List<RedisCommand<?>> commands) {
        // Deletes the whole hash rather than individual fields.
        commands.add(new DelCommand(List.of(redisKey), event));
        return true;
    }
}
