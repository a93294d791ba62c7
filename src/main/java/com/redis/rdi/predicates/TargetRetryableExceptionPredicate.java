/*
 * Retries target-side throwables that are retryable Jedis exceptions, excluding wrong-type errors,
 * the same ones TargetReportableErrorPredicate accepts.
 */
package com.redis.rdi.predicates;

import com.redis.rdi.clients.redis.RedisClientFactory;
import com.redis.rdi.clients.redis.RedisErrors;

import java.io.Serializable;
import java.util.function.Predicate;

public class TargetRetryableExceptionPredicate implements Predicate<Throwable>, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean test(Throwable t) {
        return RedisClientFactory.isRetryableJedisException(t) && !RedisErrors.isWrongTypeError(t);
    }

}
