package com.redis.rdi.sources.redisstreams;

import java.io.Serializable;

import redis.clients.jedis.resps.StreamEntry;

/**
 * Creates the record emitted in place of a stream entry that could not be deserialized.
 */
public interface RedisStreamsErrorFactory<T> extends Serializable {

    T create(String source, String reason, StreamEntry entry, String streamName, Throwable error);
}
