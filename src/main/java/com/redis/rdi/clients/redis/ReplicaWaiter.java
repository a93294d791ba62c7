package com.redis.rdi.clients.redis;

import io.github.resilience4j.retry.Retry;

import java.util.function.Supplier;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@AllArgsConstructor
public class ReplicaWaiter {

    private static final Logger LOG = LoggerFactory.getLogger(ReplicaWaiter.class);
    private final boolean retryEnabled;
    private final int replicas;
    private final long timeoutMs;
    private final Retry retry;

    /**
     * Waits for replicas to acknowledge the last write.
     * If retry is enabled, it throws RedisReplicaSyncFailedException when not enough replicas acknowledge.
     *
     * @param key      the sample key to wait for
     * @param result   the value to return
     * @param delegate a function of (sampleKey, replicas, timeoutMs) -> acknowledgedReplicas
     * @param <R>      the type of the result
     * @return the given result
     */
    public <R> R waitReplicas(String key, R result, Delegate<R> delegate) {

        // The sync failure is only thrown, and thus retried, when retryEnabled is set
        Supplier<R> sup = Retry.decorateSupplier(retry, () -> {
            LOG.trace("Waiting for replicas for key {}", key);
            long reachedReplicas = delegate.waitReplicas(key, replicas, timeoutMs);
            // A replica count of 0 can never fall short, so it always returns the result.
            if (reachedReplicas < replicas) {
                LOG.debug("Only {} of {} replicas acknowledged write within {} ms", reachedReplicas, replicas, timeoutMs);
                if (retryEnabled) {
                    // Throwing is the only thing that makes Retry run WAIT again. With
                    // retryEnabled off, a short count is only logged and the result is still
                    // returned.
                    throw new RedisReplicaSyncFailedException("WAIT failed: %d/%d replicas for key %s in %d ms".formatted(reachedReplicas, replicas, key, timeoutMs));
                }
            }
            // Return the given result
            return result;
        });

        // Once the retry policy stops retrying, the last sync failure propagates to the caller
        // instead of the result.
        return sup.get();

    }

    @FunctionalInterface
    public interface Delegate<R> {
        /**
         * Returns how many replicas acknowledged within timeoutMs, and is compared against the
         * requested count.
         */
        long waitReplicas(String key, int replicas, long timeoutMs);
    }

}
