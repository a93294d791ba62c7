/*
 * Reads Redis stream entries through a consumer group for a Flink source, one split per stream,
 * and groups them by split id. Each fetch first ensures the consumer group exists on every split's
 * stream, then drains pending entries, then reads undelivered entries with a blocking XREADGROUP,
 * all within one batch size and one batch timeout. Pending entries are taken either by
 * auto-claiming the whole group's pending list (non-shareable splits) or by first taking over
 * entries of unused consumer ids and then re-reading this consumer's own history (shareable
 * splits). The splits list, the pending-offset map and the initialized and finished sets are
 * shared between handleSplitsChanges, which fills them, and fetch, which reads and prunes them.
 */
package com.redis.rdi.sources.redisstreams;

import com.redis.rdi.clients.redis.JedisClient;
import com.redis.rdi.clients.redis.RedisErrors;
import com.redis.rdi.common.NamedLogger;
import com.redis.rdi.common.NamedLoggerFactory;
import com.redis.rdi.metrics.ConnectedMetric;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Getter;

import org.apache.flink.annotation.VisibleForTesting;
import org.apache.flink.connector.base.source.reader.RecordsBySplits;
import org.apache.flink.connector.base.source.reader.RecordsWithSplitIds;
import org.apache.flink.connector.base.source.reader.splitreader.SplitReader;
import org.apache.flink.connector.base.source.reader.splitreader.SplitsAddition;
import org.apache.flink.connector.base.source.reader.splitreader.SplitsChange;
import org.apache.flink.connector.base.source.reader.splitreader.SplitsRemoval;
import org.apache.flink.util.IOUtils;

import redis.clients.jedis.StreamEntryID;
import redis.clients.jedis.authentication.JedisAuthenticationException;
import redis.clients.jedis.exceptions.JedisAccessControlException;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.params.XAutoClaimParams;
import redis.clients.jedis.params.XClaimParams;
import redis.clients.jedis.params.XPendingParams;
import redis.clients.jedis.params.XReadGroupParams;
import redis.clients.jedis.resps.StreamEntry;
import redis.clients.jedis.resps.StreamPendingEntry;

public class RedisStreamsSplitReader implements SplitReader<StreamEntry, RedisStreamsSplit> {

    private static final NamedLogger LOG = NamedLoggerFactory.getLogger(RedisStreamsSplitReader.class);

    /**
     * Used three ways: as the start id when creating a group, so a new group sees the stream's
     * whole history; as the initial pending offset of a new split; and as the XAUTOCLAIM cursor
     * value that means the scan has wrapped around.
     */
    public static final StreamEntryID ZERO_ENTRY = new StreamEntryID("0-0");

    /**
     * Minimum gap, 20 seconds, between two throughput log lines in logFetchedCount.
     */
    private static final long LOG_INTERVAL_MS = 20000;

    private final String name;

    private final JedisClient jedis;

    private final String consumerGroup;

    private final String consumerName;

    private final int batchSize;

    private final Duration batchTimeout;

    /**
     * Together with parallelism and maxParallelism, selects which consumer names this subtask
     * takes over for shareable splits.
     */
    private final int subtaskId;

    private final int parallelism;

    private final int maxParallelism;

    private final ConnectedMetric connectedMetric;

    /**
     * Records fetched since the last throughput log line; reset each time that line is written.
     */
    private long fetchedCount;

    private long lastLogTimeMs;

    @VisibleForTesting
    @Getter(AccessLevel.PACKAGE)
    private final List<RedisStreamsSplit> splits = new ArrayList<>();

    // Tracks the offsets from which to read pending messages for each split
    @VisibleForTesting
    @Getter(AccessLevel.PACKAGE)
    private final Map<String, StreamEntryID> splitPendingOffsets = new HashMap<>();

    /**
     * Split ids whose consumer group was created or found to exist, so XGROUP CREATE runs once per
     * split rather than on every fetch.
     */
    @VisibleForTesting
    @Getter(AccessLevel.PACKAGE)
    private final Set<String> initializedSplits = new HashSet<>();

    /**
     * Split ids dropped as duplicates in handleSplitsChanges, held until the next fetch reports
     * them as finished.
     */
    @VisibleForTesting
    @Getter(AccessLevel.PACKAGE)
    private final Set<String> finishedSplits = new HashSet<>();

    public RedisStreamsSplitReader(String name, JedisClient jedis, String consumerGroup, int batchSize,
            Duration batchTimeout, int subtaskId, int parallelism, int maxParallelism, ConnectedMetric connectedMetric) {
        this.name = name;
        this.jedis = jedis;
        this.consumerGroup = consumerGroup;
        // The consumer name depends only on the subtask id, so the same subtask reuses the same
        // consumer and its pending list, and other subtasks' names can be rebuilt in
        // claimPendingEntries.
        this.consumerName = "consumer-" + subtaskId;
        this.batchSize = batchSize;
        this.batchTimeout = batchTimeout;
        this.subtaskId = subtaskId;
        this.parallelism = parallelism;
        this.maxParallelism = maxParallelism;
        this.connectedMetric = connectedMetric;
        this.lastLogTimeMs = System.currentTimeMillis();
    }

    @Override
    public RecordsWithSplitIds<StreamEntry> fetch() throws IOException {
        // A copy is returned so that clearing the field later does not empty the result; fetch
        // also adds to this copy when a split's stream turns out to be missing.
        Set<String> finishedSplits = new HashSet<>(this.finishedSplits);

        // With no splits there is nothing to read, but splits dropped as duplicates must still be
        // reported as finished.
        if (splits.isEmpty()) {
            this.finishedSplits.clear();
            return new RecordsBySplits<>(Map.of(), finishedSplits);
        }

        Map<String, Collection<StreamEntry>> records = new HashMap<>();
        try {
            ensureConsumerGroups();

            List<String> splitIds = splits.stream().map(RedisStreamsSplit::splitId).toList();
            LOG.trace(name, "Fetching records for splits {}", splitIds);
            // One deadline for both phases: with a 500 ms timeout, if claiming pending entries
            // takes 200 ms, reading new entries blocks for at most the remaining 300 ms.
            long cutoffTime = System.currentTimeMillis() + batchTimeout.toMillis();

            // First, drain our pending entries queue
            int count = claimPendingEntries(records, batchSize, cutoffTime);
            if (count > 0) {
                LOG.debug(name, "Claimed {} pending entries for splits {}", count, splitIds);
            }

            // Read new entries if needed
            count = readNewEntries(records, batchSize - count, cutoffTime);
            // readNewEntries was given batchSize minus the claimed count, so with a batch size of
            // 100 and 30 claimed entries it returns at most 70, and none when the claims already
            // filled the batch.
            if (count > 0) {
                LOG.debug(name, "Read {} new entries for splits {}", count, splitIds);
            }

            // Marked connected only after both phases have finished talking to Redis.
            connectedMetric.setConnected();
            logFetchedCount(records);
        } catch (JedisConnectionException | JedisAuthenticationException | JedisAccessControlException e) {
            // Connection and authentication failures keep every split and surface as IOException,
            // so the fetch can be retried.
            connectedMetric.setDisconnected();
            throw new IOException("Failed to fetch stream entries", e);
        } catch (Exception e) {
            // Other errors are mapped to one split: a group-creation failure that needs the key
            // carries its split, and a no-such-key error names the stream, which is looked up
            // among current splits. Anything that maps to no split is rethrown.
            String splitId;
            if (RedisErrors.isXgroupRequiresKey(e.getMessage()) && e instanceof SplitReaderException) {
                splitId = ((SplitReaderException) e).getSplit().splitId();
            } else {
                String streamKey = RedisErrors.getNoSuchKeyKey(e.getMessage());
                splitId = streamKey != null ? getSplitWithStreamName(streamKey) : null;
            }
            if (splitId == null) {
                throw new IOException("Failed to fetch stream entries", e);
            }
            // Records already collected in this fetch are still returned, together with the
            // finished id.
            LOG.info(name, "Marking split {} as finished", splitId);
            finishedSplits.add(splitId);
            // All per-split state is removed so later fetches neither read nor report this split
            // again.
            splits.removeIf(split -> split.splitId().equals(splitId));
            splitPendingOffsets.remove(splitId);
            initializedSplits.remove(splitId);
        }

        // Cleared only on the non-throwing path, so duplicate ids from handleSplitsChanges stay
        // queued if the fetch fails.
        this.finishedSplits.clear();
        return new RecordsBySplits<>(records, finishedSplits);
    }

    @Override
    public void handleSplitsChanges(SplitsChange<RedisStreamsSplit> splitsChanges) {
        if (splitsChanges instanceof SplitsAddition) {
            List<RedisStreamsSplit> newSplits = new ArrayList<>(splitsChanges.splits());
            LOG.debug(name, "Handling splits addition of {} before dedup", newSplits);

            // Dedup by group id: a new split is kept only if no current split and no earlier new split
            // has the same group id. Dropped splits are reported as finished.
            Set<String> groupIds = splits.stream().map(RedisStreamsSplit::groupId).collect(Collectors.toSet());
            // Example: with a current split in group A and new splits A1, B1, B2 (groups A, B, B),
            // A1 is dropped because A is taken, B1 is kept, and B2 is dropped because B was
            // already seen.
            Set<String> seenGroupIds = new HashSet<>();
            Iterator<RedisStreamsSplit> iterator = newSplits.iterator();
            while (iterator.hasNext()) {
                RedisStreamsSplit split = iterator.next();
                String groupId = split.groupId();
                // The set add runs only for group ids absent from the current splits, so a dropped
                // split never claims its group id.
                if (!groupIds.contains(groupId) && seenGroupIds.add(groupId)) {
                    continue;
                }
                iterator.remove();
                finishedSplits.add(split.splitId());
            }

            // Add the new splits to the current splits
            LOG.info(name, "Adding splits {} to current splits {}", newSplits, splits);
            splits.addAll(newSplits);

            // New splits start at offset 0-0 so the first fetch scans their pending entries from
            // the start.
            newSplits.forEach(newSplit -> splitPendingOffsets.put(newSplit.splitId(), ZERO_ENTRY));
        } else if (splitsChanges instanceof SplitsRemoval) {
            var oldSplits = splitsChanges.splits();
            LOG.info(name, "Removing splits {} from current splits {}", oldSplits, splits);
            // Removal matches by split equality, while the map and sets below are keyed by split
            // id.
            splits.removeAll(oldSplits);
            oldSplits.forEach(oldSplit -> splitPendingOffsets.remove(oldSplit.splitId()));
            // Clearing the initialized flag makes a later re-added split check its consumer group
            // again, and clearing the finished flag stops a removed split from being reported as
            // finished.
            initializedSplits.removeAll(oldSplits.stream().map(RedisStreamsSplit::splitId).toList());
            finishedSplits.removeAll(oldSplits.stream().map(RedisStreamsSplit::splitId).toList());
        }
    }

    /**
     * Nothing is interrupted here; the blocking read in fetch is limited by the batch timeout.
     */
    @Override
    public void wakeUp() {
    }

    @Override
    public void close() {
        LOG.info(name, "Closing RedisStreamsSplitReader");
        // Exceptions while closing the client are suppressed.
        IOUtils.closeQuietly(jedis);
    }

    /**
     * Creates the group at id 0-0 for each split not yet initialized. An "already exists" error
     * counts as success; other errors are wrapped with their split so fetch can finish just that
     * split.
     */
    private void ensureConsumerGroups() {
        for (RedisStreamsSplit split : splits) {
            if (initializedSplits.contains(split.splitId())) {
                continue;
            }
            try {
                String streamName = split.getStreamName();
                jedis.xgroupCreate(streamName, consumerGroup, ZERO_ENTRY);
                LOG.info(name, "Created consumer group {} for stream {}", consumerGroup, streamName);
            } catch (JedisConnectionException | JedisAuthenticationException | JedisAccessControlException e) {
                // Rethrown as is, so fetch marks the connection as down.
                throw e;
            } catch (Exception e) {
                if (!RedisErrors.isConsumerGroupAlreadyExists(e.getMessage())) {
                    throw new SplitReaderException(e.getMessage(), split, e);
                }
            }
            // Reached only when the group was created or already existed.
            initializedSplits.add(split.splitId());
        }
    }

    // Reads pending entries until there are no more pending entries in any splits to read, but only up to certain thresholds:
    // - maxCount, which should be set to the maximum number of records to return in a single fetch call (batch size)
    // - cutoffTime, which is the time to stop fetching records even if all pending entries haven't been read yet.
    //   - This method is generally called in fetch, which must terminate within a certain time.
    private int claimPendingEntries(Map<String, Collection<StreamEntry>> records, int maxCount, long cutoffTime) {
        int count = 0;
        // Each round visits every split that still has pending entries; a split leaves the map
        // once its pending entries are exhausted, so the loop ends when all are drained, the batch
        // is full or the deadline passes.
        while (!splitPendingOffsets.isEmpty() && count < maxCount && System.currentTimeMillis() < cutoffTime) {
            for (RedisStreamsSplit split : splits) {
                String splitId = split.splitId();
                String streamName = split.getStreamName();

                // Only read if this split still has pending messages
                if (!splitPendingOffsets.containsKey(splitId)) {
                    continue;
                }
                StreamEntryID offset = splitPendingOffsets.get(splitId);

                StreamEntryID newOffset = offset;
                List<StreamEntry> entries = List.of();
                boolean hasPending = true;
                if (!split.isShareable()) {
                    // Auto-claim all pending entries of the group for this split, starting from the current offset
                    Entry<StreamEntryID, List<StreamEntry>> result = readAllPendingEntries(streamName, offset,
                            maxCount - count);
                    // XAUTOCLAIM with a minimum idle time of 0 takes any pending entry of the
                    // group, whatever its owner; the returned id is where the next call continues,
                    // and 0-0 means the scan is complete.
                    newOffset = result.getKey();
                    entries = result.getValue();
                    hasPending = !newOffset.equals(ZERO_ENTRY);
                } else {
                    // Take over pending entries of consumers whose ids are not used by any subtask
                    // at the current parallelism
                    if (offset.equals(ZERO_ENTRY)) {
                        // Takeover runs only on the first pass, when the offset is still 0-0.
                        int numClaimed = 0;
                        // Example: subtask 1 with parallelism 2 and maxParallelism 8 takes over
                        // consumer-3, consumer-5 and consumer-7, ids that no subtask uses at this
                        // parallelism.
                        for (int id = subtaskId + parallelism; id < maxParallelism; id += parallelism) {
                            List<StreamEntryID> ids = claimConsumerPendingEntries(streamName, "consumer-" + id);
                            numClaimed += ids.size();
                        }
                        LOG.info(name, "Claimed {} entries of inactive consumers for split {}", numClaimed, splitId);
                    }

                    // Read pending messages of just this consumer
                    List<Entry<String, List<StreamEntry>>> result = readOwnPendingEntries(streamName, offset,
                            maxCount - count);
                    // XREADGROUP with a concrete id returns this consumer's own pending entries
                    // after that id, including those just taken over; the offset moves to the last
                    // returned id so the next round continues after it.
                    if (result != null && !result.isEmpty()) {
                        entries = result.get(0).getValue();
                        if (!entries.isEmpty()) {
                            newOffset = entries.get(entries.size() - 1).getID();
                        }
                    }
                    // The split has no more own pending entries once XREADGROUP returns nothing
                    hasPending = !entries.isEmpty();
                }

                if (!entries.isEmpty()) {
                    records.computeIfAbsent(splitId, k -> new ArrayList<>()).addAll(entries);
                    count += entries.size();
                }

                // Keeping the advanced offset lets the next round, or the next fetch, resume where
                // this one stopped.
                if (hasPending) {
                    splitPendingOffsets.put(splitId, newOffset);
                } else {
                    splitPendingOffsets.remove(splitId);
                }

                // Leaves only the inner loop; the outer while condition then fails on the same
                // thresholds.
                if (count >= maxCount || System.currentTimeMillis() >= cutoffTime) {
                    break;
                }
            }
        }
        return count;
    }

    private int readNewEntries(Map<String, Collection<StreamEntry>> records, int maxCount, long cutoffTime) {
        int count = 0;

        Map<String, StreamEntryID> streamOffsets = new HashMap<>();
        Map<String, String> streamSplits = new HashMap<>();
        for (RedisStreamsSplit split : splits) {
            // The undelivered-entry id asks for entries never delivered to any consumer of the
            // group, so nothing claimed above is read twice.
            streamOffsets.put(split.getStreamName(), StreamEntryID.XREADGROUP_UNDELIVERED_ENTRY);
            // Maps each stream back to its split id so results can be grouped per split.
            streamSplits.put(split.getStreamName(), split.splitId());
        }

        while (count < maxCount && System.currentTimeMillis() < cutoffTime) {
            // A block time of 0 would block indefinitely, so always block for at least 1 ms
            List<Entry<String, List<StreamEntry>>> result = readEntries(streamOffsets, maxCount - count,
                    Math.max(1L, cutoffTime - System.currentTimeMillis()));

            // A null result means the block timed out without entries; the loop retries until the
            // deadline.
            if (result == null) {
                continue;
            }

            for (Entry<String, List<StreamEntry>> entry : result) {
                String streamName = entry.getKey();
                String splitId = streamSplits.get(streamName);

                List<StreamEntry> entries = entry.getValue();
                if (!entries.isEmpty()) {
                    records.computeIfAbsent(splitId, k -> new ArrayList<>()).addAll(entries);
                    count += entries.size();
                }
            }
        }

        return count;
    }

    private Entry<StreamEntryID, List<StreamEntry>> readAllPendingEntries(String streamName, StreamEntryID offset,
            int count) {
        // The count caps how many pending entries one XAUTOCLAIM call takes.
        XAutoClaimParams params = new XAutoClaimParams().count(count);
        return jedis.xautoclaim(streamName, consumerGroup, consumerName, 0, offset, params);
    }

    private List<Entry<String, List<StreamEntry>>> readOwnPendingEntries(String streamName, StreamEntryID offset,
            int count) {
        XReadGroupParams params = new XReadGroupParams().count(count);
        return jedis.xreadGroup(consumerGroup, consumerName, params, Map.of(streamName, offset));
    }

    /**
     * Repeatedly lists up to batchSize pending entries of the given consumer and claims them for
     * this reader's consumer with a minimum idle time of 0, asking only for ids. Each claim moves
     * entries out of the other consumer's pending list, so the next XPENDING returns the next
     * batch; the loop stops when that list or a claim comes back empty.
     */
    private List<StreamEntryID> claimConsumerPendingEntries(String streamName, String consumerName) {
        List<StreamEntryID> allClaimedIds = new ArrayList<>();
        while (true) {
            XPendingParams pendingParams = new XPendingParams().count(batchSize).consumer(consumerName);
            List<StreamPendingEntry> entries = jedis.xpending(streamName, consumerGroup, pendingParams);
            if (entries == null || entries.isEmpty()) {
                break;
            }

            XClaimParams claimParams = new XClaimParams();
            StreamEntryID[] ids = entries.stream().map(StreamPendingEntry::getID).toArray(StreamEntryID[]::new);

            // Claim the pending entries for this consumer
            List<StreamEntryID> claimedIds = jedis.xclaimJustId(streamName, consumerGroup, this.consumerName, 0,
                    claimParams, ids);
            if (claimedIds == null || claimedIds.isEmpty()) {
                break;
            }

            allClaimedIds.addAll(claimedIds);
        }

        return allClaimedIds;
    }

    private List<Entry<String, List<StreamEntry>>> readEntries(Map<String, StreamEntryID> streamOffsets, int count,
            long blockMs) {
        // The block time is cast to int for the parameter object.
        XReadGroupParams params = new XReadGroupParams().count(count).block((int) blockMs);
        return jedis.xreadGroup(consumerGroup, consumerName, params, streamOffsets);
    }

    /**
     * Returns the id of the first split reading the given stream, or null when no current split
     * reads it.
     */
    private String getSplitWithStreamName(String streamName) {
        return splits.stream().filter(split -> split.getStreamName().equals(streamName)).map(RedisStreamsSplit::splitId)
                .findFirst().orElse(null);
    }

    /**
     * Accumulates across fetch calls and logs once at least 20 seconds have passed; for example,
     * 5000 records over 23,400 ms log as 5000 records in 23 seconds, because the division
     * truncates.
     */
    private void logFetchedCount(Map<String, Collection<StreamEntry>> records) {
        fetchedCount += records.values().stream().mapToInt(Collection::size).sum();
        long now = System.currentTimeMillis();
        long elapsedTimeMs = now - lastLogTimeMs;
        if (elapsedTimeMs >= LOG_INTERVAL_MS) {
            LOG.info(name, "Fetched {} records in {} seconds", fetchedCount, elapsedTimeMs / 1000);
            fetchedCount = 0;
            lastLogTimeMs = now;
        }
    }

    /**
     * Carries the split whose consumer group could not be created, so fetch can mark that one
     * split finished.
     */
    @Getter
    private static class SplitReaderException extends RuntimeException {
        private final RedisStreamsSplit split;

        public SplitReaderException(String message, RedisStreamsSplit split, Throwable cause) {
            super(message, cause);
            this.split = split;
        }

    }

}
