/*
 * Loads configuration from a properties file, an input stream or a map, resolves every value
 * through PropertyResolver and wraps the result in a ParameterTool; the file and stream forms both
 * end in fromMap.
 */
package com.redis.rdi.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.flink.util.ParameterTool;

/**
 * Creates Flink {@link ParameterTool}s whose values have their {@code ${VAR}} references resolved
 * from the environment by {@link PropertyResolver}. An unset variable fails.
 */
public final class EnhancedParameterTool {

    private EnhancedParameterTool() {
    }

    public static ParameterTool fromPropertiesFile(String path) throws IOException {
        // The file stream is closed here after loading; the stream overload leaves closing to its
        // caller.
        try (InputStream stream = new FileInputStream(path)) {
            return fromPropertiesFile(stream);
        }
    }

    public static ParameterTool fromPropertiesFile(InputStream stream) throws IOException {
        Properties properties = new Properties();
        properties.load(stream);
        Map<String, String> map = new LinkedHashMap<>();
        // stringPropertyNames keeps only entries whose key and value are strings; the map follows
        // its iteration order, not the order of the file.
        properties.stringPropertyNames().forEach(key -> map.put(key, properties.getProperty(key)));
        return fromMap(map);
    }

    public static ParameterTool fromMap(Map<String, String> map) {
        Map<String, String> resolved = new LinkedHashMap<>();
        // Keys are copied as they are; only values go through the resolver.
        map.forEach((key, value) -> resolved.put(key, PropertyResolver.resolveValue(value)));
        return ParameterTool.fromMap(resolved);
    }
}
