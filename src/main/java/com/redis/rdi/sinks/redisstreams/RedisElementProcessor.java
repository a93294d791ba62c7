package com.redis.rdi.sinks.redisstreams;

import com.redis.rdi.clients.redis.PipelineClient;

import java.util.List;

/**
 * Extends AutoCloseable so an implementation can release what it holds.
 */
public interface RedisElementProcessor<T> extends AutoCloseable {

    /**
     * Processes the elements of a batch using the given pipeline client.
     */
    void processElements(List<T> elements, PipelineClient pipeline) throws Exception;

}
