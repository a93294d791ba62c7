package com.redis.rdi.dlq;

import com.redis.rdi.models.DlqMessage;

import java.io.Serializable;
import java.util.function.Function;

/**
 * The dead-letter stream of a message: the name of the source stream it came from, so each source
 * stream has its own dead-letter stream. The writer puts the configured prefix in front.
 */
public class DlqKeyGenerator implements Function<DlqMessage, String>, Serializable {

    private static final long serialVersionUID = 1L;

    static final String UNKNOWN_STREAM = "unknown";

    @Override
    public String apply(DlqMessage message) {
        return message.getStreamName() != null ? message.getStreamName() : UNKNOWN_STREAM;
    }
}
