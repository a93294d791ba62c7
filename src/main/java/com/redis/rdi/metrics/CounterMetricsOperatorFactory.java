/*
 * Builds the pass-through CounterMetricsOperator for subtasks and, through a nested provider, a
 * CounterMetricsCoordinator on the coordinator side. The factory hands its Redis client supplier,
 * poll interval and hash key to the provider, which passes them to every coordinator it creates,
 * so each one polls the same hash at the same rate. getStreamOperatorClass reports the same class
 * that createStreamOperator builds.
 */
package com.redis.rdi.metrics;

import com.redis.rdi.clients.redis.JedisClientSupplier;

import org.apache.flink.runtime.jobgraph.OperatorID;
import org.apache.flink.runtime.operators.coordination.OperatorCoordinator;
import org.apache.flink.streaming.api.operators.AbstractStreamOperatorFactory;
import org.apache.flink.streaming.api.operators.CoordinatedOperatorFactory;
import org.apache.flink.streaming.api.operators.OneInputStreamOperatorFactory;
import org.apache.flink.streaming.api.operators.StreamOperator;
import org.apache.flink.streaming.api.operators.StreamOperatorParameters;

/**
 * Operator factory that creates a CounterMetricsOperator with an attached
 * CounterMetricsCoordinator for reading counter values from Redis.
 */
public class CounterMetricsOperatorFactory<T> extends AbstractStreamOperatorFactory<T>
    implements CoordinatedOperatorFactory<T>, OneInputStreamOperatorFactory<T, T> {

    private static final long serialVersionUID = 1L;

    /**
     * A poll period of 5000 ms for callers to pass as pollIntervalMs; the constructor does not
     * fall back to it.
     */
    public static final long DEFAULT_POLL_INTERVAL_MS = 5000;

    private final JedisClientSupplier jedisClientSupplier;
    private final long pollIntervalMs;
    private final String countersKey;

    public CounterMetricsOperatorFactory(JedisClientSupplier jedisClientSupplier, long pollIntervalMs, String countersKey) {
        this.jedisClientSupplier = jedisClientSupplier;
        this.pollIntervalMs = pollIntervalMs;
        this.countersKey = countersKey;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <O extends StreamOperator<T>> O createStreamOperator(StreamOperatorParameters<T> parameters) {
        // The cast is unchecked because the caller chooses O; this factory only builds
        // CounterMetricsOperator, the class getStreamOperatorClass reports.
        return (O) new CounterMetricsOperator<>(parameters);
    }

    @Override
    public OperatorCoordinator.Provider getCoordinatorProvider(String operatorName, OperatorID operatorId) {
        // A new provider per call, carrying the operator ID so the runtime can match the
        // coordinator to this operator.
        return new CounterMetricsCoordinatorProvider(operatorId, jedisClientSupplier, pollIntervalMs, countersKey);
    }

    @Override
    public Class<? extends StreamOperator> getStreamOperatorClass(ClassLoader classLoader) {
        return CounterMetricsOperator.class;
    }

    /**
     * Static and serializable through OperatorCoordinator.Provider, so it keeps its own copies of
     * the settings instead of a reference to the enclosing factory.
     */
    private static class CounterMetricsCoordinatorProvider implements OperatorCoordinator.Provider {

        private static final long serialVersionUID = 1L;

        private final OperatorID operatorId;
        private final JedisClientSupplier jedisClientSupplier;
        private final long pollIntervalMs;
        private final String countersKey;

        CounterMetricsCoordinatorProvider(OperatorID operatorId, JedisClientSupplier jedisClientSupplier, long pollIntervalMs, String countersKey) {
            this.operatorId = operatorId;
            this.jedisClientSupplier = jedisClientSupplier;
            this.pollIntervalMs = pollIntervalMs;
            this.countersKey = countersKey;
        }

        @Override
        public OperatorID getOperatorId() {
            return operatorId;
        }

        @Override
        public OperatorCoordinator create(OperatorCoordinator.Context context) {
            // Each call builds a fresh coordinator with empty counters; it does no polling until
            // the runtime calls start().
            return new CounterMetricsCoordinator(context, jedisClientSupplier, pollIntervalMs, countersKey);
        }
    }
}
