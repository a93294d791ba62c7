/*
 * Batches sink elements in memory and writes them to Redis streams through a client pipeline.
 * write fills pendingElements and either flushes at batchSize or arms a single processing-time
 * timer. flush queues one xadd per element, lets the optional element processor queue its own
 * commands on the same pipeline, then syncs once, counts failures and successes, and clears the
 * batch. close flushes what is left and then closes the client and the processor. The element list
 * and the timer are shared by write, the timer callback and flush.
 */
package com.redis.rdi.sinks.redisstreams;

import com.redis.rdi.clients.redis.JedisClient;
import com.redis.rdi.clients.redis.PipelineClient;
import com.redis.rdi.clients.redis.PipelineError;
import com.redis.rdi.common.NamedLogger;
import com.redis.rdi.common.NamedLoggerFactory;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.apache.flink.api.common.JobInfo;
import org.apache.flink.api.common.TaskInfo;
import org.apache.flink.api.common.operators.ProcessingTimeService;
import org.apache.flink.api.connector.sink2.SinkWriter;
import org.apache.flink.metrics.groups.SinkWriterMetricGroup;
import org.apache.flink.util.IOUtils;

/**
 * Collects elements into a batch and adds each one as an entry to the stream named by the prefix
 * and its key, through one pipeline per batch. A batch is flushed when it reaches batchSize, when
 * the timer started by its first element fires, or when Flink flushes the writer. Entries that
 * Redis rejects are logged as the trace level says and dropped.
 */
public class RedisStreamsWriter<T> implements SinkWriter<T> {

    private static final NamedLogger LOG = NamedLoggerFactory.getLogger(RedisStreamsWriter.class);

    private final String name;
    private final JedisClient jedis;
    private final RedisSerializer<T> serializer;
    private final Function<T, String> keyGenerator;
    @Nullable
    private final RedisElementProcessor<T> elementProcessor;
    private final ProcessingTimeService processingTimeService;
    private final SinkWriterMetricGroup metricGroup;
    private final String prefix;
    /**
     * Passed unchanged to every xadd in flush.
     */
    private final long maxLen;
    private final int batchSize;
    private final Duration flushInterval;
    private final RedisStreamsSinkConfig.TraceLevel traceLevel;

    /**
     * Elements since the last successful flush; cleared only after the pipeline syncs, so a
     * failing flush leaves them for the next attempt.
     */
    private final List<T> pendingElements = new ArrayList<>();
    /**
     * Timer of the current batch: null before the first write, and done once it fired or was
     * cancelled, which lets the next write arm a new one.
     */
    private ScheduledFuture<?> timer;

    public RedisStreamsWriter(JedisClient jedis, RedisSerializer<T> serializer, Function<T, String> keyGenerator,
            @Nullable RedisElementProcessor<T> elementProcessor, ProcessingTimeService processingTimeService,
            JobInfo jobInfo, TaskInfo taskInfo, SinkWriterMetricGroup metricGroup, String prefix, long maxLen,
            int batchSize, Duration flushInterval, RedisStreamsSinkConfig.TraceLevel traceLevel) {
        // Used as the name in every log call, so lines from parallel subtasks of one job can be
        // told apart.
        this.name = jobInfo.getJobName() + ":StreamsWriter:" + taskInfo.getIndexOfThisSubtask();
        this.jedis = jedis;
        this.serializer = serializer;
        this.keyGenerator = keyGenerator;
        this.elementProcessor = elementProcessor;
        this.processingTimeService = processingTimeService;
        this.metricGroup = metricGroup;
        this.prefix = prefix;
        this.maxLen = maxLen;
        this.batchSize = batchSize;
        this.flushInterval = flushInterval;
        this.traceLevel = traceLevel;
    }

    /**
     * The context is not read, so it may be null.
     */
    @Override
    public void write(T element, Context context) throws IOException {
        pendingElements.add(element);
        if (pendingElements.size() >= batchSize) {
            // A full batch cancels its pending timer before flushing; cancel(false) does not
            // interrupt a callback already running. With batchSize 3, the third write sends all
            // three at once.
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
        // An empty batch makes flush a no-op, so the timer, Flink and close may all call it
        // without effect.
        if (pendingElements.isEmpty()) {
            return;
        }
        LOG.debug(name, "Writing batch of {} elements to streams", pendingElements.size());
        // The pipeline is closed even when building or syncing the commands throws.
        try (PipelineClient pipeline = jedis.pipelined()) {
            for (T element : pendingElements) {
                // The stream key is the prefix followed by the generated key: prefix "s:" and key
                // "orders" give "s:orders".
                String key = prefix + keyGenerator.apply(element);
                Map<String, String> fields = serializer.serialize(element);
                if (traceLevel == RedisStreamsSinkConfig.TraceLevel.ALL) {
                    LOG.info(name, "Adding {} to stream {}", fields, key);
                }
                pipeline.xadd(key, maxLen, fields);
            }
            // The processor's commands are queued after all the xadds and go out in the same sync.
            if (elementProcessor != null) {
                elementProcessor.processElements(pendingElements, pipeline);
            }
            List<PipelineError> errors = pipeline.syncAndCollectErrors();
            for (PipelineError error : errors) {
                metricGroup.getNumRecordsOutErrorsCounter().inc();
                // An error index at or past the element count has no element to log, but it was
                // still counted above.
                if (traceLevel != RedisStreamsSinkConfig.TraceLevel.NONE && error.getIndex() < pendingElements.size()) {
                    LOG.warn(name, "Failed to write element {}", pendingElements.get(error.getIndex()),
                            error.getException());
                }
            }
            // Successes are the batch size minus the errors: 10 elements with 2 errors add 8.
            metricGroup.getNumRecordsSendCounter().inc(pendingElements.size() - errors.size());
            pendingElements.clear();
        } catch (IOException e) {
            // IOException passes through unchanged; any other exception, such as one from the
            // serializer or key generator, is wrapped, and the batch stays pending.
            throw e;
        } catch (Exception e) {
            throw new IOException("Failed to write batch to Redis streams", e);
        }
    }

    @Override
    public void close() throws Exception {
        // The final flush comes first; the finally block closes the client and the processor even
        // if that flush throws.
        try {
            flush(true);
        } finally {
            IOUtils.closeQuietly(jedis);
            if (elementProcessor != null) {
                IOUtils.closeQuietly(elementProcessor);
            }
        }
    }
}
