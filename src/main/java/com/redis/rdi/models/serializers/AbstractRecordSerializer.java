/*
 * Turns ChangeEvent and DlqMessage records into bytes and back for Flink, and copies them in
 * memory. serialize writes a one-byte tag and then each field in a fixed order. deserialize reads
 * the tag and then the fields in that same order. The byte-level copy moves the bytes across
 * without building any objects. All three must keep the same field order, or records read back
 * misaligned. Snapshot records the class the serializer was made for, so a restored job rebuilds
 * it for the same class.
 */
package com.redis.rdi.models.serializers;

import com.redis.rdi.models.AbstractRecord;
import com.redis.rdi.models.ChangeEvent;
import com.redis.rdi.models.DlqMessage;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.flink.api.common.typeutils.TypeSerializer;
import org.apache.flink.api.common.typeutils.TypeSerializerSchemaCompatibility;
import org.apache.flink.api.common.typeutils.TypeSerializerSnapshot;
import org.apache.flink.core.memory.DataInputView;
import org.apache.flink.core.memory.DataOutputView;
import org.apache.flink.util.InstantiationUtil;

/**
 * Flink serializer of {@link ChangeEvent} and {@link DlqMessage} records. Each record starts with
 * a tag naming its class, so one serializer carries both through a stream of
 * {@link AbstractRecord}s. Fields go through {@link TypeSerializerUtils}.
 */
public class AbstractRecordSerializer<T extends AbstractRecord> extends TypeSerializer<T> {

    private static final long serialVersionUID = 1L;
    /**
     * The leading tag byte: 0 marks a ChangeEvent and 1 a DlqMessage. Changing either value leaves
     * bytes written with the old values read as the wrong layout.
     */
    private static final byte CHANGE_EVENT = 0;
    private static final byte DLQ_MESSAGE = 1;

    /**
     * The record class the serializer was made for. It decides what createInstance builds, and it
     * is the only thing that equals, hashCode and the snapshot look at.
     */
    private final Class<T> type;

    /**
     * With ChangeEvent or DlqMessage, createInstance builds a matching record. serialize and copy
     * dispatch on each record's runtime class, not on this one.
     */
    public AbstractRecordSerializer(Class<T> type) {
        this.type = type;
    }

    @Override
    public boolean isImmutableType() {
        // Reported as mutable because records carry maps and DlqMessage has setters, so Flink
        // copies a record where it would otherwise hand the same instance on.
        return false;
    }

    @Override
    public TypeSerializer<T> duplicate() {
        // The only state is a final class reference, so the same instance is returned instead of a
        // new one.
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T createInstance() {
        // Any class other than DlqMessage, including AbstractRecord itself, gets an empty
        // ChangeEvent.
        return (T) (type == DlqMessage.class ? new DlqMessage() : new ChangeEvent());
    }

    @Override
    @SuppressWarnings("unchecked")
    public T copy(T from) {
        // Maps go through TypeSerializerUtils.copyMap, and removedFields goes into a new
        // ArrayList. Strings, the op code, the source type and the timestamp are passed along by
        // reference.
        return (T) switch (from) {
            case null -> null;
            case ChangeEvent e -> ChangeEvent.builder()
                    .streamName(e.getStreamName())
                    .opCode(e.getOpCode())
                    .key(TypeSerializerUtils.copyMap(e.getKey()))
                    .before(TypeSerializerUtils.copyMap(e.getBefore()))
                    .after(TypeSerializerUtils.copyMap(e.getAfter()))
                    .serverName(e.getServerName())
                    .db(e.getDb())
                    .schema(e.getSchema())
                    .table(e.getTable())
                    .sourceType(e.getSourceType())
                    .removedFields(e.getRemovedFields() != null ? new ArrayList<>(e.getRemovedFields()) : null)
                    .extraFields(TypeSerializerUtils.copyMap(e.getExtraFields()))
                    .build();
            // A DlqMessage copy only rebuilds its data map; the Instant timestamp is immutable and
            // is kept as it is.
            case DlqMessage m -> DlqMessage.builder()
                    .streamName(m.getStreamName())
                    .reason(m.getReason())
                    .cause(m.getCause())
                    .source(m.getSource())
                    .timestamp(m.getTimestamp())
                    .data(TypeSerializerUtils.copyMap(m.getData()))
                    .build();
            // Any other AbstractRecord subclass is rejected here. Adding one needs a case in this
            // method, in serialize, in deserialize and in the byte copy, plus a tag of its own.
            default -> throw new IllegalArgumentException("Unsupported record " + from.getClass());
        };
    }

    @Override
    public T copy(T from, T reuse) {
        // reuse is ignored; each call builds a new record.
        return copy(from);
    }

    @Override
    public int getLength() {
        // Returning -1 tells Flink the serialized length varies from record to record.
        return -1;
    }

    @Override
    public void serialize(T record, DataOutputView target) throws IOException {
        // A null record throws NullPointerException from this switch, because there is no null
        // case; other subclasses get the IOException below.
        switch (record) {
            case ChangeEvent e -> {
                // From here, the order of writes is the layout that deserialize and the byte copy
                // read back. Moving one line needs the same move in both of them.
                target.writeByte(CHANGE_EVENT);
                TypeSerializerUtils.serializeString(e.getStreamName(), target);
                TypeSerializerUtils.serializeString(e.getServerName(), target);
                TypeSerializerUtils.serializeString(e.getDb(), target);
                TypeSerializerUtils.serializeString(e.getSchema(), target);
                TypeSerializerUtils.serializeString(e.getTable(), target);
                TypeSerializerUtils.serializeOpCode(e.getOpCode(), target);
                TypeSerializerUtils.serializeMap(e.getKey(), target);
                TypeSerializerUtils.serializeMap(e.getBefore(), target);
                TypeSerializerUtils.serializeMap(e.getAfter(), target);
                TypeSerializerUtils.serializeMap(e.getExtraFields(), target);
                TypeSerializerUtils.serializeSourceType(e.getSourceType(), target);
                TypeSerializerUtils.serializeStringList(e.getRemovedFields(), target);
            }
            case DlqMessage m -> {
                // A DlqMessage writes four strings, then the Instant, then the data map.
                target.writeByte(DLQ_MESSAGE);
                TypeSerializerUtils.serializeString(m.getStreamName(), target);
                TypeSerializerUtils.serializeString(m.getReason(), target);
                TypeSerializerUtils.serializeString(m.getCause(), target);
                TypeSerializerUtils.serializeString(m.getSource(), target);
                TypeSerializerUtils.serializeInstant(m.getTimestamp(), target);
                TypeSerializerUtils.serializeMap(m.getData(), target);
            }
            default -> throw new IOException("Unsupported record " + record.getClass());
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public T deserialize(DataInputView source) throws IOException {
        // Only tag 0 selects the ChangeEvent layout; every other byte value, not just 1, is read
        // as a DlqMessage.
        byte tag = source.readByte();
        if (tag == CHANGE_EVENT) {
            // Builder arguments are evaluated left to right, so each read consumes the next field
            // in exactly the order serialize wrote it.
            return (T) ChangeEvent.builder()
                    .streamName(TypeSerializerUtils.deserializeString(source))
                    .serverName(TypeSerializerUtils.deserializeString(source))
                    .db(TypeSerializerUtils.deserializeString(source))
                    .schema(TypeSerializerUtils.deserializeString(source))
                    .table(TypeSerializerUtils.deserializeString(source))
                    .opCode(TypeSerializerUtils.deserializeOpCode(source))
                    .key(TypeSerializerUtils.deserializeMap(source))
                    .before(TypeSerializerUtils.deserializeMap(source))
                    .after(TypeSerializerUtils.deserializeMap(source))
                    .extraFields(TypeSerializerUtils.deserializeMap(source))
                    .sourceType(TypeSerializerUtils.deserializeSourceType(source))
                    .removedFields(TypeSerializerUtils.deserializeStringList(source))
                    .build();
        }
        return (T) DlqMessage.builder()
                .streamName(TypeSerializerUtils.deserializeString(source))
                .reason(TypeSerializerUtils.deserializeString(source))
                .cause(TypeSerializerUtils.deserializeString(source))
                .source(TypeSerializerUtils.deserializeString(source))
                .timestamp(TypeSerializerUtils.deserializeInstant(source))
                .data(TypeSerializerUtils.deserializeMap(source))
                .build();
    }

    @Override
    public T deserialize(T reuse, DataInputView source) throws IOException {
        // reuse is ignored here, as in copy.
        return deserialize(source);
    }

    @Override
    public void copy(DataInputView source, DataOutputView target) throws IOException {
        // The tag is read once and written straight through. It then decides which field layout
        // follows.
        byte tag = source.readByte();
        target.writeByte(tag);
        // Both layouts begin with the stream name, so it is copied before branching. The
        // ChangeEvent branch then copies four more strings and the DlqMessage branch three.
        TypeSerializerUtils.copyString(source, target);
        if (tag == CHANGE_EVENT) {
            TypeSerializerUtils.copyString(source, target);
            TypeSerializerUtils.copyString(source, target);
            TypeSerializerUtils.copyString(source, target);
            TypeSerializerUtils.copyString(source, target);
            TypeSerializerUtils.copyOpCode(source, target);
            TypeSerializerUtils.copyMap(source, target);
            TypeSerializerUtils.copyMap(source, target);
            TypeSerializerUtils.copyMap(source, target);
            TypeSerializerUtils.copyMap(source, target);
            TypeSerializerUtils.copySourceType(source, target);
            TypeSerializerUtils.copyStringList(source, target);
        } else {
            TypeSerializerUtils.copyString(source, target);
            TypeSerializerUtils.copyString(source, target);
            TypeSerializerUtils.copyString(source, target);
            TypeSerializerUtils.copyInstant(source, target);
            TypeSerializerUtils.copyMap(source, target);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Two serializers are equal when they were made for the same class, since that is their
        // only state.
        return obj instanceof AbstractRecordSerializer<?> other && other.type == type;
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    public TypeSerializerSnapshot<T> snapshotConfiguration() {
        return new Snapshot<>(type);
    }

    /**
     * Keeps the record class, so a restored job gets the same serializer.
     */
    public static class Snapshot<T extends AbstractRecord> implements TypeSerializerSnapshot<T> {

        /**
         * The constructor sets this when taking a snapshot, and readSnapshot sets it when Flink
         * restores through the no-arg constructor.
         */
        private Class<T> type;

        /**
         * Flink builds a restored snapshot with this public no-arg constructor, then calls
         * readSnapshot.
         */
        public Snapshot() {
        }

        Snapshot(Class<T> type) {
            this.type = type;
        }

        @Override
        public int getCurrentVersion() {
            // Version 1 is the only layout; readSnapshot does not look at readVersion.
            return 1;
        }

        @Override
        public void writeSnapshot(DataOutputView out) throws IOException {
            // The class is stored by its binary name, which readSnapshot turns back into a class.
            out.writeUTF(type.getName());
        }

        @Override
        public void readSnapshot(int readVersion, DataInputView in, ClassLoader userCodeClassLoader) throws IOException {
            // The name is resolved with the user-code class loader that Flink passes in, which can
            // see the job's record classes.
            type = InstantiationUtil.resolveClassByName(in, userCodeClassLoader);
        }

        @Override
        public TypeSerializer<T> restoreSerializer() {
            return new AbstractRecordSerializer<>(type);
        }

        @Override
        public TypeSerializerSchemaCompatibility<T> resolveSchemaCompatibility(TypeSerializerSnapshot<T> oldSerializerSnapshot) {
            // Only a snapshot of this same kind, for the identical class, is compatible as-is.
            // Anything else is reported incompatible, with no migration offered.
            return oldSerializerSnapshot instanceof Snapshot<T> old && old.type == type
                    ? TypeSerializerSchemaCompatibility.compatibleAsIs()
                    : TypeSerializerSchemaCompatibility.incompatible();
        }
    }
}
