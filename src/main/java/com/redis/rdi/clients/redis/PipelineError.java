package com.redis.rdi.clients.redis;

import lombok.Value;

/**
 * A failed command of a pipeline: its 0-based position and the exception its reply raised.
 */
@Value
public class PipelineError {
    int index;
    Exception exception;
}
