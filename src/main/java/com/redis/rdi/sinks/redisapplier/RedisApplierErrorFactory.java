/*
 * Turns a record's key, reason, input and throwable into an error record.
 */
package com.redis.rdi.sinks.redisapplier;

import java.io.Serializable;

public interface RedisApplierErrorFactory<T, E> extends Serializable {

    E create(String key, String reason, T record, Throwable error);

}
