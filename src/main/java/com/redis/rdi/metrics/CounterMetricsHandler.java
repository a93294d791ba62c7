package com.redis.rdi.metrics;

import com.google.common.annotations.VisibleForTesting;
import com.redis.rdi.clients.redis.JedisClient;
import com.redis.rdi.clients.redis.PipelineClient;

import java.io.Closeable;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles writing counter metrics to Redis Hash.
 * Accumulates deltas in memory between checkpoints and uses checkpoint-based
 * deferred writes with HINCRBY.
 *
 * Per-stream counter types:
 * - {@value #INSERTED}: Count of insert/create operations
 * - {@value #UPDATED}: Count of update operations
 * - {@value #DELETED}: Count of delete operations
 * - {@value #REJECTED}: Count of rejected records
 *
 * Field naming convention (in the counters hash):
 * - {streamName}:{counterName}, e.g. {streamName}:inserted
 */
public class CounterMetricsHandler implements Closeable {

    private static final Logger LOG = LoggerFactory.getLogger(CounterMetricsHandler.class);

    public static final String INSERTED = "inserted";
    public static final String UPDATED = "updated";
    public static final String DELETED = "deleted";
    public static final String REJECTED = "rejected";

    private final JedisClient jedisClient;
    private final String countersKey;

    /**
     * Current accumulated deltas for this checkpoint interval.
     * Keys are stream names, inner maps contain counter-name -> delta count.
     */
    private Map<String, Map<String, Long>> currentDeltas = new HashMap<>();

    /**
     * Pending deltas awaiting successful Redis write, keyed by checkpoint ID.
     */
    private NavigableMap<Long, Map<String, Map<String, Long>>> pendingDeltas = new TreeMap<>();

    public CounterMetricsHandler(JedisClient jedisClient, String countersKey) {
        this.jedisClient = jedisClient;
        this.countersKey = countersKey;
    }

    /**
     * Increments the given counter of a stream by one.
     */
    public void increment(String streamName, String counterName) {
        // The first increment of a counter stores 1. The count stays in memory until it is saved
        // and written.
        currentDeltas.computeIfAbsent(streamName, k -> new HashMap<>())
                      .merge(counterName, 1L, Long::sum);
    }

    /**
     * Saves current deltas indexed by checkpoint ID and starts a new accumulation.
     * @param checkpointId the checkpoint ID for the current deltas
     */
    public void saveCurrentDeltas(long checkpointId) {
        // An interval with no increments adds no pending entry, so pending checkpoint IDs can have
        // gaps.
        if (!currentDeltas.isEmpty()) {
            // Hands the map over and starts a fresh one, so later increments never change saved
            // deltas. Saving the same checkpoint ID twice replaces the earlier deltas.
            pendingDeltas.put(checkpointId, currentDeltas);
            currentDeltas = new HashMap<>();
        }
    }

    /**
     * Writes pending deltas to Redis using HINCRBY.
     * Deltas are added to Redis in checkpoint ID order. On failure they stay pending.
     * @param checkpointId the current checkpoint ID (only writes deltas from this checkpoint and earlier)
     */
    public void writePendingDeltas(long checkpointId) {
        // Inclusive view of pendingDeltas. With pending 3, 5 and 7 and checkpoint 5, it writes 3
        // and 5 and keeps 7.
        NavigableMap<Long, Map<String, Map<String, Long>>> readyDeltas =
                pendingDeltas.headMap(checkpointId, true);
        if (readyDeltas.isEmpty()) {
            return;
        }

        // All ready checkpoints go in one pipeline. On any exception nothing is cleared, so every
        // one of them stays pending.
        try (PipelineClient pipeline = jedisClient.pipelined()) {
            for (Map<String, Map<String, Long>> deltas : readyDeltas.values()) {
                writeDeltas(pipeline, deltas);
            }
            pipeline.sync();
        } catch (Exception e) {
            LOG.warn("Failed to write counter deltas to Redis, will retry on next checkpoint", e);
            return;
        }

        // Clean up after successful write; deltas of later checkpoints stay pending
        readyDeltas.clear();
    }

    /**
     * Queues HINCRBY commands for all positive deltas on the pipeline.
     */
    private void writeDeltas(PipelineClient pipeline, Map<String, Map<String, Long>> deltas) {
        for (Map.Entry<String, Map<String, Long>> streamEntry : deltas.entrySet()) {
            String streamName = streamEntry.getKey();
            for (Map.Entry<String, Long> counterEntry : streamEntry.getValue().entrySet()) {
                String counterName = counterEntry.getKey();
                long delta = counterEntry.getValue();
                // Zero deltas are skipped silently. Negative ones are logged and dropped.
                if (delta > 0) {
                    // Stream "orders" with counter "inserted" becomes field "orders:inserted", the
                    // form the coordinator splits at its last colon.
                    pipeline.hincrBy(countersKey, streamName + ":" + counterName, delta);
                } else if (delta < 0) {
                    LOG.warn("Negative {} delta {} for stream {}, skipping", counterName, delta, streamName);
                }
            }
        }
    }

    @Override
    public void close() {
        jedisClient.close();
    }

    @VisibleForTesting
    public Map<String, Map<String, Long>> getCurrentDeltas() {
        return currentDeltas;
    }
}
