package com.redis.rdi.operators;

import java.io.Serializable;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * A bundle ends when it holds maxCount elements, or timeoutMs (processing time) after its first
 * element arrived.
 */
@Builder
@Getter
@ToString
public class CountAndTimerBundleTrigger implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int maxCount;
    private final long timeoutMs;
}
