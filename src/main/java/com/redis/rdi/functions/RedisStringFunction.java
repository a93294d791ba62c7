/*
 * Keeps one string value per key. Creates and updates SET the value found at valueField in the
 * after data, or DEL the key when that value resolves to null. Deletes DEL the key once the field
 * check on the before data passes. An update whose key changed first deletes the old key, then
 * writes the new one.
 */
package com.redis.rdi.functions;

import com.redis.rdi.commands.DelCommand;
import com.redis.rdi.commands.RedisCommand;
import com.redis.rdi.commands.SetCommand;
import com.redis.rdi.models.ChangeEvent;
import com.redis.rdi.utils.FieldUtils;
import com.redis.rdi.utils.StringUtils;

import java.util.List;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Getter
@ToString
public class RedisStringFunction extends AbstractOutputFunction {

    private static final long serialVersionUID = 1L;

    /** Nested path to the value field within the relevant change-event side (after or before). */
    private final String[] valueField;

    @Override
    protected boolean applyCreate(ChangeEvent event, Context ctx, String redisKey, List<RedisCommand<?>> commands) {
        return applyUpsert(event, ctx, redisKey, commands);
    }

    @Override
    protected boolean applyUpdate(ChangeEvent event, Context ctx, String redisKey, String oldRedisKey, List<RedisCommand<?>> commands) {
        if (oldRedisKey != null && !oldRedisKey.equals(redisKey)) {
            // The old key is deleted before the write on the new key, so the value is not left
            // behind under both keys.
            commands.add(new DelCommand(List.of(oldRedisKey), event));
        }
        return applyUpsert(event, ctx, redisKey, commands);
    }

    @Override
    protected boolean applyDelete(ChangeEvent event, Context ctx, String redisKey, List<RedisCommand<?>> commands) {
        // The field is resolved only to check, in strict mode, that it is present; the value
        // itself is not used, and the key is deleted either way.
        FieldUtils.ResolveResult res = FieldUtils.resolveField(event.getBefore(), valueField, !event.isSchemaless());
        if (res.missingInStrict()) {
            handleError(ctx::output, missingValueFieldMessage(), event);
            return false;
        }
        commands.add(new DelCommand(List.of(redisKey), event));
        return true;
    }

    private boolean applyUpsert(ChangeEvent event, Context ctx, String redisKey, List<RedisCommand<?>> commands) {
        FieldUtils.ResolveResult res = FieldUtils.resolveField(event.getAfter(), valueField, !event.isSchemaless());
        if (res.missingInStrict()) {
            handleError(ctx::output, missingValueFieldMessage(), event);
            return false;
        }
        Object value = res.value();
        // A null value deletes the key instead of setting it, so the key never keeps an earlier
        // value that the row no longer has.
        commands.add(value == null
                ? new DelCommand(List.of(redisKey), event)
                : new SetCommand(redisKey, StringUtils.valueOf(value), event));
        return true;
    }

    private String missingValueFieldMessage() {
        // Joins the path with dots, so ["a","b"] reads as 'a.b'.
        return "Value field '" + String.join(".", valueField) + "' is missing";
    }

}
