/*
 * Checks that ChangeEvent and DlqMessage survive the serializers Flink derives from their type
 * information, both when asked for by concrete class and by the AbstractRecord base type. The
 * roundTrip helper drives each serializer through an object copy, a stream copy and
 * deserialization. A second test checks that copies share no nested mutable state with the
 * original.
 */
package com.redis.rdi.models;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import java.math.BigDecimal;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.flink.api.common.ExecutionConfig;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.common.typeutils.TypeSerializer;
import org.apache.flink.core.memory.DataInputDeserializer;
import org.apache.flink.core.memory.DataOutputSerializer;
import org.junit.jupiter.api.Test;

/**
 * Records through the Flink serializers their type information gives, as the source stream
 * carries them.
 */
class AbstractRecordSerializerTest {

    /**
     * Mutable LinkedHashMap and ArrayList containers, with a nested list and BigDecimal and
     * Boolean values, cover the value types a copy must reproduce.
     */
    private static final ChangeEvent EVENT = ChangeEvent.builder()
            .streamName("data:orders").opCode(OpCode.UPDATE).serverName("srv").db("shop").table("orders")
            .key(new LinkedHashMap<>(Map.of("id", 7)))
            .before(new LinkedHashMap<>(Map.of("id", 7, "lines", new ArrayList<>(List.of(Map.of("qty", 1L))))))
            .after(new LinkedHashMap<>(Map.of("id", 7, "total", new BigDecimal("9.50"), "paid", true)))
            .sourceType(SourceType.POSTGRESQL).removedFields(List.of("note"))
            .build();

    private static final DlqMessage MESSAGE = DlqMessage.builder()
            .streamName("data:orders").reason("Failed").cause("boom").source("orders:Filter:0")
            .timestamp(Instant.ofEpochMilli(1234)).data(new LinkedHashMap<>(Map.of("key", "{\"id\":7}")))
            .build();

    @SuppressWarnings("unchecked")
    private static <T> T roundTrip(Class<? super T> type, T record) throws Exception {
        // The cast is unchecked because the type may be a supertype of the record, as when
        // AbstractRecord.class is passed.
        TypeSerializer<T> serializer = (TypeSerializer<T>) TypeInformation.of(type)
                .createSerializer(new ExecutionConfig().getSerializerConfig());
        DataOutputSerializer out = new DataOutputSerializer(256);
        serializer.serialize(record, out);
        DataOutputSerializer copied = new DataOutputSerializer(256);
        // The bytes are copied stream to stream and that copy is what gets deserialized, so the
        // binary copy and deserialize are both tested in one pass.
        serializer.copy(new DataInputDeserializer(out.getCopyOfBuffer()), copied);
        // The object copy must be an equal but distinct instance.
        T copy = serializer.copy(record);
        assertEquals(record, copy);
        assertNotSame(record, copy);
        return serializer.deserialize(new DataInputDeserializer(copied.getCopyOfBuffer()));
    }

    @Test
    void recordsSurviveTheirSerializers() throws Exception {
        assertEquals(EVENT, roundTrip(ChangeEvent.class, EVENT));
        assertEquals(MESSAGE, roundTrip(DlqMessage.class, MESSAGE));
        // Serializing through the base type must keep the concrete subtype and all of its fields.
        assertEquals(EVENT, roundTrip(AbstractRecord.class, EVENT));
        assertEquals(MESSAGE, roundTrip(AbstractRecord.class, MESSAGE));
    }

    @Test
    @SuppressWarnings("unchecked")
    void copiesAreDeep() {
        ChangeEvent copy = (ChangeEvent) TypeInformation.of(AbstractRecord.class)
                .createSerializer(new ExecutionConfig().getSerializerConfig()).copy(EVENT);
        // Changing the copy's nested map and list must leave EVENT untouched; a shallow copy would
        // also clear the original's "lines".
        copy.getAfter().put("total", BigDecimal.ONE);
        ((List<Object>) copy.getBefore().get("lines")).clear();
        assertEquals(new BigDecimal("9.50"), EVENT.getAfter().get("total"));
        assertEquals(1, ((List<?>) EVENT.getBefore().get("lines")).size());
    }
}
