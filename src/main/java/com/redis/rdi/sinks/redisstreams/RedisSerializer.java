package com.redis.rdi.sinks.redisstreams;

import java.util.Map;

/**
 * Converts an element into a map that will be processed by Redis as a single entry (a map of
 * strings) of a stream.
 */
public interface RedisSerializer<T> {

    /**
     * Declared to throw any exception, so conversion failures reach the caller unchanged.
     */
    Map<String, String> serialize(T element) throws Exception;

}
