package com.redis.rdi.dlq;

import com.redis.rdi.commands.RedisCommand;
import com.redis.rdi.models.DlqMessage;
import com.redis.rdi.sinks.redisapplier.RedisApplierErrorFactory;

/**
 * A target write that Redis rejected, as a dead-letter message carrying the command's event. The
 * first argument is the name of the writer that failed.
 */
public class DlqRedisApplierErrorFactory<T> implements RedisApplierErrorFactory<T, DlqMessage> {

    private static final long serialVersionUID = 1L;

    @Override
    public DlqMessage create(String source, String reason, T record, Throwable error) {
        return DlqErrorHandler.toDlqMessage(source, reason,
                record instanceof RedisCommand<?> command ? command.getEvent() : null, error);
    }
}
