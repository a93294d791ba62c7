/*
 * A Flink source reader for Redis stream splits that acknowledges and deletes stream entries only
 * after a checkpoint completes. Each snapshot records the held splits and the splits finished
 * since the previous snapshot under the checkpoint id. On completion, it sends XACK and XDEL for
 * every emitted entry id up to each recorded split's last emitted id, then tells the coordinator
 * which splits finished. start wires the fetcher manager: removed splits are marked EOF-finished,
 * and every taken batch is filtered to splits still present in the base class's split-state map,
 * which is read by reflection. A FinishSplitEvent from the coordinator removes all held splits of
 * one group.
 */
package com.redis.rdi.sources.redisstreams;

import com.google.common.annotations.VisibleForTesting;
import com.redis.rdi.clients.redis.JedisClient;
import com.redis.rdi.clients.redis.PipelineClient;
import com.redis.rdi.common.NamedLogger;
import com.redis.rdi.common.NamedLoggerFactory;
import com.redis.rdi.metrics.CounterMetricsHandler;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

import org.apache.flink.api.connector.source.SourceEvent;
import org.apache.flink.api.connector.source.SourceReaderContext;
import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.connector.base.source.reader.RecordsWithSplitIds;
import org.apache.flink.connector.base.source.reader.SingleThreadMultiplexSourceReaderBase;
import org.apache.flink.connector.base.source.reader.SourceReaderBase;
import org.apache.flink.util.IOUtils;

import redis.clients.jedis.StreamEntryID;
import redis.clients.jedis.resps.StreamEntry;

public class RedisStreamsReader<T>
        extends SingleThreadMultiplexSourceReaderBase<StreamEntry, T, RedisStreamsSplit, RedisStreamsSplitState> {

    private static final NamedLogger LOG = NamedLoggerFactory.getLogger(RedisStreamsReader.class);

    private final String name;
    private final JedisClient jedis;
    private final String consumerGroup;
    private final transient CounterMetricsHandler counterMetricsHandler;
    /**
     * This is the base class's own map, not a copy. Removing a key drops that split's state, and
     * wrapRecords uses it to discard records of splits no longer held.
     */
    private final Map<String, ?> splitStates;

    @VisibleForTesting
    @Getter(AccessLevel.PACKAGE)
    private final List<Tuple2<RedisStreamsSplit, SplitFinishedReason>> finishedSplits = new ArrayList<>();
    /**
     * Splits held at each snapshot, keyed by checkpoint id, kept until that checkpoint or a later
     * one completes successfully.
     */
    private final Map<Long, List<RedisStreamsSplit>> pendingSplits = new HashMap<>();
    private final Map<Long, List<Tuple2<RedisStreamsSplit, SplitFinishedReason>>> pendingFinishedSplits =
            new HashMap<>();

    public RedisStreamsReader(String name, RedisStreamsFetcherManager splitFetcherManager,
            RedisStreamsRecordEmitter<T> recordEmitter, SourceReaderContext context, JedisClient jedis,
            String consumerGroup, CounterMetricsHandler counterMetricsHandler) {
        super(splitFetcherManager, recordEmitter, recordEmitter, context.getConfiguration(), context);
        // This must run after the super constructor, because it reads a field of the base
        // instance.
        this.splitStates = getSplitStates();
        this.name = name;
        this.jedis = jedis;
        this.consumerGroup = consumerGroup;
        this.counterMetricsHandler = counterMetricsHandler;
    }

    @Override
    public void start() {
        LOG.info(name, "Starting RedisStreamsReader");
        RedisStreamsFetcherManager fetcherManager = (RedisStreamsFetcherManager) splitFetcherManager;
        // The cast relies on the constructor's parameter type. Removed splits come back through
        // removeSplits, and each taken batch is passed through wrapRecords.
        fetcherManager.setSplitsRemovedCallback(this::removeSplits);
        fetcherManager.getElementsQueue().setOperator(this::wrapRecords);
        RedisStreamsRecordEmitter<T> emitter = (RedisStreamsRecordEmitter<T>) this.recordEmitter;
        // Reports how many emitted entry ids are still waiting to be acknowledged.
        context.metricGroup().gauge("pendingAck", emitter::getTotalPendingCount);
        // The coordinator receives the held splits before the base reader starts fetching.
        context.sendSourceEventToCoordinator(new ReaderRestoredEvent(getSplits()));
        super.start();
    }

    @Override
    protected void onSplitFinished(Map<String, RedisStreamsSplitState> finishedSplitIds) {
        for (RedisStreamsSplitState splitState : finishedSplitIds.values()) {
            // Splits the base reader reports as finished are tagged GONE; splits removed on
            // request are tagged EOF in removeSplits.
            finishedSplits.add(Tuple2.of(splitState.toSplit(), SplitFinishedReason.GONE));
        }
    }

    @Override
    public void handleSourceEvents(SourceEvent sourceEvent) {
        if (sourceEvent instanceof FinishSplitEvent) {
            FinishSplitEvent event = (FinishSplitEvent) sourceEvent;
            LOG.info(name, "Received finish split event {}", event);
            List<RedisStreamsSplit> splitsToRemove =
                    getSplits().stream().filter(split -> split.groupId().equals(event.getGroupId())).toList();
            splitFetcherManager.removeSplits(splitsToRemove);
        }
    }

    @Override
    protected RedisStreamsSplitState initializedState(RedisStreamsSplit split) {
        return new RedisStreamsSplitState(split);
    }

    @Override
    protected RedisStreamsSplit toSplitType(String splitId, RedisStreamsSplitState splitState) {
        return splitState.toSplit();
    }

    @Override
    public List<RedisStreamsSplit> snapshotState(long checkpointId) {
        LOG.debug(name, "Snapshotting state for checkpoint {}", checkpointId);
        List<RedisStreamsSplit> splits = getSplits();
        // Copies are stored so later changes to the held or finished splits do not alter what this
        // checkpoint recorded. Clearing afterwards puts each finished split into exactly one
        // checkpoint.
        pendingSplits.put(checkpointId, new ArrayList<>(splits));
        pendingFinishedSplits.put(checkpointId, new ArrayList<>(finishedSplits));
        finishedSplits.clear();
        counterMetricsHandler.saveCurrentDeltas(checkpointId);
        return splits;
    }

    @Override
    public void notifyCheckpointComplete(long checkpointId) throws Exception {
        // Collects every pending checkpoint id at or below the completed one, from either map. For
        // example, with pending 3, 5 and 7, completing 5 handles 5 and 3 together, and 7 stays
        // pending. A checkpoint whose own notification never arrives is therefore handled with a
        // later one.
        List<Long> checkpointIds = Stream.concat(pendingSplits.keySet().stream(), pendingFinishedSplits.keySet().stream())
                .distinct().filter(id -> id <= checkpointId).sorted(Comparator.reverseOrder()).toList();
        if (checkpointIds.isEmpty()) {
            return;
        }
        Set<RedisStreamsSplit> splits = new HashSet<>();
        Set<Tuple2<RedisStreamsSplit, SplitFinishedReason>> finishedSplits = new HashSet<>();
        for (long id : checkpointIds) {
            splits.addAll(pendingSplits.getOrDefault(id, List.of()));
            finishedSplits.addAll(pendingFinishedSplits.getOrDefault(id, List.of()));
        }
        Set<RedisStreamsSplit> checkpointSplits = new HashSet<>();
        // Finished splits are included so the entries they emitted are acknowledged even though
        // the reader no longer holds them.
        checkpointSplits.addAll(finishedSplits.stream().map(t -> t.f0).toList());
        checkpointSplits.addAll(splits);
        RedisStreamsRecordEmitter<T> recordEmitter = (RedisStreamsRecordEmitter<T>) this.recordEmitter;
        Stream<RedisStreamsSplit> allPendingSplits = Stream.concat(
                pendingSplits.values().stream().flatMap(List::stream),
                pendingFinishedSplits.values().stream().flatMap(List::stream).map(t -> t.f0));
        // Keeps pending ids only for splits that some pending checkpoint still refers to,
        // including later checkpoints that have not completed yet, and for splits this reader
        // holds now, which may have been assigned after the last snapshot.
        recordEmitter.clearStalePendingIds(Stream.concat(allPendingSplits.map(RedisStreamsSplit::splitId),
                splitStates.keySet().stream()).collect(Collectors.toSet()));
        LOG.debug(name, "Acknowledging pending ids for checkpoint {}", checkpointId);
        try {
            for (RedisStreamsSplit split : checkpointSplits) {
                String splitId = split.splitId();
                StreamEntryID lastEmittedId = split.getLastEmittedId();
                // A split that has emitted nothing has no ids to acknowledge.
                if (lastEmittedId == null) {
                    continue;
                }
                List<StreamEntryID> allPendingIds = recordEmitter.getPendingIds(splitId);
                // The binary search works because the emitter appends ids in emission order. A
                // negative index means the last emitted id is not in the list, for example after
                // its list was cleared as stale, so nothing is acknowledged for this split.
                int index = Collections.binarySearch(allPendingIds, lastEmittedId);
                if (index < 0) {
                    continue;
                }
                // For example, pending ids 1-0, 2-0, 3-0 and 4-0 with last emitted id 2-0 give
                // index 1. Then 1-0 and 2-0 are acknowledged, and 3-0 and 4-0 wait for a later
                // checkpoint.
                List<StreamEntryID> pendingIds = allPendingIds.subList(0, index + 1);
                LOG.debug(name, "Found {} pending ids for split {}", pendingIds.size(), splitId);
                // The stream name is everything before the last '@' of the split id; for example
                // "orders@x" gives "orders".
                String streamName = splitId.substring(0, splitId.lastIndexOf('@'));
                StreamEntryID[] ids = pendingIds.toArray(new StreamEntryID[0]);
                try (PipelineClient pipeline = jedis.pipelined()) {
                    Supplier<Long> ackResponse = pipeline.xack(streamName, consumerGroup, ids);
                    Supplier<Long> delResponse = pipeline.xdel(streamName, ids);
                    // Both commands go out in one pipeline, and the responses are read only after
                    // sync.
                    pipeline.sync();
                    LOG.info(name, "Acknowledged {} and deleted {} pending ids for split {}",
                            ackResponse.get(), delResponse.get(), splitId);
                }
                // Clearing the sublist removes these ids from the emitter's stored list, because
                // getPendingIds returns that list itself when one exists.
                pendingIds.clear();
            }
            for (Tuple2<RedisStreamsSplit, SplitFinishedReason> split : finishedSplits) {
                LOG.info(name, "Notifying coordinator of finished split {}", split);
                // The coordinator hears of finished splits only after every acknowledgement above
                // has succeeded.
                context.sendSourceEventToCoordinator(new SplitFinishedEvent(split.f0, split.f1));
            }
            counterMetricsHandler.writePendingDeltas(checkpointId);
        } catch (Exception e) {
            throw new IOException("Failed to acknowledge pending ids for checkpoint " + checkpointId, e);
        }
        // Pending entries are dropped only after the whole batch succeeded.
        for (long id : checkpointIds) {
            pendingSplits.remove(id);
            pendingFinishedSplits.remove(id);
        }
    }

    @Override
    public void close() throws Exception {
        LOG.info(name, "Closing RedisStreamsReader");
        // Errors while closing the Redis client are ignored, so the base reader is still closed.
        IOUtils.closeQuietly(jedis);
        super.close();
    }

    List<RedisStreamsSplit> getSplits() {
        // This calls the base implementation directly, so pendingSplits, finishedSplits and the
        // metric deltas are left untouched.
        return super.snapshotState(0L);
    }

    /**
     * The fetcher manager calls this after removing splits. Dropping their state also makes
     * wrapRecords discard any of their records still queued.
     */
    void removeSplits(List<RedisStreamsSplit> splits) {
        for (RedisStreamsSplit split : splits) {
            finishedSplits.add(Tuple2.of(split, SplitFinishedReason.EOF));
        }
        splits.forEach(split -> splitStates.remove(split.splitId()));
    }

    private RecordsWithSplitIds<StreamEntry> wrapRecords(RecordsWithSplitIds<StreamEntry> records) {
        // Records whose split id is no longer in splitStates are filtered out.
        return new FilteredRecordsWithSplitIds<>(records, splitStates::containsKey);
    }

    private Map<String, ?> getSplitStates() {
        try {
            Field splitStatesField = SourceReaderBase.class.getDeclaredField("splitStates");
            splitStatesField.setAccessible(true);
            // The unchecked cast is enough because only the map's keys are used here.
            return (Map<String, ?>) splitStatesField.get(this);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException("Failed to get splitStates via reflection", e);
        }
    }

    /**
     * EOF marks splits removed through removeSplits; GONE marks splits the base reader reported
     * finished.
     */
    public enum SplitFinishedReason {
        EOF, GONE
    }

    @Getter
    @AllArgsConstructor
    @ToString
    public static class SplitFinishedEvent implements SourceEvent {
        private final RedisStreamsSplit split;
        private final SplitFinishedReason reason;
    }

    @Getter
    @AllArgsConstructor
    @ToString
    public static class FinishSplitEvent implements SourceEvent {
        private final String groupId;
    }

    @Getter
    @AllArgsConstructor
    @ToString
    public static class ReaderRestoredEvent implements SourceEvent {
        private final List<RedisStreamsSplit> splits;
    }

}
