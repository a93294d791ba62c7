/*
 * Buffers incoming elements and writes them to Redis in batches through a pipelined client,
 * applying each element with an applier built for that batch. A batch is flushed when it reaches
 * batchSize elements, or when a processing-time timer fires flushInterval after the first write
 * following the previous flush. After the pipeline sync, each per-element error either becomes a
 * failed element, sent to an optional error sink or logged, or aborts the flush with an
 * IOException. Failed elements that are Redis commands go to the rejected-counter handler, whose
 * accumulated deltas are written out at each checkpoint snapshot.
 */
package com.redis.rdi.sinks.redisapplier;

import com.redis.rdi.appliers.Applier;
import com.redis.rdi.appliers.ApplierFactory;
import com.redis.rdi.clients.redis.JedisClient;
import com.redis.rdi.clients.redis.PipelineClient;
import com.redis.rdi.clients.redis.PipelineError;
import com.redis.rdi.commands.RedisCommand;
import com.redis.rdi.common.NamedLogger;
import com.redis.rdi.common.NamedLoggerFactory;
import com.redis.rdi.metrics.ConnectedMetric;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import lombok.RequiredArgsConstructor;

import org.apache.flink.api.common.operators.ProcessingTimeService;
import org.apache.flink.api.connector.sink2.SinkWriter;
import org.apache.flink.api.connector.sink2.StatefulSinkWriter;
import org.apache.flink.util.IOUtils;

import redis.clients.jedis.authentication.JedisAuthenticationException;
import redis.clients.jedis.exceptions.JedisAccessControlException;
import redis.clients.jedis.exceptions.JedisConnectionException;

@RequiredArgsConstructor
public class RedisApplierSinkWriter<T, E> implements StatefulSinkWriter<T, Void> {

    private static final NamedLogger LOG = NamedLoggerFactory.getLogger(RedisApplierSinkWriter.class);

    private final String name;
    private final JedisClient jedis;
    private final ApplierFactory<T, PipelineClient> applierFactory;

    /**
     * When null, every pipeline error is treated as fatal and fails the flush.
     */
    @Nullable
    private final Predicate<Throwable> reportableErrorPredicate;
    @Nullable
    private final RedisApplierErrorFactory<T, E> errorFactory;
    /**
     * Failed elements reach this sink only when both errorWriter and errorFactory are non-null;
     * otherwise they are only logged.
     */
    @Nullable
    private final SinkWriter<E> errorWriter;

    private final ProcessingTimeService processingTimeService;

    private final int batchSize;
    private final Duration flushInterval;

    private final ConnectedMetric connectedMetric;
    /**
     * Set to wall-clock millis after each pipeline sync that did not throw, before its per-element
     * errors are examined.
     */
    private final AtomicLong lastModified;
    private final transient RejectedCounterHandler rejectedCounterHandler;

    private record FailedElement<T>(T element, Exception exception) {
    }

    /**
     * Elements buffered since the last completed flush; their list positions match the indexes
     * carried by pipeline errors.
     */
    private final List<T> pendingElements = new ArrayList<>();
    /**
     * Null or done means no flush timer is currently armed.
     */
    private ScheduledFuture<?> timer;

    @Override
    public void write(T element, Context context) throws IOException, InterruptedException {
        LOG.trace(name, "Adding element {} to batch", element);
        pendingElements.add(element);

        // A full batch is flushed at once, and the pending timer is cancelled without interruption
        // so that the next write starts a fresh interval.
        if (pendingElements.size() >= batchSize) {
            if (timer != null && !timer.isDone()) {
                timer.cancel(false);
            }
            flush(false);
        } else if (timer == null || timer.isDone()) {
            long timestamp = processingTimeService.getCurrentProcessingTime() + flushInterval.toMillis();
            timer = processingTimeService.registerTimer(timestamp, time -> flush(false));
        }
    }

    @Override
    public void flush(boolean endOfInput) throws IOException {
        // Contains only errors the predicate judged reportable; any other error has already thrown
        // out of this call.
        List<FailedElement<T>> failedElements = flushAndCollectErrors();

        if (errorWriter != null && errorFactory != null) {
            for (FailedElement<T> f : failedElements) {
                E error = errorFactory.create(name, "Failed to write element", f.element(), f.exception());
                // Failures writing to or flushing the error sink are logged and swallowed, so they
                // never fail the main flush.
                try {
                    errorWriter.write(error, null);
                } catch (Exception e) {
                    LOG.warn(name, "Failed to write element {} to error sink", f.element(), e);
                }
            }
            try {
                errorWriter.flush(endOfInput);
            } catch (Exception e) {
                LOG.warn(name, "Failed to flush error sink", e);
            }
        } else {
            failedElements.forEach(f -> LOG.error(name, "Failed to write element {}", f.element(), f.exception()));
        }

        // Runs whether the failures went to the error sink or were only logged.
        for (FailedElement<T> failed : failedElements) {
            if (failed.element() instanceof RedisCommand<?> c) {
                rejectedCounterHandler.trackFailedCommand(c);
            }
        }
    }

    private List<FailedElement<T>> flushAndCollectErrors() throws IOException {
        // An empty buffer returns without opening a pipeline, which is the case when the timer
        // fires right after a size-triggered flush.
        if (pendingElements.isEmpty()) {
            return List.of();
        }

        LOG.debug(name, "Flushing batch of {} elements to Redis", pendingElements.size());

        try (PipelineClient pipeline = jedis.pipelined()) {
            // A new applier is bound to each pipeline, so every command of the batch queues in
            // that one pipeline until the sync.
            Applier<T> applier = applierFactory.create(pipeline);

            for (T element : pendingElements) {
                LOG.trace(name, "Applying element {}", element);
                applier.apply(element);
            }

            LOG.trace(name, "Syncing pipeline and collecting errors");

            // Sends all queued commands together; each returned error carries the index of the
            // element that produced it.
            List<PipelineError> errors = pipeline.syncAndCollectErrors();

            connectedMetric.setConnected();
            lastModified.set(System.currentTimeMillis());

            List<FailedElement<T>> failedElements = new ArrayList<>();
            for (PipelineError error : errors) {
                int index = error.getIndex();
                // The index maps back into pendingElements; e.g. error index 2 in a batch of 5
                // refers to the third element written.
                T element = pendingElements.get(index);
                Exception exception = error.getException();

                if (reportableErrorPredicate != null && reportableErrorPredicate.test(exception)) {
                    failedElements.add(new FailedElement<>(element, exception));
                } else {
                    // An unreportable error aborts before the clear, leaving the whole batch
                    // pending; the catch blocks below wrap it in an IOException.
                    throw exception;
                }
            }

            pendingElements.clear();
            return failedElements;
        } catch (JedisConnectionException | JedisAuthenticationException | JedisAccessControlException e) {
            connectedMetric.setDisconnected();
            throw new IOException("Failed to flush batch to Redis", e);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Failed to flush batch to Redis", e);
        }
    }

    @Override
    public List<Void> snapshotState(long checkpointId) {
        // Counter adjustments are pushed at each checkpoint; the writer itself checkpoints no
        // state.
        rejectedCounterHandler.writeDeltas();
        return List.of();
    }

    @Override
    public void close() throws Exception {
        LOG.info(name, "Closing RedisApplierSinkWriter");
        // Resources are closed quietly even when the final flush throws, and that flush exception
        // still propagates.
        try {
            flush(true);
        } finally {
            IOUtils.closeQuietly(jedis);
            IOUtils.closeQuietly(rejectedCounterHandler);
            if (errorWriter != null) {
                IOUtils.closeQuietly(errorWriter);
            }
        }
    }

}
