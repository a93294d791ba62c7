package com.redis.rdi.serializers;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.redis.rdi.models.DlqMessage;
import com.redis.rdi.sinks.redisstreams.RedisSerializer;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Flattens a {@link DlqMessage} into a flat string-field Redis Stream entry.
 * Data fields are spread at the top level by key; reserved field names are used
 * for metadata so they never collide with user data.
 */
public class DlqMessageSerializer implements RedisSerializer<DlqMessage>, Serializable {

    private static final long serialVersionUID = 1L;
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Metadata keys are written before the data, and data entries with these keys are skipped so
     * metadata is never overwritten.
     */
    private static final Set<String> RESERVED_FIELDS = Set.of("reason_rejected", "cause", "source", "timestamp");

    @Override
    public Map<String, String> serialize(DlqMessage message) {
        // Reason and source are required, while cause and data may be null.
        if (message == null || message.getReason() == null || message.getSource() == null) {
            throw new IllegalArgumentException("DLQ message or its reason or source cannot be null");
        }

        // LinkedHashMap keeps the metadata first, followed by data in the data map's iteration
        // order.
        Map<String, String> fields = new LinkedHashMap<>();

        fields.put("reason_rejected", message.getReason());
        putOptionalField(fields, "cause", message.getCause());
        fields.put("source", message.getSource());
        fields.put("timestamp", String.valueOf(message.getTimestamp()));

        // Data fields go in at the top level, flat alongside the metadata above.
        // Values belonging to reserved fields are dropped to prevent collisions.
        Map<String, Object> data = message.getData();
        if (data != null) {
            data.forEach((key, value) -> {
                if (!RESERVED_FIELDS.contains(key)) {
                    fields.put(key, serializeValue(value));
                }
            });
        }

        return fields;
    }

    private static void putOptionalField(Map<String, String> fields, String key, Object value) {
        if (value != null) {
            fields.put(key, serializeValue(value));
        }
    }

    private static String serializeValue(Object value) {
        return switch (value) {
            // A null data value becomes the literal string "null", while a null cause is left out
            // entirely.
            case null -> "null";
            case String s -> s;
            case Number n -> String.valueOf(n);
            case Boolean b -> String.valueOf(b);
            case Enum<?> e -> String.valueOf(e);
            // Other objects are written as JSON; if Jackson fails, String.valueOf output is used
            // instead.
            default -> {
                try {
                    yield OBJECT_MAPPER.writeValueAsString(value);
                } catch (JsonProcessingException e) {
                    yield String.valueOf(value);
                }
            }
        };
    }

}
