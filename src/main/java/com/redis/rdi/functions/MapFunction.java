/*
 * Replaces each change event's value with the Map that the evaluator produces from it and emits
 * the same event instance. Both an evaluation exception and a result that is not a Map go to
 * handleError, and in either case the event is dropped. close releases the evaluator if it is
 * AutoCloseable.
 */
package com.redis.rdi.functions;

import com.redis.rdi.common.NamedLogger;
import com.redis.rdi.common.NamedLoggerFactory;
import com.redis.rdi.evaluators.Evaluator;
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
public class MapFunction extends AbstractCheckpointedFunction<ChangeEvent, ChangeEvent> {

	private static final long serialVersionUID = 1L;

	private static final NamedLogger LOG = NamedLoggerFactory.getLogger(MapFunction.class);

	private final Evaluator evaluator;
	@Builder.Default
	private final boolean fullFormat = false;

	@SuppressWarnings("unchecked")
	public @Override void processElement(ChangeEvent event, ProcessFunction<ChangeEvent, ChangeEvent>.Context ctx,
			Collector<ChangeEvent> out) throws Exception {
		if (event == null) {
			throw new IllegalArgumentException("event cannot be null");
		}
		Map<String, Object> value = event.getValue(fullFormat);
		Object result;
		try {
			result = evaluator.evaluate(value);
		} catch (Exception e) {
			handleError(ctx::output, "Failed to evaluate map expression", event, e);
			return;
		}
		// A null result fails this check as well, and the message names whether it was null or
		// which class came back.
		if (!(result instanceof Map)) {
			String suffix = result == null ? "null" : "non-Map type " + result.getClass().getName();
			handleError(ctx::output, "Map expression evaluated to " + suffix, event);
			return;
		}
		Map<String, Object> newValue = (Map<String, Object>) result;
		LOG.trace(realName, "Mapping event {} to {}", event, newValue);
		// The event is changed in place, using the same fullFormat view it was read with.
		event.setValue(newValue, fullFormat);
		out.collect(event);
	}

	@Override
	public void close() throws Exception {
		if (evaluator instanceof AutoCloseable) {
			((AutoCloseable) evaluator).close();
		}
		super.close();
	}

}
