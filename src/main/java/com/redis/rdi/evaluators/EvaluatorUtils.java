package com.redis.rdi.evaluators;

import com.redis.rdi.utils.MapUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Helpers shared by the evaluators and the functions that use their results.
 */
public final class EvaluatorUtils {

    private EvaluatorUtils() {
    }

    /**
     * False for null, false, numeric zero, the empty string and empty collections or maps; true
     * for everything else.
     */
    public static boolean isTruthy(Object value) {
        return switch (value) {
            case null -> false;
            case Boolean b -> b;
            case Number n -> n.doubleValue() != 0;
            case String s -> !s.isEmpty();
            case Collection<?> c -> !c.isEmpty();
            case Map<?, ?> m -> !m.isEmpty();
            default -> true;
        };
    }

    /**
     * The values at the given paths, in order (nulls included), or null when the paths are unknown.
     */
    public static List<Object> extractValuesFromPaths(Map<String, Object> data, List<String[]> paths) {
        if (paths == null) {
            return null;
        }
        List<Object> values = new ArrayList<>(paths.size());
        for (String[] path : paths) {
            values.add(MapUtils.getFieldValue(data, path));
        }
        return values;
    }
}
