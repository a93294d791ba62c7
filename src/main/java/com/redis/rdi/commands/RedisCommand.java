/*
 * Contract for a Redis write built from a change event: execute runs it against a pipeline, and
 * Flink derives its type information through RedisCommandTypeInfoFactory.
 */
package com.redis.rdi.commands;

import com.redis.rdi.clients.redis.PipelineClient;
import com.redis.rdi.commands.typeinfos.RedisCommandTypeInfoFactory;
import com.redis.rdi.models.ChangeEvent;

import java.util.function.Supplier;

import org.apache.flink.api.common.typeinfo.TypeInfo;

@TypeInfo(RedisCommandTypeInfoFactory.class)
public interface RedisCommand<T> {
    Supplier<T> execute(PipelineClient pipeline) throws Exception;
    ChangeEvent getEvent();
}
