package com.redis.rdi.sources.redisstreams;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

/**
 * Checkpointed enumerator state: the splits handed out, by consumer group id.
 */
@Getter
@ToString
@AllArgsConstructor
public class RedisStreamsEnumeratorState implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<String, Set<RedisStreamsSplit>> assignedSplits;
}
