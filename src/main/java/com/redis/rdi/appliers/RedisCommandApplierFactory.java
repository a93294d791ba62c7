/*
 * Wraps each supplied PipelineClient in a new RedisCommandApplier; the factory has no instance
 * fields, so it serializes with no state.
 */
package com.redis.rdi.appliers;

import com.redis.rdi.clients.redis.PipelineClient;
import com.redis.rdi.commands.RedisCommand;

import java.io.Serializable;

/**
 * Redis command applier factory.
 */
public class RedisCommandApplierFactory implements ApplierFactory<RedisCommand<?>, PipelineClient>, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public Applier<RedisCommand<?>> create(PipelineClient pipeline) {
        // Every call builds a separate applier bound to the given pipeline.
        return new RedisCommandApplier(pipeline);
    }
}
