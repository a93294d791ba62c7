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
        out.output(dlqOutputTag, toDlqMessage(source, message, record, exception));
    }

    /**
     * The dead-letter message of an event that source rejected; without an event it has no stream
     * name and no data.
     */
    static DlqMessage toDlqMessage(String source, String reason, ChangeEvent event, Throwable exception) {
        return DlqMessage.builder()
                .streamName(event != null ? event.getStreamName() : null)
                .reason(reason)
                .cause(causeOf(exception))
                .source(source)
                .timestamp(Instant.now())
                .data(event != null ? event.getData() : null)
                .build();
    }

    /**
     * The exception's class and message, or null without one.
     */
    static String causeOf(Throwable exception) {
        return Objects.toString(exception, null);
    }
}
