package com.redis.rdi.utils;

import com.redis.rdi.formatters.PythonFormatter;

/**
 * String conversions used for Redis keys and values.
 */
public final class StringUtils {

    private static final PythonFormatter FORMATTER = new PythonFormatter();

    private StringUtils() {
    }

    /**
     * The text Redis gets for a value: strings as they are, booleans as "1"/"0", and other values
     * in Python form (42.0, ['a'], {'k': 'v'}).
     */
    public static String valueOf(Object value) {
        return FORMATTER.apply(value);
    }

    /**
     * Quotes a string the way Python's repr does: 'value', or "value" when it holds a single quote
     * and no double quote; backslashes, the quote and control characters are escaped.
     */
    public static String quoteString(String value) {
        char quote = value.indexOf('\'') >= 0 && value.indexOf('"') < 0 ? '"' : '\'';
        StringBuilder sb = new StringBuilder(value.length() + 2).append(quote);
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> {
                    if (c == quote) {
                        sb.append('\\');
                    }
                    sb.append(c);
                }
            }
        }
        return sb.append(quote).toString();
    }

    /**
     * Upper-cases the first letter of each whitespace-separated word: "hello world" gives
     * "Hello World". The rest of each word is kept as it is.
     */
    public static String capitalizeWords(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        boolean wordStart = true;
        for (char c : value.toCharArray()) {
            sb.append(wordStart ? Character.toUpperCase(c) : c);
            wordStart = Character.isWhitespace(c);
        }
        return sb.toString();
    }
}
