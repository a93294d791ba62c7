/*
 * A Flink step that strips the configured nested fields from each event's value and passes the
 * same event object downstream. fullFormat picks which form of the value is read and written back.
 */
package com.redis.rdi.functions;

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
@Getter
@ToString
public class RemoveFieldFunction extends AbstractCheckpointedFunction<ChangeEvent, ChangeEvent> {

	private static final long serialVersionUID = 1L;
	
    @Singular
	private final List<FieldSpec> fieldSpecs;

    @Builder.Default
    private final boolean fullFormat = false;

	@Override
	public void processElement(ChangeEvent event, Context ctx, Collector<ChangeEvent> out) throws Exception {
		if (event == null) {
			// A null event fails the element instead of being skipped.
			throw new IllegalArgumentException("event cannot be null");
		}
		// The same fullFormat flag is used here and in setValue, so the change is made to the form
		// that was read.
		Map<String, Object> value = event.getValue(fullFormat);

		// Paths are removed in list order, each handed to MapUtils.removeFieldValue.
		for (FieldSpec fieldSpec : fieldSpecs) {
			String[] fieldPath = fieldSpec.getFieldPath();
			MapUtils.removeFieldValue(value, fieldPath);
		}

		event.setValue(value, fullFormat);

		out.collect(event);
	}

	@Builder
	@Getter
	@ToString
	public static class FieldSpec implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Each element is one key in the nesting.
		 */
		private final String[] fieldPath;
	}

}
