/*
 * Turns a Redis stream entry whose "key" and "value" fields hold change-event JSON into a
 * ChangeEvent. deserialize reads both fields and, when convertFields is set, splits off an inline
 * schema envelope. It parses both fields with the shared Jackson mapper and checks op and source.
 * It then applies per-column converters built from the schema, drops LOB placeholder values and
 * assembles the event. Field pairs a stream field name with its payload type, and the payload
 * classes accept both enveloped ("payload") and bare JSON. The converter cache is static, so all
 * instances and threads share it.
 */
package com.redis.rdi.deserializers;

import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.fasterxml.jackson.module.blackbird.BlackbirdModule;
import com.redis.rdi.models.ChangeEvent;
import com.redis.rdi.models.OpCode;
import com.redis.rdi.models.SourceType;
import com.redis.rdi.sources.redisstreams.RedisStreamsDeserializer;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;

import org.apache.flink.api.java.tuple.Tuple2;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.StreamEntryID;
import redis.clients.jedis.resps.StreamEntry;

@Builder
@AllArgsConstructor
public class ChangeEventDeserializer implements RedisStreamsDeserializer<ChangeEvent>, Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger LOG = LoggerFactory.getLogger(ChangeEventDeserializer.class);

	/**
	 * Unknown properties are ignored so that extra envelope or event attributes do not fail
	 * parsing; being static, one mapper serves all instances.
	 */
	private static final ObjectMapper OBJECT_MAPPER = JsonMapper.builder().addModule(new BlackbirdModule())
			.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
			.serializationInclusion(JsonInclude.Include.NON_NULL).build();

	private static final Field<KeyPayload> KEY_FIELD = new Field<>("key", new TypeReference<KeyPayload>() {

	}, Set.of());

	/**
	 * Value converters come from the first sub-schema whose field name is "before" or "after", and
	 * the same converters are then applied to both images.
	 */
	private static final Field<ValuePayload> VALUE_FIELD = new Field<>("value", new TypeReference<ValuePayload>() {

	}, Set.of("before", "after"));

	/**
	 * When false the schema envelope is never split off, so no conversion runs; enveloped JSON
	 * still parses because the payload classes unwrap "payload".
	 */
	private final boolean convertFields;

	/**
	 * Empty disables placeholder stripping; otherwise any before/after entry equal to this string
	 * is removed.
	 */
	@Builder.Default
	private final String lobPlaceholder = "";

	@Override
	public ChangeEvent deserialize(StreamEntry streamEntry, String streamName) throws Exception {
		if (streamEntry == null) {
			throw new IllegalArgumentException("Stream entry cannot be null");
		}
		StreamEntryID id = streamEntry.getID();
		Map<String, String> fields = streamEntry.getFields();
		if (fields == null) {
			throw new DeserializerException(String.format("Stream entry %s has null fields", id));
		}
		String keySchemaJson = null;
		String valueSchemaJson = null;
		String keyJson;
		String valueJson;
		if (convertFields) {
			Tuple2<String, String> kt = KEY_FIELD.getJsonAndSchemaJson(id, fields);
			keyJson = kt.f0;
			keySchemaJson = kt.f1;
			Tuple2<String, String> vt = VALUE_FIELD.getJsonAndSchemaJson(id, fields);
			valueJson = vt.f0;
			valueSchemaJson = vt.f1;
		} else {
			keyJson = KEY_FIELD.getJson(id, fields);
			valueJson = VALUE_FIELD.getJson(id, fields);
		}
		// getKey and getValue unwrap an enveloped "payload" object when one is present, otherwise
		// they use the top-level object.
		Map<String, Object> key = KEY_FIELD.readValue(id, keyJson).getKey();
		ValuePayload value = VALUE_FIELD.readValue(id, valueJson).getValue();
		if (value.op == null) {
			throw new DeserializerException(String.format("Stream entry %s value has null op", id));
		}
		SourcePayload source = value.source;
		if (source == null) {
			throw new DeserializerException(String.format("Stream entry %s value has null source", id));
		}
		// Schemas are non-null only with convertFields on and an envelope found, so only then must
		// the source be complete enough to form a cache key.
		if (keySchemaJson != null || valueSchemaJson != null) {
			// Convert the fields
			String sourceKey = getSourceKey(id, source);
			if (keySchemaJson != null) {
				KEY_FIELD.convertFields(id, sourceKey, keySchemaJson, key);
			}
			if (valueSchemaJson != null) {
				if (value.before != null) {
					VALUE_FIELD.convertFields(id, sourceKey, valueSchemaJson, value.before);
				}
				if (value.after != null) {
					VALUE_FIELD.convertFields(id, sourceKey, valueSchemaJson, value.after);
				}
			}
		}
		// Runs after conversion, so the placeholder is compared against converted values.
		if (!lobPlaceholder.isEmpty()) {
			if (value.before != null) {
				value.before.entrySet().removeIf(e -> lobPlaceholder.equals(e.getValue()));
			}
			if (value.after != null) {
				value.after.entrySet().removeIf(e -> lobPlaceholder.equals(e.getValue()));
			}
		}
		return ChangeEvent.builder().opCode(value.op).key(key).before(getBefore(value)).after(getAfter(value))
				.serverName(source.name).db(source.db).schema(source.getSchema()).table(source.getTable())
				.sourceType(getSourceType(source)).removedFields(getRemovedFields(value)).streamName(streamName).build();
	}

	/**
	 * Returns null for an unrecognised connector; the warning is logged only when a connector name
	 * was actually given.
	 */
	private static SourceType getSourceType(SourcePayload source) {
		SourceType sourceType = SourceType.fromConnector(source.connector);
		if (sourceType == null && source.connector != null) {
			LOG.warn("Unknown source connector '{}'", source.connector);
		}
		return sourceType;
	}

	/**
	 * Example: name "srv", no schema, db "inventory", table "orders" gives "srv.inventory.orders";
	 * rs and collection, when set, take precedence over schema and table.
	 */
	private String getSourceKey(StreamEntryID id, SourcePayload source) throws DeserializerException {
		String schema = source.getSchema();
		String table = source.getTable();
		String schemaOrDb = schema != null ? schema : source.db;
		if (source.name != null && schemaOrDb != null && table != null) {
			return String.join(".", source.name, schemaOrDb, table);
		}
		throw new DeserializerException(String.format("Stream entry %s has incomplete source information", id));
	}

	/**
	 * A delete without a before image gets an empty map; every other case keeps before as parsed,
	 * possibly null.
	 */
	private static Map<String, Object> getBefore(ValuePayload value) {
		return value.before == null && value.op == OpCode.DELETE ? new LinkedHashMap<>() : value.before;
	}

	/**
	 * Any non-delete without an after image gets an empty map, while a delete keeps its after as
	 * parsed, which may be null.
	 */
	private static Map<String, Object> getAfter(ValuePayload value) {
		return value.after == null && value.op != OpCode.DELETE ? new LinkedHashMap<>() : value.after;
	}

	private static List<String> getRemovedFields(ValuePayload value) {
		return value.updateDescription != null ? value.updateDescription.removedFields : null;
	}

	/**
	 * Binds a stream field name to its payload type and, through the static cache, to the
	 * converters derived from that field's schema.
	 */
	@AllArgsConstructor
	private static class Field<T> {

		private static final TypeReference<SchemaPayload> SCHEMA_TYPE = new TypeReference<SchemaPayload>() {
		};

		/**
		 * Keyed by source key plus ":" plus field name, for example "srv.inventory.orders:value";
		 * an entry is rebuilt whenever the incoming schema text differs from the cached text.
		 */
		private static final Map<String, Schema> SCHEMA_CACHE = new ConcurrentHashMap<>();

		private final String name;
		private final TypeReference<T> type;
		// names of schema fields that have sub-schemas
		private final Set<String> schemaFieldNames;

		public String getJson(StreamEntryID id, Map<String, String> fields) throws DeserializerException {
			String json = fields.get(name);
			if (json == null || json.isEmpty()) {
				throw new DeserializerException(String.format("Stream entry %s field '%s' is missing or empty", id, name));
			}
			return json;
		}

		public Tuple2<String, String> getJsonAndSchemaJson(StreamEntryID id, Map<String, String> fields)
				throws DeserializerException {
			String json = getJson(id, fields);
			String schemaJson = null;
			// The prefix {"schema": is 10 characters and ,"payload": is 11. For
			// {"schema":{"type":"struct"},"payload":{"id":1}} this yields schema {"type":"struct"}
			// and payload {"id":1}. Without the payload marker, the whole text stays the payload
			// and the schema stays null.
			if (json.startsWith("{\"schema\":") && json.endsWith("}")) {
				int payloadIndex = json.indexOf(",\"payload\":", 10);
				if (payloadIndex != -1) {
					schemaJson = json.substring(10, payloadIndex);
					json = json.substring(payloadIndex + 11, json.length() - 1);
				}
			}
			return new Tuple2<>(json, schemaJson);
		}

		/**
		 * Jackson parse errors are rethrown as DeserializerException naming the entry and field.
		 */
		public T readValue(StreamEntryID id, String json) throws DeserializerException {
			try {
				return OBJECT_MAPPER.readValue(json, type);
			} catch (JacksonException e) {
				throw new DeserializerException(String.format("Failed to parse stream entry %s field '%s'", id, name), e);
			}
		}

		public void convertFields(StreamEntryID id, String sourceKey, String schemaJson, Map<String, Object> data)
				throws DeserializerException {
			Map<String, Converter> converters = getConverters(id, sourceKey, schemaJson);
			applyConverters(id, data, converters);
		}

		public Map<String, Converter> getConverters(StreamEntryID id, String sourceKey, String schemaJson)
				throws DeserializerException {
			try {
				String schemaKey = sourceKey + ":" + name;
				Schema schema = SCHEMA_CACHE.get(schemaKey);
				// Cache hits compare the full schema JSON string, so any change to the schema text
				// triggers a rebuild.
				if (schema == null || !schemaJson.equals(schema.json)) {
					LOG.info("Updating schema for key {} with stream entry {}", schemaKey, id);
					SchemaPayload schemaPayload = OBJECT_MAPPER.readValue(schemaJson, SCHEMA_TYPE);
					Map<String, Converter> converters = getConverters(schemaPayload, schemaFieldNames);
					schema = new Schema(schemaJson, converters);
					SCHEMA_CACHE.put(schemaKey, schema);
				}
				return schema.converters;
			} catch (Exception e) {
				throw new DeserializerException(String.format("Failed to parse stream entry %s field '%s' schema", id, name),
						e);
			}
		}

		/**
		 * With fieldNames given, descends into the first matching sub-schema and builds from its
		 * fields with an empty set; if none match the result is empty. Fields lacking a name or
		 * type, or whose type yields no converter, are skipped.
		 */
		private Map<String, Converter> getConverters(SchemaPayload schema, Set<String> fieldNames) {
			if (schema == null || schema.fields == null) {
				return Map.of();
			}
			if (!fieldNames.isEmpty()) {
				return schema.fields.stream().filter(f -> f.field != null && fieldNames.contains(f.field)).findFirst()
						.map(fieldSchema -> getConverters(fieldSchema, Set.of())).orElse(Map.of());
			}
			Map<String, Converter> converters = new HashMap<>();
			for (SchemaPayload field : schema.fields) {
				if (field.field != null && field.getType() != null) {
					// The type is the schema's logical name when present, otherwise its primitive
					// type.
					Optional<Converter> converter = Converters.createConverter(field.getType(), field.parameters);
					if (converter.isPresent()) {
						converters.put(field.field, converter.get());
					}
				}
			}
			return converters;
		}

		/**
		 * Mutates data in place; absent or null values are left untouched, and the REMOVAL
		 * sentinel, compared by identity, deletes the key instead of storing it.
		 */
		private void applyConverters(StreamEntryID id, Map<String, Object> data, Map<String, Converter> converters)
				throws DeserializerException {
			try {
				if (converters.isEmpty()) {
					return;
				}
				for (Map.Entry<String, Converter> entry : converters.entrySet()) {
					String key = entry.getKey();
					Object value = data.get(key);
					if (value != null) {
						Converter converter = entry.getValue();
						Object newValue = converter.convert(value);
						if (newValue == Converters.REMOVAL) {
							data.remove(key);
						} else {
							data.put(key, newValue);
						}
					}
				}
			} catch (Exception e) {
				throw new DeserializerException(String.format("Failed to convert stream entry %s fields", id), e);
			}
		}

		@AllArgsConstructor
		private static class Schema {
			public String json;
			public Map<String, Converter> converters;
		}
	}

	@NoArgsConstructor
	public static class KeyPayload {

		/**
		 * The any-setter collects every top-level property except the declared "payload" into
		 * data, so a bare key object becomes the key map directly.
		 */
		public Map<String, Object> data = new LinkedHashMap<>();
		public Map<String, Object> payload;

		@JsonAnySetter
		public void setProperty(String key, Object value) {
			data.put(key, value);
		}

		public Map<String, Object> getKey() {
			return payload != null ? payload : data;
		}

	}

	@NoArgsConstructor
	public static class ValuePayload {

		public OpCode op;
		/**
		 * The before and after images may arrive either as a JSON object or as a string holding
		 * JSON object text.
		 */
		@JsonDeserialize(using = JsonStringOrMapDeserializer.class)
		public Map<String, Object> before;
		@JsonDeserialize(using = JsonStringOrMapDeserializer.class)
		public Map<String, Object> after;
		public SourcePayload source;
		public UpdateDescription updateDescription;
		/**
		 * An enveloped value nests the real event here, and getValue returns that inner object in
		 * place of this one.
		 */
		public ValuePayload payload;

		public ValuePayload getValue() {
			return payload != null ? payload : this;
		}

	}

	@NoArgsConstructor
	public static class UpdateDescription {

		public List<String> removedFields;
	}

	@NoArgsConstructor
	public static class SourcePayload {

		public String connector;
		public String name;
		public String db;
		public String schema;
		public String table;
		public String rs;
		public String collection;

		/**
		 * Replica set name, when present, stands in for the schema, and collection for the table.
		 */
		public String getSchema() {
			return rs != null ? rs : schema;
		}

		public String getTable() {
			return collection != null ? collection : table;
		}

	}

	@NoArgsConstructor
	public static class SchemaPayload {

		public String type;
		public List<SchemaPayload> fields;
		public String name;
		public Map<String, String> parameters;
		public String field;

		/**
		 * Prefers the logical type name over the primitive type when choosing a converter.
		 */
		public String getType() {
			return name != null ? name : type;
		}

	}

	public static class JsonStringOrMapDeserializer extends StdDeserializer<Map<String, Object>> {

		private static final TypeReference<Map<String, Object>> MAP_TYPE = new TypeReference<Map<String, Object>>() {
		};

		public JsonStringOrMapDeserializer() {
			super(Map.class);
		}

		@Override
		public Map<String, Object> deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
			// A string token is parsed as a second JSON document; any other token is read directly
			// as a map.
			return p.currentToken() == JsonToken.VALUE_STRING ? OBJECT_MAPPER.readValue(p.getText(), MAP_TYPE)
					: p.readValueAs(MAP_TYPE);
		}
	}
}
