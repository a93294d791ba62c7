/*
 * Appends one stream entry per change event. Creates and updates record the after data, while
 * deletes record the before data and then return the result of addExpireCommand. Each entry holds
 * the mapped payload's non-null fields as strings, plus an op_code field.
 */
package com.redis.rdi.functions;

import com.redis.rdi.commands.RedisCommand;
import com.redis.rdi.commands.XaddCommand;
import com.redis.rdi.models.ChangeEvent;
import com.redis.rdi.utils.StringUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.ToString;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@ToString
public class RedisStreamFunction extends AbstractOutputFunction {

    private static final long serialVersionUID = 1L;

    /**
     * Name of the field that carries the event's operation code in every entry.
     */
    private static final String OPCODE_FIELD = "op_code";

    @Override
    protected boolean applyCreate(ChangeEvent event, Context ctx, String redisKey, List<RedisCommand<?>> commands) {
        commands.add(buildXaddCommand(event, redisKey, event.getAfter()));
        return true;
    }

    @Override
    protected boolean applyUpdate(ChangeEvent event, Context ctx, String redisKey, String oldRedisKey, List<RedisCommand<?>> commands) {
        commands.add(buildXaddCommand(event, redisKey, event.getAfter()));
        return true;
    }

    @Override
    protected boolean applyDelete(ChangeEvent event, Context ctx, String redisKey, List<RedisCommand<?>> commands) {
        // Record the deleted row's before data in the stream.
        commands.add(buildXaddCommand(event, redisKey, event.getBefore()));
        // Only deletes add an expiry command, and its boolean becomes this method's result.
        return addExpireCommand(event, ctx, redisKey, commands);
    }

    /**
     * Builds the XADD from the mapped payload's non-null fields, always adding op_code.
     */
    private XaddCommand buildXaddCommand(ChangeEvent event, String redisKey, Map<String, Object> payload) {
        // applyMapping may return null, in which case the entry holds only op_code.
        Map<String, Object> mapped = applyMapping(payload);
        // A LinkedHashMap keeps fields in mapped order.
        Map<String, String> fields = new LinkedHashMap<>();
        if (mapped != null) {
            for (Map.Entry<String, Object> e : mapped.entrySet()) {
                if (e.getValue() == null) continue; // null values are skipped
                fields.put(e.getKey(), StringUtils.valueOf(e.getValue()));
            }
        }
        // Put last, so it overwrites any mapped field of the same name while keeping that field's
        // position.
        fields.put(OPCODE_FIELD, event.getOpCode().getValue());
        return new XaddCommand(redisKey, fields, event);
    }

}
