package com.redis.rdi.functions;

import com.redis.rdi.commands.AbstractCommand;
import com.redis.rdi.commands.ExpireCommand;
import com.redis.rdi.commands.RedisCommand;
import com.redis.rdi.common.CloseableCloser;
import com.redis.rdi.common.NamedLogger;
import com.redis.rdi.common.NamedLoggerFactory;
import com.redis.rdi.models.ChangeEvent;
import com.redis.rdi.models.OpCode;
import com.redis.rdi.ttlsuppliers.TtlSupplier;
import com.redis.rdi.utils.MapUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import lombok.Builder;
import lombok.Getter;
import lombok.experimental.SuperBuilder;

import org.apache.flink.api.common.functions.OpenContext;
import org.apache.flink.api.java.functions.KeySelector;
import org.apache.flink.util.Collector;

/**
 * Base Flink function that turns change events into Redis commands.
 * Supports configurable key/old-key selection and mapping of input fields to Redis fields.
 */
@Getter
@SuperBuilder
public abstract class AbstractOutputFunction extends AbstractCheckpointedFunction<ChangeEvent, RedisCommand<?>> {
    
    private static final long serialVersionUID = 1L;

    private static final NamedLogger LOG = NamedLoggerFactory.getLogger(AbstractOutputFunction.class);

    /**
     * KeySelector used to extract Redis keys from change events.
     */
    protected final KeySelector<ChangeEvent, String> keySelector;

    /**
     * Optional KeySelector for extracting old keys on update operations.
     */
    @Builder.Default
    protected final KeySelector<ChangeEvent, String> oldKeySelector = null;

    /**
     * Optional mapping configuration for transforming source fields to Redis fields.
     */
    @Builder.Default
    protected final Map<String, String[]> mapping = null;

    /**
     * Supplier for determining per-record TTL (Time-To-Live) for Redis keys.
     */
    @Builder.Default
    protected final TtlSupplier ttlSupplier = null;

    /**
     * Generator for unique deduplication IDs for command batches.
     */
    private transient AtomicLong deduplicationIdGenerator;

    @Override
    public void open(OpenContext openContext) throws Exception {
        super.open(openContext);
        // Reset to 0 on every open, so the first batch gets ID 1. IDs are unique only within this
        // subtask instance.
        deduplicationIdGenerator = new AtomicLong(0);
    }

    @Override
    public void processElement(ChangeEvent event, Context ctx, Collector<RedisCommand<?>> out) throws Exception {
        if (event == null) {
            throw new IllegalArgumentException("event cannot be null");
        }

        // Get the target Redis key for this event
        String redisKey = getRedisKey(event, ctx);
        // A missing or empty key has already been reported through handleError, so the event is
        // dropped without emitting commands or counting it.
        if (redisKey == null) {
            return;
        }

        // Collect the commands to send to Redis
        final List<RedisCommand<?>> commands = new ArrayList<>();
        final String counterName;

        // Apply the appropriate operation based on the event type
        switch (event.getOpCode()) {
            // READ events are written exactly like CREATE.
            case CREATE, READ:
                // A false result means the event was rejected. Nothing is emitted and no counter
                // is incremented.
                if (!applyCreate(event, ctx, redisKey, commands)) {
                    return;
                }
                counterName = "inserted";
                break;
            case UPDATE:
                String oldRedisKey;
                try {
                    // oldRedisKey is null when there is no old-key selector, no before image, or
                    // the selector returns an empty key.
                    oldRedisKey = getOldRedisKey(event);
                } catch (Exception e) {
                    handleError(ctx::output, "Failed to get old Redis key", event, e);
                    return;
                }
                if (!applyUpdate(event, ctx, redisKey, oldRedisKey, commands)) {
                    return;
                }
                counterName = "updated";
                break;
            case DELETE:
                if (!applyDelete(event, ctx, redisKey, commands)) {
                    return;
                }
                counterName = "deleted";
                break;
            default:
                throw new IllegalArgumentException("Unsupported event OpCode " + event.getOpCode());
        }

        // Add EXPIRE command if TTL is configured (skip for delete operations)
        if (event.getOpCode() != OpCode.DELETE && !addExpireCommand(event, ctx, redisKey, commands)) {
            // The TTL failure is already reported, and the whole event is dropped, including the
            // main write command.
            return;
        }

        // Increase the counter metric
        getCounters().increment(event.getStreamName(), counterName);

        // If we have multiple commands, assign the same deduplication ID to each command
        if (commands.size() > 1) {
            // Commands from one event share a single ID, which is assigned only when there are two
            // or more. Commands that are not AbstractCommand subclasses are left without an ID.
            long deduplicationId = deduplicationIdGenerator.incrementAndGet();
            for (RedisCommand<?> command : commands) {
                if (command instanceof AbstractCommand<?> abstractCommand) {
                    abstractCommand.setDeduplicationId(deduplicationId);
                }
            }
        }

        // Commands are emitted in the order they were added, so the write always comes before its
        // EXPIRE.
        for (RedisCommand<?> command : commands) {
            LOG.trace(realName, "Collecting command {}", command);
            out.collect(command);
        }
    }

    @Override
    public void close() throws Exception {
        // The selectors and TTL supplier are closed before super.close, which closes the counters
        // last, even when one of them fails to close.
        try (CloseableCloser closer = new CloseableCloser()) {
            if (keySelector instanceof AutoCloseable closeableKeySelector) {
                closer.close(closeableKeySelector);
            }

            if (oldKeySelector instanceof AutoCloseable closeableOldKeySelector) {
                closer.close(closeableOldKeySelector);
            }

            if (ttlSupplier instanceof AutoCloseable closeableTtlSupplier) {
                closer.close(closeableTtlSupplier);
            }
        } finally {
            super.close();
        }
    }

    /**
     * Apply CREATE/INSERT operation to Redis.
     * @return true if successful, false otherwise.
     */
    protected abstract boolean applyCreate(ChangeEvent event, Context ctx, String redisKey, List<RedisCommand<?>> commands);

    /**
     * Apply UPDATE operation to Redis.
     * @return true if successful, false otherwise.
     */
    protected abstract boolean applyUpdate(ChangeEvent event, Context ctx, String redisKey, String oldRedisKey, List<RedisCommand<?>> commands);

    /**
     * Apply DELETE operation to Redis.
     * @return true if successful, false otherwise.
     */
    protected abstract boolean applyDelete(ChangeEvent event, Context ctx, String redisKey, List<RedisCommand<?>> commands);

    /**
     * Apply field mapping configuration to transform input fields to Redis fields.
     * If no mapping is configured, returns the input unchanged.
     */
    protected Map<String, Object> applyMapping(Map<String, Object> input) {
        // Without a mapping, the same input instance is returned rather than a copy, and null
        // input gives null.
        if (mapping == null || mapping.isEmpty() || input == null) {
            return input;
        }

        // Fields not named in the mapping are dropped, and the output keeps the mapping's
        // iteration order.
        Map<String, Object> output = new LinkedHashMap<>();

        for (Map.Entry<String, String[]> entry : mapping.entrySet()) {
            // containsKey rather than a null check means a field present with a null value is
            // still mapped.
            if (input.containsKey(entry.getKey())) {
                // The String[] value is the target field path handed to MapUtils.setFieldValue.
                MapUtils.setFieldValue(
                    output,
                    entry.getValue(),
                    input.get(entry.getKey())
                );
            }
        }

        return output;
    }


    private String getRedisKey(ChangeEvent event, Context ctx) {
        String redisKey = null;
        try {
            LOG.trace(realName, "Getting Redis key for event {}", event);
            redisKey = keySelector.getKey(event);
        }  catch (Exception e) {
            handleError(ctx::output, "Failed to get Redis key", event, e);
            return null;
        }
        // An empty key is rejected just like a null one.
        if (redisKey != null && !redisKey.isEmpty()) {
            return redisKey;
        }

        String message = "Redis key is " + (redisKey == null ? "null" : "empty");
        handleError(ctx::output, message, event);
        return null;
    }

    private String getOldRedisKey(ChangeEvent event) throws Exception {
        String oldRedisKey = null;
        // Without a before image, no old key is computed even if a selector is configured.
        if (oldKeySelector != null && event.getBefore() != null) {
            oldRedisKey = oldKeySelector.getKey(event);
        }
        // An empty old key is normalized to null, so callers only need a null check.
        if (oldRedisKey != null && !oldRedisKey.isEmpty()) {
            return oldRedisKey;
        }
        return null;
    }

    /**
     * Returns false only when the TTL computation throws.
     */
    protected boolean addExpireCommand(ChangeEvent event, Context ctx, String redisKey, List<RedisCommand<?>> commands) {
        if (ttlSupplier == null) {
            return true;
        }

        long ttl = 0;
        try {
            ttl = ttlSupplier.getTtl(event);
        } catch (Exception e) {
            handleError(ctx::output, "Failed to compute TTL", event, e);
            return false;
        }

        // Only a positive TTL adds an EXPIRE command
        if (ttl > 0) {
            commands.add(new ExpireCommand(redisKey, ttl, event));
        }

        return true;
    }
}
