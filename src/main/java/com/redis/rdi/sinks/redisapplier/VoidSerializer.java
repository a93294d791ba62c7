/*
 * Writer state for a sink without any: every value becomes an empty byte array, and every read
 * returns null whatever the version or bytes.
 */
package com.redis.rdi.sinks.redisapplier;

import org.apache.flink.core.io.SimpleVersionedSerializer;

/**
 * The writer state of a sink that keeps none.
 */
public class VoidSerializer implements SimpleVersionedSerializer<Void> {

    /**
     * One shared instance is enough, since the class has no fields.
     */
    public static final VoidSerializer INSTANCE = new VoidSerializer();

    @Override
    public int getVersion() {
        return 1;
    }

    @Override
    public byte[] serialize(Void obj) {
        return new byte[0];
    }

    @Override
    public Void deserialize(int version, byte[] serialized) {
        return null;
    }
}
