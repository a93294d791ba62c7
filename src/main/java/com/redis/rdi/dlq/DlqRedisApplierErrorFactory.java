package com.redis.rdi.dlq;

import com.redis.rdi.commands.RedisCommand;
import com.redis.rdi.models.ChangeEvent;
import com.redis.rdi.models.DlqMessage;
import com.redis.rdi.sinks.redisapplier.RedisApplierErrorFactory;

import java.time.Instant;

/**
 * A target write that Redis rejected, as a dead-letter message carrying the command's event. The
 * first argument is the name of the writer that failed.
 */
public class DlqRedisApplierErrorFactory<T> implements RedisApplierErrorFactory<T, DlqMessage> {

    private static final long serialVersionUID = 1L;

    @Override
    public DlqMessage create(String source, String reason, T record, Throwable error) {
        ChangeEvent event = record instanceof RedisCommand<?> command ? command.getEvent() : null;
        return DlqMessage.builder()
                .streamName(event != null ? event.getStreamName() : null)
                .reason(reason)
                .cause(DlqErrorHandler.causeOf(error))
                .source(source)
                .timestamp(Instant.now())
                .data(event != null ? event.getData() : null)
                .build();
    }
}
