/*
 * Flink sink that writes elements to Redis streams through a RedisStreamsWriter, creating one
 * writer per createWriter call. Each writer gets a fresh Jedis client from the supplier and a new
 * element processor when a processor supplier is set. The batching, prefix, maximum length and
 * trace settings are copied from the config, with the flush interval converted from milliseconds
 * to a Duration.
 */
package com.redis.rdi.sinks.redisstreams;

import com.redis.rdi.clients.redis.JedisClient;

import java.time.Duration;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;

import org.apache.flink.api.connector.sink2.Sink;
import org.apache.flink.api.connector.sink2.SinkWriter;
import org.apache.flink.api.connector.sink2.WriterInitContext;

@Builder
@AllArgsConstructor
public class RedisStreamsSink<T> implements Sink<T> {

    private static final long serialVersionUID = 1L;

    private final RedisStreamsSinkConfig config;
    private final Supplier<JedisClient> jedisSupplier;

    private final RedisSerializer<T> serializer;
    private final Function<T, String> keyGenerator;

    @Nullable
    private final Supplier<? extends RedisElementProcessor<T>> elementProcessorSupplier;

    @Override
    public SinkWriter<T> createWriter(WriterInitContext context) {
        return new RedisStreamsWriter<>(
                jedisSupplier.get(),
                serializer,
                keyGenerator,
                elementProcessorSupplier != null ? elementProcessorSupplier.get() : null,
                context.getProcessingTimeService(),
                context.getJobInfo(), context.getTaskInfo(),
                context.metricGroup(),
                config.getPrefix(), config.getMaxLen(), config.getBatchSize(),
                Duration.ofMillis(config.getFlushIntervalMs()),
                config.getTraceLevel()
        );
    }

}
