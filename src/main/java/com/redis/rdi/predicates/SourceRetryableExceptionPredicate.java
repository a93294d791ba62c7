/*
 * Treats a throwable as retryable on the source side when the client factory deems it a retryable
 * Jedis exception, except when it signals that the consumer group already exists.
 */
package com.redis.rdi.predicates;

import com.redis.rdi.clients.redis.RedisClientFactory;
import com.redis.rdi.clients.redis.RedisErrors;

import java.io.Serializable;
import java.util.function.Predicate;

public class SourceRetryableExceptionPredicate implements Predicate<Throwable>, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean test(Throwable t) {
        return RedisClientFactory.isRetryableJedisException(t)
                && !RedisErrors.isConsumerGroupAlreadyExists(t);
    }

}
