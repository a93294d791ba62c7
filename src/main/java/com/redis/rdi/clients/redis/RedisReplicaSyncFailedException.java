package com.redis.rdi.clients.redis;

/**
 * Thrown when fewer replicas than required acknowledge a write.
 */
public class RedisReplicaSyncFailedException extends RuntimeException {
    /**
     * The exception is unchecked so it can leave the Supplier lambda in ReplicaWaiter and be seen
     * by the Retry decorator.
     */
    public RedisReplicaSyncFailedException(String message) {
        super(message);
    }
}
