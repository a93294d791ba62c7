/*
 * Passes a change event on only when the evaluator's result on the event's value is truthy. A
 * failed evaluation is handed to handleError with ctx::output as the emitter, and the event is
 * dropped. Events that fail the condition are counted as "filtered" under their stream name. close
 * releases the evaluator if it is AutoCloseable before delegating to the superclass.
 */
package com.redis.rdi.functions;

import com.redis.rdi.common.NamedLogger;
import com.redis.rdi.common.NamedLoggerFactory;
import com.redis.rdi.evaluators.Evaluator;
import com.redis.rdi.evaluators.EvaluatorUtils;
import com.redis.rdi.models.ChangeEvent;

import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

import org.apache.flink.streaming.api.functions.ProcessFunction;
import org.apache.flink.util.Collector;

@SuperBuilder
@Getter
@ToString
public class FilterFunction extends AbstractCheckpointedFunction<ChangeEvent, ChangeEvent> {

	private static final long serialVersionUID = 1L;

	private static final NamedLogger LOG = NamedLoggerFactory.getLogger(FilterFunction.class);

	private final Evaluator evaluator;
	@Builder.Default
	private final boolean fullFormat = false;

	@Override
	public void processElement(ChangeEvent event, ProcessFunction<ChangeEvent, ChangeEvent>.Context ctx,
			Collector<ChangeEvent> out) throws Exception {
		if (event == null) {
			throw new IllegalArgumentException("event cannot be null");
		}
		// fullFormat selects which view of the event the evaluator receives.
		Map<String, Object> value = event.getValue(fullFormat);
		Object result;
		try {
			result = evaluator.evaluate(value);
		} catch (Exception e) {
			handleError(ctx::output, "Failed to evaluate filter condition", event, e);
			// Returning here means an erroring event is neither collected nor counted as filtered.
			return;
		}
		if (EvaluatorUtils.isTruthy(result)) {
			LOG.trace(realName, "Collecting event {} as it passed filter condition", event);
			out.collect(event);
		} else {
			LOG.trace(realName, "Not collecting event {} as it failed filter condition", event);
			getCounters().increment(event.getStreamName(), "filtered");
		}
	}

	@Override
	public void close() throws Exception {
		if (evaluator instanceof AutoCloseable) {
			((AutoCloseable) evaluator).close();
		}
		super.close();
	}

}
