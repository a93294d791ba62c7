/*
 * Marks a throwable as reportable on the target side exactly when RedisErrors classifies it as a
 * wrong-type error.
 */
package com.redis.rdi.predicates;

import com.redis.rdi.clients.redis.RedisErrors;

import java.io.Serializable;
import java.util.function.Predicate;

public class TargetReportableErrorPredicate implements Predicate<Throwable>, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public boolean test(Throwable t) {
        return RedisErrors.isWrongTypeError(t);
    }

}
