/*
 * Holds one change event as a mutable envelope of opcode, key, before and after images and source
 * metadata, and converts it to and from a flat string-keyed map. toMap writes that map with the
 * fixed keys first, adds source_type and removed_fields only when they are set, and then spreads
 * extraFields at the top level. fromMap reads the same keys back and sends every unrecognised key
 * into extraFields. getValue and setValue choose between the whole envelope and a single image
 * according to the opcode.
 */
package com.redis.rdi.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.redis.rdi.models.typeinfos.ChangeEventTypeInfoFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

import org.apache.flink.api.common.typeinfo.TypeInfo;

@SuperBuilder
@Setter
@Getter
@TypeInfo(ChangeEventTypeInfoFactory.class)
@ToString
@EqualsAndHashCode(callSuper = true)
@NoArgsConstructor
@AllArgsConstructor
public class ChangeEvent extends AbstractRecord {

    @JsonProperty("opcode")
    private OpCode opCode;

    private Map<String, Object> key;
    private Map<String, Object> before;
    private Map<String, Object> after;

    @JsonProperty("server_name")
    private String serverName;

    private String db;
    private String schema;
    private String table;

    /**
     * The builder default is null, and toMap leaves source_type out while this stays null.
     */
    @Builder.Default
    @Nullable
    private SourceType sourceType = null;

    /**
     * Stays null unless set, and toMap writes removed_fields only when it is non-null.
     */
    @Builder.Default
    @Nullable
    private List<String> removedFields = null;

    /**
     * Holds envelope keys that fromMap did not recognise, and toMap writes them back at the top
     * level.
     */
    @Builder.Default
    @Nullable
    private Map<String, Object> extraFields = null;

    @Override
    public Map<String, Object> getData() {
        return toMap();
    }

    /**
     * The all-args constructor covers only this class's fields, so it gets nulls for the three
     * optional fields and streamName is assigned afterwards.
     */
    public ChangeEvent(OpCode op, Map<String, Object> key, Map<String, Object> before, Map<String, Object> after,
                       String serverName, String db, String schema, String table, String streamName) {
        this(op, key, before, after, serverName, db, schema, table, null, null, null);
        this.streamName = streamName;
    }

    /**
     * An event with no source type counts as not schemaless.
     */
    public boolean isSchemaless() {
        return sourceType != null && sourceType.isSchemaless();
    }

    /**
     * Key, before, after, extraFields and removedFields are copied at the top level only, so
     * nested maps or lists inside them stay shared with the original.
     */
    public ChangeEvent copy() {
        return ChangeEvent.builder()
                .opCode(this.opCode)
                .key(this.key != null ? new LinkedHashMap<>(this.key) : null)
                .before(this.before != null ? new LinkedHashMap<>(this.before) : null)
                .after(this.after != null ? new LinkedHashMap<>(this.after) : null)
                .serverName(this.serverName)
                .db(this.db)
                .schema(this.schema)
                .table(this.table)
                .sourceType(this.sourceType)
                .streamName(this.streamName)
                .removedFields(removedFields != null ? new ArrayList<>(removedFields) : null)
                .extraFields(extraFields != null ? new LinkedHashMap<>(extraFields) : null)
                .build();
    }

    public Map<String, Object> getValue(boolean fullFormat) {
        return getValue(fullFormat, false);
    }


    /**
     * For example, a DELETE returns before, an UPDATE returns before only when useBefore is true,
     * and an INSERT with useBefore true throws because it has no pre-image.
     */
    public Map<String, Object> getValue(boolean fullFormat, boolean useBefore) {
        // In full format, return the complete envelope
        if (fullFormat) {
            return this.toMap();
        }

        if (useBefore && this.opCode != OpCode.UPDATE && this.opCode != OpCode.DELETE) {
            throw new IllegalArgumentException("useBefore=true is not valid for opCode " + this.opCode + " (no pre-image)");
        }
        // Otherwise return the value (before for delete or requested update pre-image, after otherwise)
        return (this.opCode == OpCode.DELETE || (this.opCode == OpCode.UPDATE && useBefore)) ? this.before : this.after;
    }

    /**
     * There is no useBefore here, so for an UPDATE the non-full form always writes after. The full
     * form merges through fromMap, so fields whose keys are missing from value keep their old
     * contents.
     */
    public void setValue(Map<String, Object> value, boolean fullFormat) {
        // In full format, replace the complete envelope
        if (fullFormat) {
            this.fromMap(value);
        } else {
            // Otherwise set before for delete, after otherwise
            if (this.opCode == OpCode.DELETE) {
                this.before = value;
            } else {
                this.after = value;
            }
        }
    }

    public Map<String, Object> toMap() {
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("opcode", this.opCode);
        result.put("key", this.key);
        result.put("before", this.before);
        result.put("after", this.after);
        result.put("server_name", this.serverName);
        result.put("db", this.db);
        result.put("schema", this.schema);
        result.put("table", this.table);

        if (this.sourceType != null) {
            result.put("source_type", this.sourceType);
        }

        if (this.removedFields != null) {
            result.put("removed_fields", this.removedFields);
        }

        // Preserve all extra fields at the top level
        if (this.extraFields != null) {
            // putAll runs last, so an extra entry named like one of the fixed keys would replace
            // that key's value.
            result.putAll(this.extraFields);
        }
        return result;
    }

    /**
     * Merges rather than replaces: fields whose keys are absent keep their values, but extraFields
     * is reset first, so earlier extras are dropped. A value of the wrong type keeps the current
     * field, so before mapped to null leaves before unchanged.
     */
    public void fromMap(Map<String, Object> map) {
        this.extraFields = null;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            switch (entry.getKey()) {
                case "opcode":
                    this.opCode = asOpCode(value, this.opCode);
                    break;
                case "key":
                    this.key = asMap(value, this.key);
                    break;
                case "before":
                    this.before = asMap(value, this.before);
                    break;
                case "after":
                    this.after = asMap(value, this.after);
                    break;
                case "server_name":
                    this.serverName = asString(value, this.serverName);
                    break;
                case "db":
                    this.db = asString(value, this.db);
                    break;
                case "schema":
                    this.schema = asString(value, this.schema);
                    break;
                case "table":
                    this.table = asString(value, this.table);
                    break;
                case "source_type":
                    // A connector string that SourceType does not recognise, for example
                    // "unknown", gives null, which clears sourceType.
                    this.sourceType = asSourceType(value, this.sourceType);
                    break;
                case "removed_fields":
                    this.removedFields = asList(value, removedFields);
                    break;
                default:
                    if (this.extraFields == null) {
                        this.extraFields = new LinkedHashMap<>();
                    }
                    this.extraFields.put(entry.getKey(), value);
                    break;
            }
        }
    }

    /**
     * The cast is unchecked, so a map whose keys are not strings is accepted as it is.
     */
    private Map<String, Object> asMap(Object obj, Map<String, Object> defaultValue) {
        if (obj instanceof Map) {
            return (Map<String, Object>) obj;
        }
        return defaultValue;
    }

    private OpCode asOpCode(Object obj, OpCode defaultValue) {
        if (obj instanceof OpCode) {
            return (OpCode) obj;
        } else if (obj instanceof String) {
            return OpCode.fromString((String) obj);
        }
        return defaultValue;
    }

    private String asString(Object obj, String defaultValue) {
        if (obj instanceof String) {
            return (String) obj;
        }
        return defaultValue;
    }

    private SourceType asSourceType(Object obj, SourceType defaultValue) {
        if (obj instanceof SourceType) {
            return (SourceType) obj;
        } else if (obj instanceof String) {
            return SourceType.fromConnector((String) obj);
        }
        return defaultValue;
    }

    /**
     * The element types are not checked, so a list of non-strings passes through unchanged.
     */
    private List<String> asList(Object obj, List<String> defaultValue) {
        if (obj instanceof List) {
            return (List<String>) obj;
        }
        return defaultValue;
    }
}
