/*
 * Keeps per-stream counters in Redis and ties their writes to Flink checkpoints. open builds the
 * counter handler from the supplied client and key. Each snapshot passes its checkpoint id to the
 * handler, and the same id later reaches notifyCheckpointComplete, which writes the deltas.
 * handleError counts a rejection before delegating. open must run before snapshot, notify or
 * handleError, because counters is null until then.
 */
package com.redis.rdi.functions;

import com.redis.rdi.clients.redis.JedisClient;
import com.redis.rdi.metrics.CounterMetricsHandler;
import com.redis.rdi.models.ChangeEvent;

import java.util.function.Supplier;

import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

import org.apache.flink.api.common.functions.OpenContext;
import org.apache.flink.api.common.state.CheckpointListener;
import org.apache.flink.runtime.state.FunctionInitializationContext;
import org.apache.flink.runtime.state.FunctionSnapshotContext;
import org.apache.flink.streaming.api.checkpoint.CheckpointedFunction;

@Getter
@ToString
@SuperBuilder
public abstract class AbstractCheckpointedFunction<T extends ChangeEvent, O>
    extends AbstractFunction<T, O>
    implements CheckpointedFunction, CheckpointListener {

    private static final long serialVersionUID = 1L;

    /**
     * Supplier of the Redis client used to persist metric counters.
     */
    private final Supplier<JedisClient> metricsJedisClientSupplier;

    /**
     * Key under which the metric counters are stored.
     */
    private final String countersKey;

    // Metrics
    @ToString.Exclude
    private transient CounterMetricsHandler counters;

    @Override
    public void open(OpenContext openContext) throws Exception {
        // super.open runs first so realName is set before any counter use.
        super.open(openContext);
        
        // Initialize counters with Redis client
        counters = new CounterMetricsHandler(
            metricsJedisClientSupplier.get(),
            countersKey
        );
    }

    @Override
    public void initializeState(FunctionInitializationContext context) throws Exception {
        // No initialization needed
    }

    /**
     * Flink later passes this same checkpoint id to notifyCheckpointComplete, which pairs the
     * saved deltas with their write.
     */
    @Override
    public void snapshotState(FunctionSnapshotContext context) throws Exception {
        // Save current counter deltas as pending
        counters.saveCurrentDeltas(context.getCheckpointId());
    }

    @Override
    public void notifyCheckpointComplete(long checkpointId) throws Exception {
        // Checkpoint succeeded - write the pending deltas
        counters.writePendingDeltas(checkpointId);
    }

    @Override
    public void close() throws Exception {
        // counters is null if open never ran or failed before assigning it.
        if (counters != null) {
            counters.close();
        }

        super.close();
    }

    /**
     * A null record throws here when its stream name is read, before the base handler logs
     * anything.
     */
    @Override
    protected void handleError(OutputEmitter out, String message, T record, Throwable cause) {
        // Increment rejected counter
        counters.increment(record.getStreamName(), "rejected");

        super.handleError(out, message, record, cause);
    }
}
