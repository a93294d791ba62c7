/*
 * Flink sink that builds a RedisApplierSinkWriter and wires it to Redis clients from the
 * suppliers, metrics under an rdi group, a rejected-counter handler and an optional error-sink
 * writer. Fresh and restored writers take the same path because the state type is Void. The
 * suppliers are called again for every writer created.
 */
package com.redis.rdi.sinks.redisapplier;

import com.redis.rdi.appliers.ApplierFactory;
import com.redis.rdi.clients.redis.JedisClient;
import com.redis.rdi.clients.redis.PipelineClient;
import com.redis.rdi.metrics.ConnectedMetric;

import java.io.IOException;
import java.time.Duration;
import java.util.Collection;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import org.apache.flink.api.connector.sink2.Sink;
import org.apache.flink.api.connector.sink2.SinkWriter;
import org.apache.flink.api.connector.sink2.StatefulSinkWriter;
import org.apache.flink.api.connector.sink2.SupportsWriterState;
import org.apache.flink.api.connector.sink2.WriterInitContext;
import org.apache.flink.core.io.SimpleVersionedSerializer;
import org.apache.flink.metrics.MetricGroup;

/**
 * Sink that applies records to Redis through a {@link RedisApplierSinkWriter}. The writer state is {@code Void}
 * and carries no data.
 *
 * @param <T> The input type of the sink.
 * @param <E> The type of the error records sent to the error sink.
 */
@Builder
@Getter
@AllArgsConstructor
public class RedisApplierSink<T, E> implements Sink<T>, SupportsWriterState<T, Void> {

    private static final long serialVersionUID = 1L;

    @Builder.Default
    private final String name = "RedisApplier";

    private final RedisApplierSinkConfig config;

    private final ApplierFactory<T, PipelineClient> applierFactory;

    private final Supplier<JedisClient> jedisClientSupplier;

    private final Supplier<JedisClient> metricsJedisClientSupplier;

    private final String countersKey;

    @Nullable
    private final Predicate<Throwable> reportableErrorPredicate;

    @Nullable
    private final RedisApplierErrorFactory<T, E> errorFactory;

    @Nullable
    private final Sink<E> errorSink;

    @Override
    public StatefulSinkWriter<T, Void> createWriter(WriterInitContext context) throws IOException {
        return createWriterInternal(context);
    }

    /**
     * Recovered state can only hold Void values, so it is ignored and a restored writer is built
     * exactly like a fresh one.
     */
    public StatefulSinkWriter<T, Void> restoreWriter(WriterInitContext context, Collection<Void> recoveredState) throws IOException {
        return createWriterInternal(context);
    }

    public SimpleVersionedSerializer<Void> getWriterStateSerializer() {
        return VoidSerializer.INSTANCE;
    }

    private RedisApplierSinkWriter<T, E> createWriterInternal(WriterInitContext context) throws IOException {
        // Exactly one of the pair being set is rejected; for example, errorSink present with
        // errorFactory null throws here, before any metric is registered.
        if ((errorSink != null && errorFactory == null) || (errorSink == null && errorFactory != null)) {
            throw new IllegalStateException("Either both or neither of errorFactory and errorSink must be configured");
        }
        MetricGroup rdiMetricGroup = context.metricGroup().addGroup("rdi");
        ConnectedMetric connectedMetric = new ConnectedMetric();
        connectedMetric.register(rdiMetricGroup);
        // The gauge reads this counter live; it starts at 0, and the same instance goes to the
        // writer, so the writer's updates become the reported value.
        AtomicLong lastModified = new AtomicLong(0L);
        rdiMetricGroup.gauge("lastModified", lastModified::get);
        String writerName = getObjectName("Writer", context);
        // Rejected counts use the separate metrics client, keyed by countersKey and labelled with
        // this writer's name.
        RejectedCounterHandler rejectedCounterHandler = new RejectedCounterHandler(writerName, metricsJedisClientSupplier.get(), countersKey);
        // Built from the same init context as the main writer; stays null without an error sink.
        SinkWriter<E> errorWriter = errorSink != null ? errorSink.createWriter(context) : null;
        // The interval is converted from milliseconds here; the default 100 becomes a 100 ms
        // Duration.
        return new RedisApplierSinkWriter<>(writerName, jedisClientSupplier.get(), applierFactory, reportableErrorPredicate, errorFactory, errorWriter, context.getProcessingTimeService(), config.getBatchSize(), Duration.ofMillis(config.getFlushIntervalMs()), connectedMetric, lastModified, rejectedCounterHandler);
    }

    private String getObjectName(String type, WriterInitContext context) {
        // With the default name on subtask 3 this yields RedisApplier:Writer:3, telling parallel
        // writers apart.
        return name + ":" + type + ":" + context.getTaskInfo().getIndexOfThisSubtask();
    }

}
