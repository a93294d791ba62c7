/*
 * Renames fields inside a change event's data map, applying each FieldSpec in list order to the
 * same map before writing it back and emitting the event once. For a field that is present, the
 * value is removed at the from path and set at the to path, and any removed-field entries nested
 * under the old path are re-prefixed. For a field that is absent from the data, only a matching
 * entry in the event's removed-fields list is renamed. The fullFormat flag is passed to both the
 * read and the write-back of the data, so both use the same view.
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
@ToString
@Getter
public class RenameFieldFunction extends AbstractCheckpointedFunction<ChangeEvent, ChangeEvent> {

    private static final long serialVersionUID = 1L;

    @Singular
    private final List<FieldSpec> fieldSpecs;
    @Builder.Default
    private final boolean fullFormat = false;

    @Override
    public void processElement(ChangeEvent event, Context ctx, Collector<ChangeEvent> out) throws Exception {

        if (event == null) {
            throw new IllegalArgumentException("event cannot be null");
        }

        // Get the event data
        Map<String, Object> dataMap = event.getValue(this.fullFormat);

        // Specs share one map and run in order, so a later spec sees earlier renames; for example,
        // a→b then b→c ends with the value under c.
        for (FieldSpec fieldSpec : this.fieldSpecs) {

            String[] fromPath = fieldSpec.getFromPath();
            String[] toPath = fieldSpec.getToPath();

            // Get the value of the field to be renamed
            Object newFieldValue = MapUtils.getFieldValueOrDefault(dataMap, fromPath);

            // Absence is detected by comparing with the MapUtils.NOT_FOUND sentinel, not by a null
            // check.
            if (MapUtils.NOT_FOUND.equals(newFieldValue)) {
                // Fix removed fields field if exists
                renameRemovedField(event, fieldSpec);
                // Field not found, continue with next FieldSpec
                continue;
            }
            // Remove field
            MapUtils.removeFieldValue(dataMap, fromPath);
            // Rename field
            MapUtils.setFieldValue(dataMap, toPath, newFieldValue);
            // Fix removed fields field if exists
            renameChildRemovedFields(event, fieldSpec);
        }

        // Update the event value with the modified map.
        event.setValue(dataMap, this.fullFormat);

        // Emit the modified event.
        out.collect(event);
    }

    /**
     * Only the first entry equal to the dotted from path is replaced; for example, ["a.b"] with
     * a.b→c becomes ["c"]. A null list or no match leaves the list unchanged.
     */
    private static void renameRemovedField(ChangeEvent event, FieldSpec fieldSpec) {
        List<String> removedFields = event.getRemovedFields();
        if (removedFields != null) {
            int index = removedFields.indexOf(fieldSpec.getFromDotPath());
            if (index >= 0) {
                removedFields.set(index, fieldSpec.getToDotPath());
            }
        }
    }

    /**
     * Every entry under the old path has its prefix swapped, so with a→x the entry "a.b.c" becomes
     * "x.b.c". The trailing dot keeps "ab" and "a" itself from matching.
     */
    private static void renameChildRemovedFields(ChangeEvent event, FieldSpec fieldSpec) {
        List<String> removedFields = event.getRemovedFields();
        if (removedFields != null) {
            String fromPrefix = fieldSpec.getFromDotPath() + ".";

            for (int i = 0; i < removedFields.size(); i++) {
                String field = removedFields.get(i);
                if (field.startsWith(fromPrefix)) {
                    String toPrefix = fieldSpec.getToDotPath() + ".";
                    removedFields.set(i, toPrefix + field.substring(fromPrefix.length()));
                }
            }
        }
    }

    @Getter
    @ToString
    public static class FieldSpec implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String[] fromPath;

        private final String[] toPath;

        /**
         * The dotted forms are joined once at construction, so lookups need no joining per event;
         * a null path array makes the constructor throw.
         */
        private final String fromDotPath;
        private final String toDotPath;


        @Builder
        private FieldSpec(String[] fromPath, String[] toPath) {
            this.fromPath = fromPath;
            this.toPath = toPath;
            this.fromDotPath = String.join(".", fromPath);
            this.toDotPath = String.join(".", toPath);
        }
    }
}
