package com.redis.rdi.functions;

import com.redis.rdi.common.NamedLogger;
import com.redis.rdi.common.NamedLoggerFactory;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.experimental.SuperBuilder;

import org.apache.flink.api.common.functions.OpenContext;

@Getter
@SuperBuilder
@AllArgsConstructor
public abstract class AbstractFunction<T, O> extends NamedProcessFunction<T, O> {

    private static final long serialVersionUID = 1L;
    private static final NamedLogger LOG = NamedLoggerFactory.getLogger(AbstractFunction.class);

    /**
     * The base name for this function. Used to create a {@link #realName}.
     */
    protected final String name;

    /**
     * The optional {@link ErrorHandler} which handles failed events.
     */
    @Nullable
    protected final ErrorHandler<T> errorHandler;

    /**
     * Full name for this function, with subtask index appended. Calculated and
     * cached in the {@link #open(OpenContext)} method.
     */
    protected transient String realName;

    /**
     * realName needs the runtime context, which is only available from open. For example, name
     * "writer" on subtask 2 becomes "writer:2".
     */
    @Override
    public void open(OpenContext openContext) throws Exception {
        super.open(openContext);

        // Now we're ready to calculate the real name
        realName = name + ":" + getRuntimeContext().getTaskInfo().getIndexOfThisSubtask();
    }

    /**
     * Handles a processing failure for a given record. Logs the failure and invokes the configured
     * {@link ErrorHandler}, if present.
     */
    protected void handleError(OutputEmitter out, String message, T record, Throwable cause) {
        // The failure is always logged. With no errorHandler, logging is the only handling the
        // record gets.
        LOG.error(realName, message + " for record {}", record);
        if (errorHandler != null) {
            errorHandler.handleError(out, realName, message, record, cause);
        }
    }

    /**
     * Same as the four-argument form, with no cause.
     */
    protected void handleError(OutputEmitter out, String message, T record) {
        handleError(out, message, record, null);
    }
}
