/*
 * Turns rows coming out of a SQL stage back into change events, recovering the source event from
 * the row's __metadata field. That field holds either the event itself or a string key into a
 * cache taken from the registry in open when keyMetadata is set. The row kind picks the op code
 * and whether row fields fill the after or the before map. UPDATE_BEFORE rows are dropped, and
 * kinds with no case throw. Row fields are copied into the event's existing map, or into a fresh
 * one in replaceMode or when the event has none.
 */
package com.redis.rdi.functions;

import com.google.common.cache.Cache;
import com.redis.rdi.common.InstanceRegistry;
import com.redis.rdi.common.NamedLogger;
import com.redis.rdi.common.NamedLoggerFactory;
import com.redis.rdi.models.ChangeEvent;
import com.redis.rdi.models.OpCode;
import com.redis.rdi.transformers.SqlProcessor;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

import org.apache.flink.api.common.functions.OpenContext;
import org.apache.flink.types.Row;
import org.apache.flink.types.RowKind;
import org.apache.flink.util.Collector;

@SuperBuilder
@ToString
@Getter
public class ChangeEventFromRowFunction extends AbstractFunction<Row, ChangeEvent> {

	private final static NamedLogger LOG = NamedLoggerFactory.getLogger(ChangeEventFromRowFunction.class);

	private static final long serialVersionUID = 1L;

	@Builder.Default
	private final boolean replaceMode = false;
	@Builder.Default
	private final boolean keyMetadata = false;
	private final InstanceRegistry<Cache<String, ChangeEvent>> eventsRegistry;
	/**
	 * Set only in open and only when keyMetadata is true, so open must run before processElement
	 * in that mode; otherwise it stays null.
	 */
	private transient Cache<String, ChangeEvent> events;

	@Override
	public void open(OpenContext openContext) throws Exception {
		super.open(openContext);
		if (keyMetadata)
			events = eventsRegistry.getInstance();
	}

	/**
	 * Maps an SQL Row to a ChangeEvent based on the Row kind and the __metadata
	 * field.
	 */
	@Override
	public void processElement(Row row, Context ctx, Collector<ChangeEvent> out) throws Exception {
		if (row == null)
			throw new IllegalArgumentException("Row cannot be null");
		// The matching UPDATE_AFTER row carries the new state, so each update yields a single
		// event.
		if (row.getKind() == RowKind.UPDATE_BEFORE) {
			LOG.trace(realName, "Skipping row with kind UPDATE_BEFORE {}", row);
			return;
		}
		Object metadata = row.getField("__metadata");
		if (metadata == null)
			throw new IllegalArgumentException("Row must have non-null __metadata field");
		ChangeEvent event = getEvent(metadata);
		OpCode opCode = null;
		Map<String, Object> before = null;
		Map<String, Object> after = null;
		switch (row.getKind()) {
		case INSERT:
			// A READ event keeps READ on insert; every other source op becomes CREATE.
			opCode = event.getOpCode() == OpCode.READ ? OpCode.READ : OpCode.CREATE;
			after = getData(row, event.getAfter());
			break;
		case UPDATE_AFTER:
			opCode = OpCode.UPDATE;
			after = getData(row, event.getAfter());
			break;
		case DELETE:
			opCode = OpCode.DELETE;
			before = getData(row, event.getBefore());
			break;
		default:
			throw new IllegalArgumentException("Unsupported row kind " + row.getKind());
		}
		// All three are overwritten, so an insert or update clears any before map the source event
		// had, and a delete clears after.
		event.setOpCode(opCode);
		event.setBefore(before);
		event.setAfter(after);
		LOG.debug(realName, "Mapped Row {} to {}", row, event);
		out.collect(event);
	}

	private Map<String, Object> getData(Row row, Map<String, Object> data) {
		// Merging keeps source columns the row lacks: after {id:1,name:a,age:3} with row
		// {id:1,name:b} gives {id:1,name:b,age:3}, while replaceMode gives {id:1,name:b}.
		if (data == null || replaceMode) {
			data = new LinkedHashMap<>();
		}
		// Flink returns null here for a row that uses positions only, which is rejected.
		Set<String> fieldNames = row.getFieldNames(true);
		if (fieldNames == null)
			throw new IllegalStateException("Row field names cannot be null");
		for (String fieldName : fieldNames) {
			// Names listed in SqlProcessor.SPECIAL_FIELDS are left out of the data map.
			if (!SqlProcessor.SPECIAL_FIELDS.contains(fieldName))
				data.put(fieldName, row.getField(fieldName));
		}
		return data;
	}

	private ChangeEvent getEvent(Object metadata) {
		if (keyMetadata) {
			if (!(metadata instanceof String key))
				throw new IllegalArgumentException("Row __metadata field must be of type String");
			ChangeEvent event = events.getIfPresent(key);
			if (event == null)
				throw new IllegalStateException("Event with key " + key + " not found in events cache");
			// Removing the entry means each key can be used once; a second row with the same key
			// fails at the lookup above.
			events.invalidate(key);
			return event;
		}
		// Without keyMetadata, the event object travels inside the row and is updated in place and
		// emitted.
		if (!(metadata instanceof ChangeEvent))
			throw new IllegalArgumentException("Row __metadata field must be of type ChangeEvent");
		return (ChangeEvent) metadata;
	}
}
