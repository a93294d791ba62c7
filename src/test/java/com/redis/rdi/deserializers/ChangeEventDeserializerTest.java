/*
 * Feeds Redis stream entries with key and value JSON fields to ChangeEventDeserializer and checks
 * the resulting ChangeEvent. The cases are plain Debezium envelopes, schema/payload envelopes with
 * and without field conversion, removal of LOB placeholders, and the error messages for unusable
 * entries. Every entry has ID 1-0 and the stream name data:orders, and these appear in the events
 * and in the error messages.
 */
package com.redis.rdi.deserializers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.redis.rdi.models.ChangeEvent;
import com.redis.rdi.models.OpCode;
import com.redis.rdi.models.SourceType;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import redis.clients.jedis.StreamEntryID;
import redis.clients.jedis.resps.StreamEntry;

class ChangeEventDeserializerTest {

    /**
     * Shared source block; its connector, name, db and table become the event's source type,
     * server name, db and table.
     */
    private static final String SOURCE =
            "\"source\":{\"connector\":\"mysql\",\"name\":\"srv\",\"db\":\"shop\",\"table\":\"orders\"}";

    private static ChangeEvent read(ChangeEventDeserializer deserializer, Map<String, String> fields) throws Exception {
        // ID 1-0 is the value that the error messages below quote as "Stream entry 1-0".
        return deserializer.deserialize(new StreamEntry(new StreamEntryID(1, 0), fields), "data:orders");
    }

    @Test
    void readsABareDebeziumEntry() throws Exception {
        // Worked case: op u maps to UPDATE, before and after are read as maps, removedFields comes
        // from updateDescription, and with no schema in the source block getSchema is null.
        ChangeEvent event = read(ChangeEventDeserializer.builder().build(), Map.of("key", "{\"id\":7}", "value",
                "{\"before\":{\"id\":7,\"qty\":1},\"after\":{\"id\":7,\"qty\":2}," + SOURCE
                        + ",\"op\":\"u\",\"ts_ms\":1,\"updateDescription\":{\"removedFields\":[\"note\"]}}"));

        assertEquals(OpCode.UPDATE, event.getOpCode());
        assertEquals(Map.of("id", 7), event.getKey());
        assertEquals(Map.of("id", 7, "qty", 1), event.getBefore());
        assertEquals(Map.of("id", 7, "qty", 2), event.getAfter());
        assertEquals(List.of("srv", "shop", "orders"), List.of(event.getServerName(), event.getDb(), event.getTable()));
        assertNull(event.getSchema());
        assertEquals(SourceType.MYSQL, event.getSourceType());
        assertEquals(List.of("note"), event.getRemovedFields());
        assertEquals("data:orders", event.getStreamName());
    }

    @Test
    void convertsFieldsOfSchemaPayloadEnvelopes() throws Exception {
        // Row schema template, filled in for both before and after: price is a Kafka Connect
        // Decimal with scale 2, and rate is a Debezium VariableScaleDecimal whose value carries
        // its own scale.
        String rowSchema = "{\"type\":\"struct\",\"fields\":[{\"type\":\"int32\",\"field\":\"id\"},"
                + "{\"type\":\"bytes\",\"name\":\"org.apache.kafka.connect.data.Decimal\",\"parameters\":{\"scale\":\"2\"},"
                + "\"field\":\"price\"},{\"type\":\"struct\",\"name\":\"io.debezium.data.VariableScaleDecimal\","
                + "\"field\":\"rate\"}],\"field\":\"%s\"}";
        String value = "{\"schema\":{\"type\":\"struct\",\"fields\":[" + rowSchema.formatted("before") + ","
                + rowSchema.formatted("after") + "]},\"payload\":{\"before\":null,"
                + "\"after\":{\"id\":7,\"price\":\"AOI=\",\"rate\":{\"scale\":1,\"value\":\"Dw==\"}}," + SOURCE
                + ",\"op\":\"c\"}}";
        Map<String, String> fields = Map.of("key", "{\"schema\":{\"type\":\"struct\"},\"payload\":{\"id\":7}}",
                "value", value);

        // With convertFields on, the encoded decimals become BigDecimals, using the schema's scale
        // for price and the embedded scale for rate; the key is unwrapped from its payload.
        ChangeEvent converted = read(ChangeEventDeserializer.builder().convertFields(true).build(), fields);
        assertEquals(Map.of("id", 7), converted.getKey());
        assertEquals(Map.of("id", 7, "price", new BigDecimal("2.26"), "rate", new BigDecimal("1.5")),
                converted.getAfter());

        // Without conversion the key is still taken from the payload, but price stays the encoded
        // string.
        ChangeEvent unconverted = read(ChangeEventDeserializer.builder().build(), fields);
        assertEquals(Map.of("id", 7), unconverted.getKey());
        assertEquals("AOI=", unconverted.getAfter().get("price"));
    }

    @Test
    void dropsLobPlaceholders() throws Exception {
        // The field whose value equals the placeholder is removed from the row, which leaves only
        // id.
        ChangeEvent event = read(ChangeEventDeserializer.builder().lobPlaceholder("__lob__").build(),
                Map.of("key", "{\"id\":7}", "value",
                        "{\"before\":null,\"after\":{\"id\":7,\"doc\":\"__lob__\"}," + SOURCE + ",\"op\":\"r\"}"));
        assertEquals(Map.of("id", 7), event.getAfter());
    }

    @Test
    void rejectsEntriesWithoutKeyOrOperation() {
        ChangeEventDeserializer deserializer = ChangeEventDeserializer.builder().build();
        // An entry with no key field is rejected, and the message names that missing field.
        assertEquals("Stream entry 1-0 field 'key' is missing or empty", assertThrows(DeserializerException.class,
                () -> read(deserializer, Map.of("value", "{}"))).getMessage());
        // op t maps to no operation, so the entry is rejected as having a null op.
        assertEquals("Stream entry 1-0 value has null op", assertThrows(DeserializerException.class,
                () -> read(deserializer, Map.of("key", "{}", "value", "{\"op\":\"t\"," + SOURCE + "}"))).getMessage());
    }
}
