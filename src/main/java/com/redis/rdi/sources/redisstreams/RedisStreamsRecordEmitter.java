/*
 * Turns stream entries into records and keeps, per split, the entry ids emitted so far, so the
 * reader can acknowledge them after a checkpoint. emitRecord deserializes each entry; on failure
 * it counts a rejection and, when an error factory exists, emits an error record instead. Unless
 * the split is at EOF, it then appends the entry id and updates the split's last emitted id and
 * time. isEndOfStream uses the split state left by the preceding emitRecord call, and marks the
 * split EOF when a record's shareability differs from the split's. The reader reads the id lists
 * through getPendingIds and trims them with clearStalePendingIds.
 */
package com.redis.rdi.sources.redisstreams;

import com.redis.rdi.common.NamedLogger;
import com.redis.rdi.common.NamedLoggerFactory;
import com.redis.rdi.metrics.CounterMetricsHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import org.apache.flink.api.connector.source.SourceOutput;
import org.apache.flink.connector.base.source.reader.RecordEmitter;
import org.apache.flink.connector.base.source.reader.RecordEvaluator;

import redis.clients.jedis.StreamEntryID;
import redis.clients.jedis.resps.StreamEntry;

public class RedisStreamsRecordEmitter<T> implements RecordEmitter<StreamEntry, T, RedisStreamsSplitState>,
        RecordEvaluator<T> {

    private static final NamedLogger LOG = NamedLoggerFactory.getLogger(RedisStreamsRecordEmitter.class);

    private final String name;
    private final RedisStreamsDeserializer<? extends T> deserializer;
    @Nullable
    private final RedisStreamsErrorFactory<? extends T> errorFactory;
    private final Predicate<T> shareableSplitPredicate;
    private final transient CounterMetricsHandler counterMetricsHandler;
    /**
     * Ids in emission order for each split id; the reader binary-searches these lists and clears
     * acknowledged prefixes.
     */
    private final Map<String, List<StreamEntryID>> splitPendingIds = new HashMap<>();

    /**
     * Both fields are set by emitRecord and read by isEndOfStream, so isEndOfStream is only
     * meaningful right after an emitRecord call.
     */
    private transient RedisStreamsSplitState lastSplitState;
    private transient boolean lastRecordIsError;

    public RedisStreamsRecordEmitter(String name, RedisStreamsDeserializer<? extends T> deserializer,
            @Nullable RedisStreamsErrorFactory<? extends T> errorFactory, Predicate<T> shareableSplitPredicate,
            CounterMetricsHandler counterMetricsHandler) {
        this.name = name;
        this.deserializer = deserializer;
        this.errorFactory = errorFactory;
        this.shareableSplitPredicate = shareableSplitPredicate;
        this.counterMetricsHandler = counterMetricsHandler;
    }

    public List<StreamEntryID> getPendingIds(String splitId) {
        // The stored list itself is returned when present, so the caller's changes reach it. The
        // empty default list is not stored.
        return splitPendingIds.getOrDefault(splitId, new ArrayList<>());
    }

    public int getTotalPendingCount() {
        return splitPendingIds.values().stream().mapToInt(List::size).sum();
    }

    public void clearStalePendingIds(Set<String> splitIds) {
        // Drops the list of every split id not in the given set.
        splitPendingIds.keySet().removeIf(splitId -> !splitIds.contains(splitId));
    }

    @Override
    public void emitRecord(StreamEntry element, SourceOutput<T> output, RedisStreamsSplitState splitState)
            throws Exception {
        T record = null;
        String streamName = splitState.getStreamName();
        try {
            LOG.trace(name, "Deserializing stream entry {} with stream name {}", element, streamName);
            record = deserializer.deserialize(element, streamName);
            lastRecordIsError = false;
        } catch (Exception e) {
            LOG.error(name, "Failed to deserialize stream entry {}", element, e);
            counterMetricsHandler.increment(streamName, "rejected");
            if (errorFactory != null) {
                record = errorFactory.create(name, "Failed to deserialize stream entry", element, streamName, e);
                // Error records are flagged so isEndOfStream never ends a split because of one.
                lastRecordIsError = true;
            }
        }
        lastSplitState = splitState;
        if (record != null) {
            LOG.trace(name, "Emitting record {}", record);
            output.collect(record);
        } else {
            LOG.trace(name, "Skipping null record for stream entry {}", element);
        }
        // Once a split is at EOF, further entries are neither counted nor added as pending, and
        // its last emitted id stays fixed. The reader therefore never acknowledges them.
        if (!splitState.isEof()) {
            counterMetricsHandler.increment(streamName, "incoming");
            LOG.trace(name, "Adding stream entry id {} as pending", element.getID());
            splitPendingIds.computeIfAbsent(splitState.splitId(), k -> new ArrayList<>()).add(element.getID());
            // This id is the bound up to which the reader acknowledges pending ids at checkpoint
            // completion.
            splitState.setLastEmittedId(element.getID());
            splitState.setLastEmittedTime(System.currentTimeMillis());
        }
    }

    @Override
    public boolean isEndOfStream(T record) {
        if (lastRecordIsError) {
            return false;
        }
        // For example, a shareable split with a record the predicate rejects gives true != false,
        // which sets EOF. If both are true, the split continues.
        boolean result = lastSplitState.isShareable() != shareableSplitPredicate.test(record);
        if (result) {
            LOG.debug(name, "Setting EOF in split state due to record {}", record);
            lastSplitState.setEof(true);
        }
        return result;
    }

}
