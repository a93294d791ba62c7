/*
 * Splits a mixed record stream by runtime type. ChangeEvent records go to the main output and
 * DlqMessage records go to the side output named by dlqOutputTag. Any other record type is logged
 * as a warning and dropped, with nothing emitted.
 */
package com.redis.rdi.functions;

import com.redis.rdi.common.NamedLogger;
import com.redis.rdi.common.NamedLoggerFactory;
import com.redis.rdi.models.AbstractRecord;
import com.redis.rdi.models.ChangeEvent;
import com.redis.rdi.models.DlqMessage;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

import org.apache.flink.util.Collector;
import org.apache.flink.util.OutputTag;

@SuperBuilder
@Getter
public class SourceErrorHandlerFunction extends AbstractFunction<AbstractRecord, ChangeEvent> {

    private static final long serialVersionUID = 1L;

    private static final NamedLogger LOG = NamedLoggerFactory.getLogger(SourceErrorHandlerFunction.class);

    private final OutputTag<DlqMessage> dlqOutputTag;

    @Override
    public void processElement(AbstractRecord record, Context ctx, Collector<ChangeEvent> out) {

        if (record instanceof ChangeEvent changeEvent) {
            // Pass through valid ChangeEvent messages.
            LOG.trace(this.realName, "Passing through event {}", changeEvent);
            out.collect(changeEvent);
        } else if (record instanceof DlqMessage dlqMessage) {
            // Route DLQ messages to the side output.
            LOG.debug(this.realName, "Sending DLQ message {}", dlqMessage);
            // Side-output records are seen only by consumers that read dlqOutputTag, so DLQ
            // messages never mix into the ChangeEvent stream.
            ctx.output(this.dlqOutputTag, dlqMessage);
        } else {
            // Skip unknown message types.
            LOG.warn(this.realName, "Skipping unknown record type {}", record.getClass().getName());
        }
    }
}
