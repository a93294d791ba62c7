/*
 * Accumulates, per stream and operation code, how many commands Redis rejected, and turns those
 * counts into counter corrections in a Redis hash. trackFailedCommand records each failure,
 * skipping commands without a stream name and repeats of an already seen deduplication id.
 * writeDeltas converts the counts into increments of a rejected counter and decrements of the
 * matching success counter, sent as HINCRBY calls in one pipeline. State is discarded only after a
 * successful write, so after a failed write the old counts are sent together with those gathered
 * before the next call.
 */
package com.redis.rdi.sinks.redisapplier;

import com.redis.rdi.clients.redis.JedisClient;
import com.redis.rdi.clients.redis.PipelineClient;
import com.redis.rdi.commands.AbstractCommand;
import com.redis.rdi.commands.RedisCommand;
import com.redis.rdi.common.NamedLogger;
import com.redis.rdi.common.NamedLoggerFactory;
import com.redis.rdi.models.ChangeEvent;
import com.redis.rdi.models.OpCode;

import java.io.Closeable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import lombok.RequiredArgsConstructor;

import org.apache.flink.util.IOUtils;

@RequiredArgsConstructor
public class RejectedCounterHandler implements Closeable {

    private static final NamedLogger LOG = NamedLoggerFactory.getLogger(RejectedCounterHandler.class);

    private final String name;
    private final JedisClient jedis;
    private final String countersKey;

    /**
     * Deduplication ids counted since the last successful write; a command whose id is already
     * present is not counted again.
     */
    private Set<Long> deduplicationIds = new HashSet<>();
    private Map<String, Map<OpCode, Long>> recordCounts = new HashMap<>();

    public void trackFailedCommand(RedisCommand<?> command) {
        ChangeEvent event = command.getEvent();
        if (event == null || event.getStreamName() == null) {
            return;
        }

        if (command instanceof AbstractCommand<?> abstractCommand) {
            if (abstractCommand.getDeduplicationId() != null && !deduplicationIds.add(abstractCommand.getDeduplicationId())) {
                return;
            }
        }

        // e.g. two failed UPDATE commands on stream s give recordCounts {s: {UPDATE: 2}}.
        recordCounts.computeIfAbsent(event.getStreamName(), k -> new HashMap<>())
                .merge(event.getOpCode(), 1L, Long::sum);
    }

    public void writeDeltas() {
        if (recordCounts.isEmpty()) {
            return;
        }

        Map<String, Long> counterDeltas = new HashMap<>();
        for (Map.Entry<String, Map<OpCode, Long>> streamEntry : recordCounts.entrySet()) {
            String streamName = streamEntry.getKey();
            for (Map.Entry<OpCode, Long> opCodeEntry : streamEntry.getValue().entrySet()) {
                addCounterDeltas(counterDeltas, streamName, opCodeEntry.getKey(), opCodeEntry.getValue());
            }
        }

        // Both collections are replaced only on success; on failure they keep growing and the
        // combined totals are sent on the next call.
        if (!counterDeltas.isEmpty() && writeDeltasToRedis(counterDeltas)) {
            deduplicationIds = new HashSet<>();
            recordCounts = new HashMap<>();
        }
    }

    private void addCounterDeltas(Map<String, Long> deltas, String streamName, @Nullable OpCode opCode, long count) {
        // e.g. a count of 2 for UPDATE on stream s yields s:rejected +2 and s:updated -2, moving
        // the same amount from the success counter to the rejected one.
        deltas.merge(streamName + ":rejected", count, Long::sum);
        String successCounterName = getSuccessCounterName(opCode);
        // A null op code only increments the rejected counter.
        if (successCounterName != null) {
            deltas.merge(streamName + ":" + successCounterName, -count, Long::sum);
        }
    }

    @Nullable
    private String getSuccessCounterName(@Nullable OpCode opCode) {
        if (opCode == null) {
            return null;
        }
        return switch (opCode) {
            // READ failures adjust the inserted counter, the same as CREATE.
            case CREATE, READ -> "inserted";
            case UPDATE -> "updated";
            case DELETE -> "deleted";
        };
    }

    private boolean writeDeltasToRedis(Map<String, Long> counterDeltas) {
        try (PipelineClient pipeline = jedis.pipelined()) {
            for (Map.Entry<String, Long> entry : counterDeltas.entrySet()) {
                pipeline.hincrBy(countersKey, entry.getKey(), entry.getValue());
            }
            // Any exception, including one thrown while closing the pipeline, is caught and
            // reported as false.
            pipeline.sync();
            return true;
        } catch (Exception e) {
            LOG.warn(name, "Failed to write counter adjustments, will retry on next checkpoint", e);
            return false;
        }
    }

    @Override
    public void close() {
        IOUtils.closeQuietly(jedis);
    }
}
