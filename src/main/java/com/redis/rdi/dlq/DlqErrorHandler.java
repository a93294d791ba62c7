package com.redis.rdi.dlq;

import com.redis.rdi.functions.ErrorHandler;
import com.redis.rdi.functions.OutputEmitter;
import com.redis.rdi.models.ChangeEvent;
import com.redis.rdi.models.DlqMessage;

import java.time.Instant;
import java.util.Objects;

import lombok.AllArgsConstructor;
import lombok.Builder;

import org.apache.flink.util.OutputTag;

/**
 * Sends an event that a function rejected to the dead-letter queue side output, with the reason,
 * the failing function and the event's data.
 */
@Builder
@AllArgsConstructor
public class DlqErrorHandler implements ErrorHandler<ChangeEvent> {

    private static final long serialVersionUID = 1L;

    private final OutputTag<DlqMessage> dlqOutputTag;

    @Override
    public void handleError(OutputEmitter out, String source, String message, ChangeEvent record, Throwable exception) {
        out.output(dlqOutputTag, DlqMessage.builder()
                .streamName(record != null ? record.getStreamName() : null)
                .reason(message)
                .cause(causeOf(exception))
                .source(source)
                .timestamp(Instant.now())
                .data(record != null ? record.getData() : null)
                .build());
    }

    /**
     * The exception's class and message, or null without one.
     */
    static String causeOf(Throwable exception) {
        return Objects.toString(exception, null);
    }
}
