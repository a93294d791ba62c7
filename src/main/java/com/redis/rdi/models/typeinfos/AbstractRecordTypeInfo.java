/*
 * Tells Flink how to handle a stream of one AbstractRecord class. It reports the record as a
 * single field that is neither basic nor a tuple, and hands out an AbstractRecordSerializer for
 * that class. Equality and hashing rest on the class alone.
 */
package com.redis.rdi.models.typeinfos;

import com.redis.rdi.models.AbstractRecord;
import com.redis.rdi.models.serializers.AbstractRecordSerializer;

import org.apache.flink.api.common.serialization.SerializerConfig;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.common.typeutils.TypeSerializer;

/**
 * Type information of a record class, serialized by {@link AbstractRecordSerializer}.
 */
public class AbstractRecordTypeInfo<T extends AbstractRecord> extends TypeInformation<T> {

    private static final long serialVersionUID = 1L;

    private final Class<T> type;

    public AbstractRecordTypeInfo(Class<T> type) {
        this.type = type;
    }

    @Override
    public boolean isBasicType() {
        return false;
    }

    @Override
    public boolean isTupleType() {
        return false;
    }

    @Override
    public int getArity() {
        // The record counts as one opaque field, so arity and total fields are both 1.
        return 1;
    }

    @Override
    public int getTotalFields() {
        return 1;
    }

    @Override
    public Class<T> getTypeClass() {
        return type;
    }

    @Override
    public boolean isKeyType() {
        // Flink does not treat the record type itself as a key type.
        return false;
    }

    @Override
    public TypeSerializer<T> createSerializer(SerializerConfig config) {
        // The config is not used; each call returns a new serializer for the same class.
        return new AbstractRecordSerializer<>(type);
    }

    @Override
    public String toString() {
        return type.getSimpleName();
    }

    @Override
    public boolean equals(Object obj) {
        // Two type infos are equal only for the identical class object.
        return obj instanceof AbstractRecordTypeInfo<?> other && other.type == type;
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    public boolean canEqual(Object obj) {
        // Any AbstractRecordTypeInfo may be compared, whatever its class; equals then checks the
        // class.
        return obj instanceof AbstractRecordTypeInfo;
    }
}
