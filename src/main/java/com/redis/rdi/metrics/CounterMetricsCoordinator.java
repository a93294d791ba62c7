/*
 * Runs on the coordinator side of a Flink operator and mirrors a Redis hash of counters into
 * gauges. start() obtains a Redis client and schedules pollAndUpdateMetrics at a fixed rate on one
 * daemon thread, with the first poll at once. Each poll reads the whole hash under countersKey,
 * stores each parsable long in the counters map, and zeroes fields that have left the hash. The
 * first time a field appears, a gauge is registered under stream and type subgroups that reads
 * back from counters, so later polls only update its AtomicLong. Checkpoints carry no state, and
 * close() releases the client and stops the scheduler.
 */
package com.redis.rdi.metrics;

import com.google.common.annotations.VisibleForTesting;
import com.redis.rdi.clients.redis.JedisClient;
import com.redis.rdi.clients.redis.JedisClientSupplier;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;

import org.apache.flink.runtime.operators.coordination.OperatorCoordinator;
import org.apache.flink.runtime.operators.coordination.OperatorEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Operator coordinator that periodically reads committed counter values from a Redis hash
 * and exposes them as Flink gauges on the coordinator metric group.
 *
 * Fields are expected in the form {stream}:{type}; fields without a colon are
 * reported with type "unknown".
 */
public class CounterMetricsCoordinator implements OperatorCoordinator {

    private static final Logger LOG = LoggerFactory.getLogger(CounterMetricsCoordinator.class);

    public static final String METRIC_NAME = "rdiRecords";

    /**
     * Each coordinator keeps its own, so a field registers its gauge once on this coordinator's
     * metric group, and a coordinator created after a restart registers its gauges again.
     */
    private final Map<String, AtomicLong> counters = new ConcurrentHashMap<>();
    /**
     * Set.add returning true is what triggers registration below, so each field gets at most one
     * gauge per coordinator.
     */
    private final Set<String> registeredMetrics = ConcurrentHashMap.newKeySet();

    private final Context context;
    private final JedisClientSupplier jedisClientSupplier;
    private final long pollIntervalMs;
    private final String countersKey;

    /**
     * Created in start() rather than the constructor, so it is null until start runs; close()
     * checks for that.
     */
    private transient JedisClient jedisClient;
    private transient ScheduledExecutorService scheduler;

    public CounterMetricsCoordinator(Context context, JedisClientSupplier jedisClientSupplier,
            long pollIntervalMs, String countersKey) {
        this.context = context;
        this.jedisClientSupplier = jedisClientSupplier;
        this.pollIntervalMs = pollIntervalMs;
        this.countersKey = countersKey;
    }

    @Override
    public void start() throws Exception {
        LOG.info("Starting CounterMetricsCoordinator with poll interval {}ms", pollIntervalMs);
        this.jedisClient = jedisClientSupplier.get();
        this.scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "counter-metrics-coordinator");
            t.setDaemon(true);
            return t;
        });
        // With one thread, polls never overlap; if a poll runs longer than pollIntervalMs, the
        // next one starts late instead of in parallel.
        scheduler.scheduleAtFixedRate(this::pollAndUpdateMetrics, 0, pollIntervalMs, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() throws Exception {
        LOG.info("Closing CounterMetricsCoordinator");
        if (jedisClient != null) {
            jedisClient.close();
        }
        if (scheduler != null) {
            // shutdownNow interrupts a running poll and drops queued runs; the wait is bounded to
            // five seconds and only logs on timeout.
            scheduler.shutdownNow();
            try {
                if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                    LOG.warn("Scheduler did not terminate within timeout");
                }
            } catch (InterruptedException e) {
                LOG.warn("Interrupted while waiting for scheduler termination");
                // Restores the interrupt flag so the caller still sees the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }

    private void pollAndUpdateMetrics() {
        Map<String, String> committed;
        try {
            committed = jedisClient.hgetAll(countersKey);
        } catch (Exception e) {
            LOG.warn("Failed to poll counter metrics from Redis", e);
            return;
        }
        // A null map is handled like a failed read: the cycle is skipped and every gauge keeps its
        // previous value.
        if (committed == null) {
            LOG.warn("Failed to poll counter metrics from Redis (null response), skipping this cycle");
            return;
        }

        // Mark fields that disappeared from Redis as zero
        for (String existingField : counters.keySet()) {
            // Zeroing instead of removing keeps an entry behind the registered gauge, whose
            // supplier looks the field up in counters on every read.
            if (!committed.containsKey(existingField)) {
                counters.get(existingField).set(0);
            }
        }

        for (Map.Entry<String, String> entry : committed.entrySet()) {
            String field = entry.getKey();
            long value;
            try {
                value = Long.parseLong(entry.getValue());
            } catch (NumberFormatException e) {
                LOG.warn("Invalid counter value for field {}: {}", field, entry.getValue());
                continue;
            }

            // The entry exists before the gauge is registered below, so the gauge's lookup finds
            // it from its first read.
            counters.computeIfAbsent(field, k -> new AtomicLong()).set(value);

            if (registeredMetrics.add(field)) {
                ParsedField parsed = parseField(field);
                LOG.info("Registering counter metric: {} -> stream={}, type={}",
                        field, parsed.stream(), parsed.type());
                // Example: field "orders:inserted" yields gauge rdiRecords under stream=orders and
                // type=inserted.
                context.metricGroup()
                        .addGroup("stream", parsed.stream())
                        .addGroup("type", parsed.type())
                        .gauge(METRIC_NAME, () -> counters.get(field).get());
            }
        }
    }

    @VisibleForTesting
    static ParsedField parseField(String field) {
        // Splits on the final colon, so "a:b:inserted" gives stream "a:b" and type "inserted", and
        // "x:" gives stream "x" with an empty type; lastColon > 0 sends ":x" and colon-free names
        // to the unknown branch.
        int lastColon = field.lastIndexOf(':');
        if (lastColon > 0) {
            return new ParsedField(field.substring(0, lastColon), field.substring(lastColon + 1));
        } else {
            return new ParsedField(field, "unknown");
        }
    }

    @VisibleForTesting
    record ParsedField(String stream, String type) {
    }

    // --- No-op methods for operator coordinator interface ---

    @Override
    public void handleEventFromOperator(int subtask, int attemptNumber, OperatorEvent event) {
    }

    @Override
    public void checkpointCoordinator(long checkpointId, CompletableFuture<byte[]> resultFuture) {
        // The coordinator keeps no checkpointed state, so it completes with an empty snapshot, and
        // resetToCheckpoint ignores its data.
        resultFuture.complete(new byte[0]);
    }

    @Override
    public void notifyCheckpointComplete(long checkpointId) {
    }

    @Override
    public void resetToCheckpoint(long checkpointId, @Nullable byte[] checkpointData) {
    }

    @Override
    public void subtaskReset(int subtask, long checkpointId) {
    }

    @Override
    public void executionAttemptFailed(int subtask, int attemptNumber, @Nullable Throwable reason) {
    }

    @Override
    public void executionAttemptReady(int subtask, int attemptNumber, SubtaskGateway gateway) {
    }

    @VisibleForTesting
    void resetState() {
        // Clearing both makes the next poll treat every field as new and register its gauge again.
        counters.clear();
        registeredMetrics.clear();
    }
}
