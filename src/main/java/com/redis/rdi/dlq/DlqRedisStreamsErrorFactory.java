/*
 * Builds the dead-letter message for a stream entry that failed before it became a change event.
 * The entry's raw fields serve as the message data. Because there is no event to take the stream
 * name from, it arrives as its own argument.
 */
package com.redis.rdi.dlq;

import com.redis.rdi.models.DlqMessage;
import com.redis.rdi.sources.redisstreams.RedisStreamsErrorFactory;

import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;

import redis.clients.jedis.resps.StreamEntry;

/**
 * A stream entry that could not be read, as a dead-letter message keeping the entry's fields.
 */
public class DlqRedisStreamsErrorFactory implements RedisStreamsErrorFactory<DlqMessage> {

    private static final long serialVersionUID = 1L;

    @Override
    public DlqMessage create(String source, String reason, StreamEntry entry, String streamName, Throwable error) {
        // The copy keeps the order in which the entry's fields are iterated, so the dead-letter
        // data lists them the same way.
        Map<String, Object> data = new LinkedHashMap<>();
        // An entry without fields still gets an empty data map, not null.
        if (entry.getFields() != null) {
            data.putAll(entry.getFields());
        }
        return DlqMessage.builder()
                .streamName(streamName)
                .reason(reason)
                .cause(DlqErrorHandler.causeOf(error))
                .source(source)
                .timestamp(Instant.now())
                .data(data)
                .build();
    }
}
