package com.redis.rdi.utils;

import java.util.HashMap;
import java.util.Map;

public final class MapUtils {

    /** Sentinel returned when a field path cannot be resolved (missing key or intermediate non-map). */
    public static final Object NOT_FOUND = new Object();

    private MapUtils() {}

    /**
     * Retrieves a value from a nested map using a field path array.
     * For example, getFieldValue(map, new String[]{"user", "id"}) retrieves map.get("user").get("id")
     *
     * @param data The map to retrieve the value from
     * @param fieldPath The path to the field (e.g., ["user", "id"])
     * @return The value at the specified path, or null if not found or data/fieldPath is null
     */
    public static Object getFieldValue(Map<String, Object> data, String[] fieldPath) {
        Object value = getFieldValueOrDefault(data, fieldPath);
        return value == NOT_FOUND ? null : value;
    }

    /**
     * Like {@link #getFieldValue} but returns {@link #NOT_FOUND} when the field cannot be resolved,
     * distinguishing it from a resolved value that is explicitly {@code null}.
     */
    @SuppressWarnings("unchecked")
    public static Object getFieldValueOrDefault(Map<String, Object> data, String[] fieldPath) {
        // A null map, a null path and an empty path all count as unresolved. An empty path never
        // returns the map itself.
        if (data == null || fieldPath == null || fieldPath.length == 0) {
            return NOT_FOUND;
        }

        Object current = data;
        for (String segment : fieldPath) {
            if (current instanceof Map<?, ?> currentMap) {
                // getOrDefault keeps a key mapped to null apart from an absent key. A present null
                // ends the descent: {"user": null} gives null for ["user"] and NOT_FOUND for
                // ["user","id"].
                current = ((Map<String, Object>) currentMap).getOrDefault(segment, NOT_FOUND);
            } else {
                return NOT_FOUND;
            }
        }
        return current;
    }

    /**
     * Sets a value in a nested map using a field path array.
     * Creates intermediate maps if they don't exist.
     * For example, setFieldValue(map, new String[]{"user", "id"}, value) sets map.user.id = value.
     *
     * @param data The map to set the value in
     * @param fieldPath The path to the field (e.g., ["user", "id"])
     * @param value The value to set
     */
    @SuppressWarnings("unchecked")
    public static void setFieldValue(Map<String, Object> data, String[] fieldPath, Object value) {
        if (data == null || fieldPath == null || fieldPath.length == 0) {
            return;
        }

        Map<String, Object> current = data;
        // Walks every segment except the last, which is written after the loop.
        for (int i = 0; i < fieldPath.length - 1; i++) {
            String segment = fieldPath[i];
            Object next = current.get(segment);

            // Any non-map intermediate value, including null or a missing key, is replaced by a
            // new HashMap. For example, {"user": 5} with ["user","id"] becomes {"user": {"id":
            // value}}, and the 5 is lost.
            if (next instanceof Map<?, ?> nextMap) {
                current = (Map<String, Object>) nextMap;
            } else {
                Map<String, Object> newMap = new HashMap<>();
                current.put(segment, newMap);
                current = newMap;
            }
        }

        current.put(fieldPath[fieldPath.length - 1], value);
    }

    /**
     * Removes a value from a nested map using a field path array.
     *
     * @param data The map to remove the value from
     * @param fieldPath The path to the field
     * @return true if the value was removed, false otherwise
     */
    @SuppressWarnings("unchecked")
    public static boolean removeFieldValue(Map<String, Object> data, String[] fieldPath) {
        if (data == null || fieldPath == null || fieldPath.length == 0) {
            return false;
        }

        Map<String, Object> current = data;
        for (int i = 0; i < fieldPath.length - 1; i++) {
            Object next = current.get(fieldPath[i]);
            // Unlike setFieldValue, a missing or non-map intermediate leaves the map unchanged and
            // returns false.
            if (next instanceof Map<?, ?> nextMap) {
                current = (Map<String, Object>) nextMap;
            } else {
                return false;
            }
        }

        String lastKey = fieldPath[fieldPath.length - 1];
        // A key that held null is removed but still reports false, because remove returns the
        // previous value.
        return current.remove(lastKey) != null;
    }
}
