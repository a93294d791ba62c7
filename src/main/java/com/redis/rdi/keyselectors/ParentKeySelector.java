package com.redis.rdi.keyselectors;

import com.redis.rdi.models.ChangeEvent;
import com.redis.rdi.models.OpCode;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

import org.apache.flink.api.java.functions.KeySelector;

/**
 * KeySelector that extracts a parent key value from the data portion (before or after)
 * of a ChangeEvent and constructs a prefixed key string.
 *
 * The resulting key is formatted as "<keyPrefix>:<parentKeyValue>". For example,
 * with keyPrefix="order" and parentKey="customer_id", the key would
 * be "order:123" if customer_id = 123.
 *
 * Fails with KeySelectorException if the parent key field is missing or null.
 */
@Builder
@AllArgsConstructor
@ToString
@Getter
public class ParentKeySelector implements KeySelector<ChangeEvent, String> {

    private static final long serialVersionUID = 1L;

    private final String keyPrefix;
    private final String parentKey;

    @Builder.Default
    private final boolean useBefore = false;

    @Override
    public String getKey(ChangeEvent event) throws Exception {

        if (event == null) {
            throw new IllegalArgumentException("event cannot be null");
        }

        Map<String, Object> before = event.getBefore();
        Map<String, Object> after = event.getAfter();
        OpCode opCode = event.getOpCode();

        // DELETE always reads the before data, whatever useBefore says. useBefore set to true
        // makes every op read it.
        boolean effectiveUseBefore = this.useBefore || opCode == OpCode.DELETE;

        // Validate the required map is present.
        if (effectiveUseBefore && before == null) {
            // A missing data map is an argument error. A missing key field raises
            // KeySelectorException instead.
            throw new IllegalArgumentException("event must have non-null before data");
        }
        if (!effectiveUseBefore && after == null) {
            throw new IllegalArgumentException("event must have non-null after data");
        }

        Map<String, Object> data = effectiveUseBefore ? before : after;

        // A field that is present but holds null is treated the same as a missing one.
        Object value = data.get(this.parentKey);
        if (value == null) {
            throw new KeySelectorException(
                "Parent key field '" + this.parentKey + "' is missing or null in event data");
        }

        // The value is escaped as in DefaultKeySelector, so prefix "order" and value "a:b" give
        // "order:a\:b".
        return this.keyPrefix + ":" + DefaultKeySelector.valueToString(value);
    }
}
