/*
 * Builds a typed, validated configuration object from Flink ParameterTool entries. It keeps
 * entries whose key starts with the prefix followed by a dot, plus keys that exactly match an
 * additional key, strips the prefix, and has Jackson convert the resulting string map to the
 * target class. Bean Validation then runs on the result. Conversion and validation problems are
 * both reported as IllegalArgumentException.
 */
package com.redis.rdi.utils.config;

import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validator;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

import org.apache.flink.util.ParameterTool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiredArgsConstructor
public class ConfigMapper {

    private static final Logger LOG = LoggerFactory.getLogger(ConfigMapper.class);

    private final ObjectMapper objectMapper;
    private final Validator validator;

    /**
     * Same as the four-argument form with an empty list of additional keys.
     */
    public <T> T mapPrefixedConfig(ParameterTool params, String prefix, Class<T> configClass) {
        return mapPrefixedConfig(params, prefix, List.of(), configClass);
    }

    public <T> T mapPrefixedConfig(ParameterTool params, String prefix, List<String> additionalKeys, Class<T> configClass) {
        Map<String, String> paramMap = params.toMap();
        T config;
        try {
            Map<String, String> prefixProps = paramMap.entrySet().stream()
                    .filter(
                            e -> {
                                // With prefix "redis", key "redis.host" is kept as "host",
                                // "redishost" is skipped because the dot is required, and an
                                // additional key "port" is kept under its own name.
                                return shouldIncludeProperty(prefix, additionalKeys, e);
                            })
                    .collect(Collectors.toMap(e -> stripPrefix(e.getKey(), prefix), Map.Entry::getValue));

            // Jackson reports conversion failures as IllegalArgumentException, and toMap reports a
            // key given both with the prefix and as an additional key as IllegalStateException.
            // They are rethrown with the prefix, keys and class name added.
            config = objectMapper.convertValue(prefixProps, configClass);
        } catch (IllegalArgumentException | IllegalStateException e) {
            throw new IllegalArgumentException(
                    String.format(
                            "Failed to map configuration for prefix '%s' and additional keys %s to class %s",
                            prefix, additionalKeys, configClass.getName()),
                    e);
        }

        // Validation runs only after conversion succeeded; each violation becomes a "path:
        // message" pair, and the pairs are joined with "; " into one exception message.
        Set<ConstraintViolation<T>> violations = validator.validate(config);
        if (!violations.isEmpty()) {
            LOG.error("Configuration validation failed for prefix '{}' and config: {}", prefix, config);
            String errors =
                    violations.stream()
                            .map(v -> v.getPropertyPath() + ": " + v.getMessage())
                            .collect(Collectors.joining("; "));
            throw new IllegalArgumentException("Configuration validation failed: " + errors);
        }

        return config;
    }

    private boolean shouldIncludeProperty(String prefix, List<String> additionalKeys, Map.Entry<String, String> e) {
        return e.getKey().startsWith(prefix + ".") || additionalKeys.stream().anyMatch(key -> e.getKey().equals(key));
    }

    private String stripPrefix(String key, String prefix) {
        // Only the leading prefix and dot are removed, so "a.a.b" with prefix "a" becomes "a.b".
        if (key.startsWith(prefix + ".")) {
            return key.substring(prefix.length() + 1);
        }
        return key;
    }
}
