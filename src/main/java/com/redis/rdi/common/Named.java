package com.redis.rdi.common;

/**
 * Something with a name, used in operator names and logs.
 */
public interface Named {

    String getName();
}
