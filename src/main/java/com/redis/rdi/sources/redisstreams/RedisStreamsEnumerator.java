/*
 * Flink split enumerator that finds Redis keys matching a pattern whose type is stream and hands
 * out one split per stream to source readers. Discovery runs on a worker thread through the
 * context's callAsync, once or on a fixed interval, and its result is handled on the coordinator
 * thread, where the enumerator callbacks that change assignedSplits also run. Each stream's oldest
 * entry, passed through the deserializer and predicate, decides whether its split is shareable.
 * Shareable splits are copied to every reader, while the others go round-robin to one reader each.
 * When a reader reports EOF, the other holders of that group are told to finish, and once the
 * group empties, a next-generation split with the opposite shareability is assigned.
 */
package com.redis.rdi.sources.redisstreams;

import com.redis.rdi.clients.redis.JedisClient;
import com.redis.rdi.common.NamedLogger;
import com.redis.rdi.common.NamedLoggerFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.flink.api.connector.source.SourceEvent;
import org.apache.flink.api.connector.source.SplitEnumerator;
import org.apache.flink.api.connector.source.SplitEnumeratorContext;
import org.apache.flink.api.connector.source.SplitsAssignment;
import org.apache.flink.util.IOUtils;

import redis.clients.jedis.StreamEntryID;
import redis.clients.jedis.resps.StreamEntry;
import redis.clients.jedis.resps.StreamInfo;

public class RedisStreamsEnumerator<T> implements SplitEnumerator<RedisStreamsSplit, RedisStreamsEnumeratorState> {

    private static final NamedLogger LOG = NamedLoggerFactory.getLogger(RedisStreamsEnumerator.class);

    /**
     * Shared across instances; it only picks the reader where round-robin placement of
     * non-shareable splits starts.
     */
    private static final Random RANDOM = new Random();

    private final String name;

    private final RedisStreamsDeserializer<? extends T> deserializer;

    /**
     * Applied to a stream's oldest deserialized entry to decide whether the stream's split is
     * shareable.
     */
    private final Predicate<T> shareableSplitPredicate;

    private final SplitEnumeratorContext<RedisStreamsSplit> context;

    private final JedisClient jedis;

    private final String streamNamePattern;

    private final long discoveryIntervalMs;

    /**
     * Group id to the splits currently handed out for it. A set with more than one element means
     * several readers hold splits of that group. Empty sets are always pruned, so a present key
     * means the group is still being read.
     */
    private final Map<String, Set<RedisStreamsSplit>> assignedSplits;

    /**
     * Groups whose EOF has already been handled, so later EOF events from other holders don't
     * broadcast the finish again. Cleared once the next generation is assigned.
     */
    private final Set<String> finishedGroupIds = new HashSet<>();

    // Metric registries of this enumerator, so a new enumerator registers its gauges again
    private final Set<String> registeredStreamGauges = ConcurrentHashMap.newKeySet();

    /**
     * A gauge is registered once per stream name on this enumerator's metric group. The gauges
     * read these holders, so later updates show up without registering again.
     */
    private final Map<String, AtomicLong> pendingCounts = new ConcurrentHashMap<>();

    /**
     * Time part of each stream's last generated entry ID, in epoch milliseconds; it stays 0 until
     * a stream info call succeeds.
     */
    private final Map<String, AtomicLong> lastArrivalEpochMs = new ConcurrentHashMap<>();

    public RedisStreamsEnumerator(String name, RedisStreamsDeserializer<? extends T> deserializer,
            Predicate<T> shareableSplitPredicate, SplitEnumeratorContext<RedisStreamsSplit> context, JedisClient jedis,
            String streamNamePattern, long discoveryIntervalMs) {
        this.assignedSplits = new HashMap<>();
        this.name = name;
        this.deserializer = deserializer;
        this.shareableSplitPredicate = shareableSplitPredicate;
        this.context = context;
        this.jedis = jedis;
        this.streamNamePattern = streamNamePattern;
        this.discoveryIntervalMs = discoveryIntervalMs;
    }

    public RedisStreamsEnumerator(String name, RedisStreamsDeserializer<? extends T> deserializer,
            Predicate<T> shareableSplitPredicate, SplitEnumeratorContext<RedisStreamsSplit> context, JedisClient jedis,
            String streamNamePattern, long discoveryIntervalMs, RedisStreamsEnumeratorState state) {
        this(name, deserializer, shareableSplitPredicate, context, jedis, streamNamePattern, discoveryIntervalMs);
        // Restores the group-to-splits map from a checkpoint, so discovery skips streams that
        // already have splits.
        this.assignedSplits.putAll(state.getAssignedSplits());
    }

    @Override
    public void start() {
        LOG.info(name, "Starting RedisStreamsEnumerator with state {}", this.assignedSplits);

        // A positive interval polls repeatedly with no initial delay; zero or a negative value
        // discovers streams exactly once.
        if (discoveryIntervalMs > 0) {
            this.context.callAsync(this::discoverStreams, this::handleDiscoveredStreams, 0, discoveryIntervalMs);
        } else {
            this.context.callAsync(this::discoverStreams, this::handleDiscoveredStreams);
        }
    }

    @Override
    public void handleSplitRequest(int subtaskId, @Nullable String requesterHostname) {
        // Splits are pushed by discovery, addReader and finish events, so a request only gets
        // logged.
        LOG.debug(name, "Handling split request from subtask {}", subtaskId);
    }

    @Override
    public void addSplitsBack(List<RedisStreamsSplit> splits, int subtaskId) {
        LOG.info(name, "Adding {} splits back from failed subtask {}", splits.size(), subtaskId);

        // Removes only the returned splits. Copies of a shareable split held by other readers keep
        // the group alive.
        for (RedisStreamsSplit split : splits) {
            Optional.ofNullable(this.assignedSplits.get(split.groupId())).ifPresent(s -> s.remove(split));
        }
        this.assignedSplits.entrySet().removeIf(e -> e.getValue().isEmpty());

        // Reassigns only splits whose group has no holder left. A shareable split returned while
        // other readers still read its group is dropped rather than duplicated.
        List<RedisStreamsSplit> unassignedSplits = splits.stream()
                .filter(s -> !this.assignedSplits.containsKey(s.groupId())).collect(Collectors.toList());
        assignSplits(unassignedSplits, this.context.registeredReaders().keySet().stream().toList());
    }

    @Override
    public void addReader(int subtaskId) {
        LOG.info(name, "Adding reader {}", subtaskId);
        List<RedisStreamsSplit> newSplits = new ArrayList<>();
        // A new reader joins every unfinished shareable group at its current generation.
        // Non-shareable groups stay with their single reader.
        for (Set<RedisStreamsSplit> splits : this.assignedSplits.values()) {
            // All splits in a group share the shareable flag, so any element is enough to check
            // it.
            RedisStreamsSplit split = splits.stream().findFirst().orElse(null);
            if (split != null && split.isShareable() && !this.finishedGroupIds.contains(split.groupId())) {
                RedisStreamsSplit newSplit = createCurrentGenSplit(split);
                newSplits.add(newSplit);
            }
        }
        assignSplits(newSplits, List.of(subtaskId));
    }

    @Override
    public void handleSourceEvent(int subtaskId, SourceEvent sourceEvent) {
        if (!(sourceEvent instanceof RedisStreamsReader.SplitFinishedEvent)) {
            return;
        }
        RedisStreamsReader.SplitFinishedEvent event = (RedisStreamsReader.SplitFinishedEvent) sourceEvent;
        LOG.info(name, "Received split finished event {} from subtask {}", event, subtaskId);
        RedisStreamsSplit split = event.getSplit();
        String groupId = split.groupId();

        // Example: a shareable group held by readers 1, 2 and 3. Reader 1 sends EOF, so readers 2
        // and 3 get a FinishSplitEvent, the group is marked finished, and its set shrinks from 3
        // to 2.
        if (event.getReason() == RedisStreamsReader.SplitFinishedReason.EOF
                && !this.finishedGroupIds.contains(groupId)) {
            Set<RedisStreamsSplit> s = this.assignedSplits.get(groupId);
            if (s != null && s.size() > 1) {
                LOG.info(name, "Received EOF for group {}, notifying readers", groupId);
                RedisStreamsReader.FinishSplitEvent finishEvent = new RedisStreamsReader.FinishSplitEvent(groupId);
                for (Integer readerId : this.context.registeredReaders().keySet()) {
                    if (readerId != subtaskId) {
                        this.context.sendEventToSourceReader(readerId, finishEvent);
                    }
                }
            }
            this.finishedGroupIds.add(groupId);
        }

        // Runs for every reason, not only EOF, so the sender's split always leaves the group.
        Optional.ofNullable(this.assignedSplits.get(groupId)).ifPresent(s -> s.remove(split));
        this.assignedSplits.entrySet().removeIf(e -> e.getValue().isEmpty());

        // Only the event that empties the group moves it on, and only if that event is an EOF. The
        // next generation flips shareability, so gen 0 shareable becomes gen 1 single-reader.
        if (!this.assignedSplits.containsKey(groupId) && event.getReason() == RedisStreamsReader.SplitFinishedReason.EOF) {
            RedisStreamsSplit newSplit = createNextGenSplit(split);
            assignSplits(List.of(newSplit), this.context.registeredReaders().keySet().stream().toList());
            this.finishedGroupIds.remove(split.groupId());
        }
    }

    @Override
    public RedisStreamsEnumeratorState snapshotState(long checkpointId) throws Exception {
        LOG.debug(name, "Snapshotting state for checkpoint {}", checkpointId);
        // The map is passed as is; whether the state object copies it depends on
        // RedisStreamsEnumeratorState.
        return new RedisStreamsEnumeratorState(this.assignedSplits);
    }

    @Override
    public void close() throws IOException {
        LOG.info(name, "Closing RedisStreamsEnumerator");
        IOUtils.closeQuietly(this.jedis);
    }

    private Map<String, Boolean> discoverStreams() throws Exception {
        try {
            Map<String, Boolean> streams = new HashMap<>();
            // Uses the KEYS pattern match. Keys of other types are skipped.
            for (String stream : this.jedis.keys(this.streamNamePattern)) {
                if (!Objects.equals(this.jedis.type(stream), "stream")) {
                    continue;
                }

                // Metrics are refreshed for every stream, including empty ones that get no split.
                updateStreamMetrics(stream);

                // Count 1 over the full ID range returns just the oldest entry.
                List<StreamEntry> entries = this.jedis.xrange(stream, StreamEntryID.MINIMUM_ID,
                        StreamEntryID.MAXIMUM_ID, 1);
                // An empty stream gets no split in this round; a later discovery run picks it up
                // once it has entries.
                if (entries.isEmpty()) {
                    continue;
                }
                T record = null;
                try {
                    record = this.deserializer.deserialize(entries.get(0), stream);
                } catch (Exception e) {
                    LOG.warn(name, "Failed to deserialize stream entry {}", entries.get(0), e);
                }
                // A failed or null deserialization makes the stream non-shareable rather than
                // failing discovery.
                streams.put(stream, record != null && this.shareableSplitPredicate.test(record));
            }
            LOG.debug(name, "Discovered {} streams with pattern {}", streams.size(), this.streamNamePattern);
            return streams;
        } catch (Exception e) {
            // Wrapping any failure makes the handler receive a non-null error instead of a partial
            // map.
            throw new IOException("Failed to discover streams with pattern " + this.streamNamePattern, e);
        }
    }

    private void handleDiscoveredStreams(Map<String, Boolean> streams, Throwable error) {
        if (error != null) {
            LOG.error(name, "Stream discovery failed", error);
            return;
        }

        // Relies on each group id holding its stream name before the last '@'; the derived names
        // keep already assigned streams from getting a second split.
        Set<String> streamNames = this.assignedSplits.keySet().stream()
                .map(g -> g.substring(0, g.lastIndexOf("@"))).collect(Collectors.toSet());
        List<RedisStreamsSplit> newSplits = streams.entrySet().stream()
                .filter(e -> !streamNames.contains(e.getKey()))
                .map(e -> new RedisStreamsSplit(e.getKey(), 0, "", e.getValue()))
                .collect(Collectors.toList());

        if (!newSplits.isEmpty()) {
            assignSplits(newSplits, this.context.registeredReaders().keySet().stream().toList());
        }
    }

    private void updateStreamMetrics(String streamName) {
        // Set.add returns true only the first time a name is seen, so the holders and the two
        // gauges are created once per stream for this enumerator.
        if (registeredStreamGauges.add(streamName)) {
            pendingCounts.put(streamName, new AtomicLong(0));
            lastArrivalEpochMs.put(streamName, new AtomicLong(0L));
            // Gauges read the holder maps on each report, so later set calls are visible without
            // registering again.
            this.context.metricGroup().addGroup("stream", streamName).addGroup("type", "pending").gauge("rdiRecords",
                    () -> pendingCounts.get(streamName).get());
            this.context.metricGroup().addGroup("stream", streamName).addGroup("type", "lastArrival")
                    .gauge("rdiRecords", () -> lastArrivalEpochMs.get(streamName).get());
            LOG.info(name, "Registered stream metrics for stream {}", streamName);
        }
        try {
            StreamInfo streamInfo = this.jedis.xinfoStream(streamName);
            if (streamInfo == null) {
                throw new IllegalStateException("xinfoStream returned null for " + streamName);
            }
            // The holder records the stream's total length from XINFO STREAM.
            pendingCounts.get(streamName).set(streamInfo.getLength());
            StreamEntryID lastGeneratedId = streamInfo.getLastGeneratedId();
            if (lastGeneratedId != null) {
                lastArrivalEpochMs.get(streamName).set(lastGeneratedId.getTime());
            }
        } catch (Exception e) {
            LOG.warn(name, "Failed to get stream info for {}", streamName, e);
        }
    }

    private void assignSplits(List<RedisStreamsSplit> splits, List<Integer> readers) {
        // With no registered readers nothing is recorded, so these splits are lost until discovery
        // or a reader event produces them again.
        if (splits.isEmpty() || readers.isEmpty()) {
            return;
        }
        Map<Integer, List<RedisStreamsSplit>> assignment = new HashMap<>();
        // Example: readers [4, 7, 9] and start index 2 send three non-shareable splits to 9, 4 and
        // then 7.
        int readerIndex = RANDOM.nextInt(readers.size());
        for (RedisStreamsSplit split : splits) {
            if (split.isShareable()) {
                for (int readerId : readers) {
                    // Each reader gets its own copy with a fresh id, so the copies stay distinct
                    // entries in the group's set.
                    RedisStreamsSplit splitCopy = split.copy(generateUniqueId());
                    assignment.computeIfAbsent(readerId, k -> new ArrayList<>()).add(splitCopy);
                }
            } else {
                int readerId = readers.get(readerIndex % readers.size());
                assignment.computeIfAbsent(readerId, k -> new ArrayList<>()).add(split);
                readerIndex++;
            }
        }
        LOG.info(name, "Assigning splits {}", assignment);
        this.context.assignSplits(new SplitsAssignment<>(assignment));
        for (List<RedisStreamsSplit> assignmentSplits : assignment.values()) {
            for (RedisStreamsSplit split : assignmentSplits) {
                // Bookkeeping happens after the context call, so only splits handed to the context
                // are tracked.
                this.assignedSplits.computeIfAbsent(split.groupId(), k -> new HashSet<>()).add(split);
            }
        }
    }

    private RedisStreamsSplit createCurrentGenSplit(RedisStreamsSplit split) {
        // Keeps generation and shareability, so a joining reader reads the same group as the
        // current holders.
        return new RedisStreamsSplit(split.getStreamName(), split.getGeneration(), "",
                split.isShareable());
    }

    private RedisStreamsSplit createNextGenSplit(RedisStreamsSplit split) {
        return new RedisStreamsSplit(split.getStreamName(), split.getGeneration() + 1, "",
                !split.isShareable());
    }

    private static String generateUniqueId() {
        // Takes the first 8 hex characters of a random UUID after removing dashes.
        return UUID.randomUUID().toString().replace("-", "").substring(0, 8);
    }
}
