/*
 * Resolves a nested field path through MapUtils and turns its NOT_FOUND sentinel either into a
 * strict-mode miss or into a plain null, and converts resolved values to string members.
 */
package com.redis.rdi.utils;

import java.util.Map;

public final class FieldUtils {

    private FieldUtils() {}

    public record ResolveResult(boolean missingInStrict, Object value) {
        public static final ResolveResult MISSING_IN_STRICT = new ResolveResult(true, null);

        public static ResolveResult ofValue(Object value) {
            return new ResolveResult(false, value);
        }
    }

    public static ResolveResult resolveField(Map<String, Object> map, String[] field, boolean strict) {
        Object value = MapUtils.getFieldValueOrDefault(map, field);
        if (value == MapUtils.NOT_FOUND) {
            // In strict mode a missing path returns the shared MISSING_IN_STRICT instance;
            // otherwise it looks the same as a field present with a null value.
            return strict ? ResolveResult.MISSING_IN_STRICT : ResolveResult.ofValue(null);
        }
        return ResolveResult.ofValue(value);
    }

    public static String toMember(Object value) {
        // Both null and NOT_FOUND give null, so the sentinel object is never turned into a string.
        return value != null && value != MapUtils.NOT_FOUND ? StringUtils.valueOf(value) : null;
    }
}
