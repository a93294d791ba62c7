/*
 * Converts change events into Flink rows, one field per configured column plus a trailing metadata
 * field that holds either the whole event or, when keyMetadata is set, a key string whose event is
 * kept in a shared cache. The cache is fetched from eventsRegistry in open and initializeState,
 * and only when keyMetadata is on. initializeState empties the cache and refills it from operator
 * list state on restore, and snapshotState writes the whole cache back at each checkpoint.
 * processElement checks the before and after data against the op code and, for updates, emits the
 * retraction row ahead of the new row.
 */
package com.redis.rdi.functions;

import com.google.common.cache.Cache;
import com.redis.rdi.common.InstanceRegistry;
import com.redis.rdi.common.NamedLogger;
import com.redis.rdi.common.NamedLoggerFactory;
import com.redis.rdi.models.ChangeEvent;
import com.redis.rdi.models.OpCode;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

import org.apache.flink.api.common.functions.OpenContext;
import org.apache.flink.api.common.state.v2.ListState;
import org.apache.flink.api.common.state.v2.ListStateDescriptor;
import org.apache.flink.api.common.typeinfo.TypeHint;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.tuple.Tuple2;
import org.apache.flink.runtime.state.FunctionInitializationContext;
import org.apache.flink.runtime.state.FunctionSnapshotContext;
import org.apache.flink.streaming.api.checkpoint.CheckpointedFunction;
import org.apache.flink.streaming.api.functions.ProcessFunction;
import org.apache.flink.types.Row;
import org.apache.flink.types.RowKind;
import org.apache.flink.util.Collector;

@SuperBuilder
@Getter
@ToString
public class ChangeEventToRowFunction extends AbstractFunction<ChangeEvent, Row> implements CheckpointedFunction {

	private static final long serialVersionUID = 1L;

	private static final NamedLogger LOG = NamedLoggerFactory.getLogger(ChangeEventToRowFunction.class);

	@Builder.Default
	private final List<String> columnNames = List.of();
	@Builder.Default
	private final boolean keyMetadata = false;
	/**
	 * Supplies the shared event cache; it is consulted only when keyMetadata is true.
	 */
	private final InstanceRegistry<Cache<String, ChangeEvent>> eventsRegistry;
	/**
	 * Transient, so it is looked up again after deserialization; it stays null when keyMetadata is
	 * false.
	 */
	private transient Cache<String, ChangeEvent> events;
	private transient ListState<Tuple2<String, ChangeEvent>> eventsState;

	public @Override void open(OpenContext openContext) throws Exception {
		super.open(openContext);
		if (keyMetadata) {
			events = eventsRegistry.getInstance();
		}
	}

	@Override
	public void initializeState(FunctionInitializationContext context) throws Exception {
		if (!keyMetadata) {
			return;
		}
		ListStateDescriptor<Tuple2<String, ChangeEvent>> eventsStateDescriptor = new ListStateDescriptor<>(
				"events-state", TypeInformation.of(new TypeHint<Tuple2<String, ChangeEvent>>() {
				}));
		eventsState = context.getOperatorStateStore().getListState(eventsStateDescriptor);
		events = eventsRegistry.getInstance();
		// Entries the registry instance already holds are dropped, so after a restore the cache
		// contains exactly the checkpointed events.
		events.invalidateAll();
		if (context.isRestored()) {
			for (Tuple2<String, ChangeEvent> entry : eventsState.get()) {
				events.put(entry.f0, entry.f1);
			}
			LOG.info(name, "Restored {} events from checkpoint", events.size());
		}

	}

	@Override
	public void snapshotState(FunctionSnapshotContext context) throws Exception {
		if (!keyMetadata) {
			return;
		}
		// Clearing first makes each snapshot replace the previous list instead of appending to it.
		eventsState.clear();
		for (Map.Entry<String, ChangeEvent> entry : events.asMap().entrySet()) {
			eventsState.add(Tuple2.of(entry.getKey(), entry.getValue()));
		}
		LOG.info(name, "Checkpointed {} events", events.size());

	}

	@Override
	public void processElement(ChangeEvent event, ProcessFunction<ChangeEvent, Row>.Context ctx, Collector<Row> out)
			throws Exception {
		if (event == null) {
			throw new IllegalArgumentException("ChangeEvent cannot be null");
		}
		Map<String, Object> before = event.getBefore();
		Map<String, Object> after = event.getAfter();
		// after may be null only for DELETE and before is required only for DELETE, so an UPDATE
		// without before data emits just its UPDATE_AFTER row.
		if (after == null && event.getOpCode() != OpCode.DELETE) {
			throw new IllegalArgumentException("ChangeEvent must have non-null after data");
		}
		if (before == null && event.getOpCode() == OpCode.DELETE) {
			throw new IllegalArgumentException("ChangeEvent must have non-null before data");
		}
		// This runs before the op code is checked, so with keyMetadata even an event later
		// rejected by the default branch has already been put in the cache.
		Object metadata = getMetadata(event);
		Row beforeRow = null;
		Row afterRow = null;
		switch (event.getOpCode()) {
		case CREATE:
		case READ:
			afterRow = createRow(RowKind.INSERT, after, metadata);
			break;

		case UPDATE:
			if (before != null) {
				beforeRow = createRow(RowKind.UPDATE_BEFORE, before, metadata);
			}
			afterRow = createRow(RowKind.UPDATE_AFTER, after, metadata);
			break;

		case DELETE:
			beforeRow = createRow(RowKind.DELETE, before, metadata);
			break;
		default:
			throw new IllegalArgumentException("Unsupported event OpCode " + event.getOpCode());
		}
		// The before row is collected first so that downstream sees the retraction before the
		// replacement.
		if (beforeRow != null) {
			LOG.debug(realName, "Mapped {} before data to Row {}", event, beforeRow);
			out.collect(beforeRow);
		}
		if (afterRow != null) {
			LOG.debug(realName, "Mapped {} after data to Row {}", event, afterRow);
			out.collect(afterRow);
		}
	}

	// One field per column, followed by a trailing metadata field
	private Row createRow(RowKind kind, Map<String, Object> data, Object metadata) {
		// With columns [id, name] the arity is 3: fields 0 and 1 come from data, field 2 carries
		// metadata, and a column absent from data yields a null field.
		Row row = Row.withPositions(kind, columnNames.size() + 1);
		for (int i = 0; i < columnNames.size(); i++) {
			row.setField(i, data.get(columnNames.get(i)));
		}
		row.setField(columnNames.size(), metadata);
		return row;
	}

	// With keyMetadata the event is cached and only its key travels in the row
	private Object getMetadata(ChangeEvent event) {
		if (keyMetadata) {
			String key = getEventKey(event);
			events.put(key, event);
			return key;
		}
		return event;

	}

	private String getEventKey(ChangeEvent event) {
		Map<String, Object> key = event.getKey();
		if (key == null || key.isEmpty()) {
			throw new IllegalArgumentException("ChangeEvent must have non-null, non-empty key");
		}
		StringBuilder sb = new StringBuilder();
		// Only values are joined, in the map's iteration order, so {id=7, region=eu} becomes
		// "7:eu:" and the trimming below gives "7:eu"; the emptiness check above guarantees there
		// is a trailing colon to remove.
		key.forEach((k, v) -> sb.append(v).append(":"));
		sb.setLength(sb.length() - 1);
		return sb.toString();
	}

}
