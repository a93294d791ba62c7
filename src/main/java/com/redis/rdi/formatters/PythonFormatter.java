package com.redis.rdi.formatters;

import com.redis.rdi.utils.StringUtils;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Implements Python-style formatting for collection operations in RDI.
 * 
 * Example formats:
 * - Booleans: True/False
 * - None for null values
 * - Collections: {'key': 'value with spaces'}, ['list item', ...]
 */
public class PythonFormatter implements Function<Object, String> {

    /**
     * Top-level strings and booleans are rendered differently from the same values nested inside a
     * list or map, which go through toPythonString.
     */
    @Override
    public String apply(Object value) {
        // Top-level strings are returned unquoted
        if (value instanceof String) {
            return (String)value;
        }

        // Handle boolean values specially
        if (value instanceof Boolean) {
            // A top-level boolean renders as "1"/"0", while one nested in a list or map renders as
            // "True"/"False" via formatBoolean.
            return ((Boolean)value) ? "1" : "0";
        }

        return toPythonString(value);
    }
    
    /**
     * Converts a value to Python string representation
     */
    public static String toPythonString(Object value) {
        // The null case must stay, because a pattern switch without it throws NullPointerException
        // on null. Integer, Long, BigDecimal and other types fall to String.valueOf, so only
        // Double and Float get the ".0" handling.
        return switch (value) {
            case null -> "None";
            case String str -> formatString(str);
            case Boolean bool -> formatBoolean(bool);
            case Double num -> formatNumber(num);
            // Widening changes the digits printed: 0.1f becomes 0.10000000149011612.
            case Float num -> formatNumber(num.doubleValue());
            case List<?> list -> formatList(list);
            case Map<?, ?> map -> formatMap(map);
            default -> String.valueOf(value);
        };
    }

    /**
     * Formats a string value as a quoted string
     */
    private static String formatString(String str) {
        return StringUtils.quoteString(str);
    }

    /**
     * Formats boolean values
     */
    private static String formatBoolean(boolean value) {
        return value ? "True" : "False";
    }

    /**
     * Formats numeric values in Python style:
     * - Whole numbers keep a trailing ".0" (e.g., 42.0 -> "42.0")
     * - Other numbers use their plain decimal representation
     * - NaN/infinite values use Python's representations
     */
    private static String formatNumber(double value) {
        // Handle special cases
        if (Double.isInfinite(value)) {
            return value > 0 ? "inf" : "-inf";
        }
        
        if (Double.isNaN(value)) {
            return "nan";
        }
        
        // Handle zero (including negative zero)
        if (value == 0) {
            // Only +0.0 has all raw bits clear. -0.0 has its sign bit set, so it compares equal to
            // 0 but renders "-0.0".
            return (Double.doubleToRawLongBits(value) == 0) ? "0.0" : "-0.0";
        }
        
        // For regular numbers, use BigDecimal to get exact representation
        BigDecimal bd = BigDecimal.valueOf(value).stripTrailingZeros();
        String s = bd.toPlainString();
        
        // Whole numbers have no decimal point, so add ".0"
        if (s.indexOf('.') < 0) {
            s = s + ".0";
        }
        
        return s;
    }

    /**
     * Formats a list in Python style: ['item1', 'item2', ...]
     */
    private static String formatList(List<?> list) {
        if (list.isEmpty()) return "[]";

        StringBuilder sb = new StringBuilder("[");
        boolean first = true;
        
        for (Object item : list) {
            if (!first) {
                sb.append(", ");
            } else {
                first = false;
            }
            
            // Format each item with appropriate Python formatting
            sb.append(toPythonString(item));
        }
        
        sb.append("]");
        return sb.toString();
    }

    /**
     * Formats a map in Python style: {'key': 'value', ...}
     */
    private static String formatMap(Map<?, ?> map) {
        if (map.isEmpty()) return "{}";

        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        
        // Entries are written in the map's own iteration order.
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            if (!first) {
                sb.append(", ");
            } else {
                first = false;
            }
            
            // Format key (typically a string) and value with appropriate Python formatting
            sb.append(toPythonString(entry.getKey()));
            sb.append(": ");
            sb.append(toPythonString(entry.getValue()));
        }
        
        sb.append("}");
        return sb.toString();
    }
}
