/*
 * Enriches each change event by evaluating a list of field specs against the event's value map,
 * writing each result at that spec's field path, and then emitting the event. Specs run in list
 * order on one shared map, so a later evaluator sees fields set by earlier ones. If any evaluation
 * throws, the error goes to handleError with the context's side output and the event is not
 * emitted. Closing releases each evaluator that is AutoCloseable before the superclass closes.
 */
package com.redis.rdi.functions;

import com.redis.rdi.common.CloseableCloser;
import com.redis.rdi.evaluators.Evaluator;
import com.redis.rdi.models.ChangeEvent;
import com.redis.rdi.utils.MapUtils;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.Singular;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

import org.apache.flink.util.Collector;

@SuperBuilder
@ToString
@Getter
public class AddFieldFunction extends AbstractCheckpointedFunction<ChangeEvent, ChangeEvent> {

	private static final long serialVersionUID = 1L;

	@Singular
	private final List<FieldSpec> fieldSpecs;
	@Builder.Default
	private final boolean fullFormat = false;

	@Override
	public void processElement(ChangeEvent event, Context ctx, Collector<ChangeEvent> out)
			throws Exception {
		if (event == null)
			throw new IllegalArgumentException("event cannot be null");
		// fullFormat picks which form of the value is read here, and the same flag is used to
		// write it back below.
		Map<String, Object> value = event.getValue(fullFormat);
		for (FieldSpec spec : fieldSpecs) {
			Object result;
			try {
				result = spec.getEvaluator().evaluate(value);
			} catch (Exception e) {
				handleError(ctx::output, "Failed to evaluate field value", event, e);
				// The event is dropped once an evaluation fails
				return;
			}
			String[] fieldPath = spec.getFieldPath();
			// The result goes into the same map the next evaluators read, e.g. a spec setting
			// ["a","b"] makes that nested value visible to the following spec.
			MapUtils.setFieldValue(value, fieldPath, result);
		}
		event.setValue(value, fullFormat);
		out.collect(event);
	}

	@Override
	public void close() throws Exception {
		try (CloseableCloser closer = new CloseableCloser()) {
			for (FieldSpec spec : fieldSpecs) {
				// Only evaluators that hold resources are handed to the closer; the rest need no
				// cleanup.
				if (spec.getEvaluator() instanceof AutoCloseable closeableEvaluator) {
					closer.close(closeableEvaluator);
				}
			}
		}
		super.close();
	}

	@Getter
	@ToString
	@Builder
	public static class FieldSpec implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String[] fieldPath;
		private final Evaluator evaluator;

	}
}
