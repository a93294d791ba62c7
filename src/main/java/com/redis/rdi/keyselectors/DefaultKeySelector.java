package com.redis.rdi.keyselectors;

import com.redis.rdi.models.ChangeEvent;
import com.redis.rdi.utils.StringUtils;

import java.util.Map;
import java.util.StringJoiner;

import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.apache.flink.api.java.functions.KeySelector;

/**
 * Builds the key as table:name:value pairs. Table "Orders" with key {id=7} gives "orders:id:7",
 * and an empty or null key map gives just "orders".
 */
@NoArgsConstructor
@ToString
@Builder
public class DefaultKeySelector implements KeySelector<ChangeEvent, String> {

    private static final long serialVersionUID = 1L;

    @Override
    public String getKey(ChangeEvent event) throws Exception {

        if (event == null) {
            throw new IllegalArgumentException("event cannot be null");
        }
        if ((event.getTable() == null) || (event.getTable().isEmpty())){
            throw new IllegalArgumentException("event table cannot be null or empty");
        }

        // The key starts with the lower-cased table name, followed by the key map entries.
        StringJoiner keyJoiner = new StringJoiner(":");
        keyJoiner.add(String.valueOf(event.getTable().toLowerCase()));
        Map<String, Object> keyMap = event.getKey();

        // Add key properties and values to the key joiner.
        if ((keyMap != null) && !keyMap.isEmpty()) {
            // Pairs follow the map's iteration order, so the same key fields in another order give
            // a different key string.
            for (Map.Entry<String, Object> entry : keyMap.entrySet()) {
                keyJoiner.add(entry.getKey());

                // Escape each key property value, in case it contains the key separator.
                keyJoiner.add(valueToString(entry.getValue()));
            }
        }

        return keyJoiner.toString();
    }


    /**
     * Converts the value to a string, escaping the value separator.
     *
     * @param value the value to convert, can be null.
     *
     * @return the value as a string, with the value separator escaped.
     */
    static String valueToString(Object value) {
        // Only values are escaped, not property names, so "a:b" becomes "a\:b". A null value
        // becomes the literal text "null", which is the same key as the string "null".
        return (value != null) ? StringUtils.valueOf(value).replace(":", "\\:") : "null";
    }
}
