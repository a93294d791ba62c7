/*
 * Turns Serializable objects into bytes and back with plain Java serialization, for Flink's
 * versioned-serializer interface.
 */
package com.redis.rdi.common;

import java.io.IOException;
import java.io.Serializable;

import org.apache.flink.core.io.SimpleVersionedSerializer;
import org.apache.flink.util.InstantiationUtil;

/**
 * Java serialization of splits and checkpoint state.
 */
public class SerializableSerializer<T extends Serializable> implements SimpleVersionedSerializer<T> {

    @Override
    public int getVersion() {
        // The version is fixed at 1, and deserialize does not read it, so a change to a class's
        // serialized form is not detected here.
        return 1;
    }

    @Override
    public byte[] serialize(T obj) throws IOException {
        return InstantiationUtil.serializeObject(obj);
    }

    @Override
    public T deserialize(int version, byte[] serialized) throws IOException {
        try {
            // Resolves classes through the thread's context class loader. A ClassNotFoundException
            // is rethrown as an IOException, the only checked exception this method may declare.
            return InstantiationUtil.deserializeObject(serialized, Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
    }
}
