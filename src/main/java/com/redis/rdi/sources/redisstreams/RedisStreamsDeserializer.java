package com.redis.rdi.sources.redisstreams;

import java.io.Serializable;

import redis.clients.jedis.resps.StreamEntry;

/**
 * Turns a stream entry into a record.
 */
public interface RedisStreamsDeserializer<T> extends Serializable {

    T deserialize(StreamEntry streamEntry, String streamName) throws Exception;
}
