package com.redis.rdi.models.serializers;

import static com.redis.rdi.models.serializers.TypeSerializerUtils.*;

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
    private static final byte CHANGE_EVENT = 0;
    private static final byte DLQ_MESSAGE = 1;

    private final Class<T> type;

    public AbstractRecordSerializer(Class<T> type) {
        this.type = type;
    }

    @Override
    public boolean isImmutableType() {
        return false;
    }

    @Override
    public TypeSerializer<T> duplicate() {
        return this;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T createInstance() {
        return (T) (type == DlqMessage.class ? new DlqMessage() : new ChangeEvent());
    }

    @Override
    @SuppressWarnings("unchecked")
    public T copy(T from) {
        return (T) switch (from) {
            case null -> null;
            case ChangeEvent e -> ChangeEvent.builder()
                    .streamName(e.getStreamName())
                    .opCode(e.getOpCode())
                    .key(copyMap(e.getKey()))
                    .before(copyMap(e.getBefore()))
                    .after(copyMap(e.getAfter()))
                    .serverName(e.getServerName())
                    .db(e.getDb())
                    .schema(e.getSchema())
                    .table(e.getTable())
                    .sourceType(e.getSourceType())
                    .removedFields(e.getRemovedFields() != null ? new ArrayList<>(e.getRemovedFields()) : null)
                    .extraFields(copyMap(e.getExtraFields()))
                    .build();
            case DlqMessage m -> DlqMessage.builder()
                    .streamName(m.getStreamName())
                    .reason(m.getReason())
                    .cause(m.getCause())
                    .source(m.getSource())
                    .timestamp(m.getTimestamp())
                    .data(copyMap(m.getData()))
                    .build();
            default -> throw new IllegalArgumentException("Unsupported record " + from.getClass());
        };
    }

    @Override
    public T copy(T from, T reuse) {
        return copy(from);
    }

    @Override
    public int getLength() {
        return -1;
    }

    @Override
    public void serialize(T record, DataOutputView target) throws IOException {
        switch (record) {
            case ChangeEvent e -> {
                target.writeByte(CHANGE_EVENT);
                serializeString(e.getStreamName(), target);
                serializeString(e.getServerName(), target);
                serializeString(e.getDb(), target);
                serializeString(e.getSchema(), target);
                serializeString(e.getTable(), target);
                serializeOpCode(e.getOpCode(), target);
                serializeMap(e.getKey(), target);
                serializeMap(e.getBefore(), target);
                serializeMap(e.getAfter(), target);
                serializeMap(e.getExtraFields(), target);
                serializeSourceType(e.getSourceType(), target);
                serializeStringList(e.getRemovedFields(), target);
            }
            case DlqMessage m -> {
                target.writeByte(DLQ_MESSAGE);
                serializeString(m.getStreamName(), target);
                serializeString(m.getReason(), target);
                serializeString(m.getCause(), target);
                serializeString(m.getSource(), target);
                serializeInstant(m.getTimestamp(), target);
                serializeMap(m.getData(), target);
            }
            default -> throw new IOException("Unsupported record " + record.getClass());
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public T deserialize(DataInputView source) throws IOException {
        byte tag = source.readByte();
        if (tag == CHANGE_EVENT) {
            return (T) ChangeEvent.builder()
                    .streamName(deserializeString(source))
                    .serverName(deserializeString(source))
                    .db(deserializeString(source))
                    .schema(deserializeString(source))
                    .table(deserializeString(source))
                    .opCode(deserializeOpCode(source))
                    .key(deserializeMap(source))
                    .before(deserializeMap(source))
                    .after(deserializeMap(source))
                    .extraFields(deserializeMap(source))
                    .sourceType(deserializeSourceType(source))
                    .removedFields(deserializeStringList(source))
                    .build();
        }
        return (T) DlqMessage.builder()
                .streamName(deserializeString(source))
                .reason(deserializeString(source))
                .cause(deserializeString(source))
                .source(deserializeString(source))
                .timestamp(deserializeInstant(source))
                .data(deserializeMap(source))
                .build();
    }

    @Override
    public T deserialize(T reuse, DataInputView source) throws IOException {
        return deserialize(source);
    }

    @Override
    public void copy(DataInputView source, DataOutputView target) throws IOException {
        byte tag = source.readByte();
        target.writeByte(tag);
        copyString(source, target);
        if (tag == CHANGE_EVENT) {
            copyString(source, target);
            copyString(source, target);
            copyString(source, target);
            copyString(source, target);
            copyOpCode(source, target);
            copyMap(source, target);
            copyMap(source, target);
            copyMap(source, target);
            copyMap(source, target);
            copySourceType(source, target);
            copyStringList(source, target);
        } else {
            copyString(source, target);
            copyString(source, target);
            copyString(source, target);
            copyInstant(source, target);
            copyMap(source, target);
        }
    }

    @Override
    public boolean equals(Object obj) {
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

        private Class<T> type;

        public Snapshot() {
        }

        Snapshot(Class<T> type) {
            this.type = type;
        }

        @Override
        public int getCurrentVersion() {
            return 1;
        }

        @Override
        public void writeSnapshot(DataOutputView out) throws IOException {
            out.writeUTF(type.getName());
        }

        @Override
        public void readSnapshot(int readVersion, DataInputView in, ClassLoader userCodeClassLoader) throws IOException {
            type = InstantiationUtil.resolveClassByName(in, userCodeClassLoader);
        }

        @Override
        public TypeSerializer<T> restoreSerializer() {
            return new AbstractRecordSerializer<>(type);
        }

        @Override
        public TypeSerializerSchemaCompatibility<T> resolveSchemaCompatibility(TypeSerializerSnapshot<T> oldSerializerSnapshot) {
            return oldSerializerSnapshot instanceof Snapshot<T> old && old.type == type
                    ? TypeSerializerSchemaCompatibility.compatibleAsIs()
                    : TypeSerializerSchemaCompatibility.incompatible();
        }
    }
}
