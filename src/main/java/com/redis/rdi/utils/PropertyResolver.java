package com.redis.rdi.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Utility class for resolving environment variables in configuration properties.
 * Supports the syntax: ${ENV_VAR_NAME}
 *
 * <p>Example: redis.password=${REDIS_PASSWORD}
 */
public class PropertyResolver {

    /**
     * The name is everything between "${" and the first "}". Text like ${A:-b} is taken whole as
     * the name "A:-b", with no default syntax.
     */
    private static final Pattern ENV_VAR_PATTERN = Pattern.compile("\\$\\{([^}]+)\\}");

    /**
     * Resolves environment variables in a property value.
     * If the value contains ${ENV_VAR_NAME} patterns, they will be replaced with
     * the corresponding environment variable values.
     *
     * @param value The property value that may contain environment variable references
     * @return The resolved property value with environment variables substituted
     * @throws IllegalArgumentException if an environment variable is not found
     */
    public static String resolveValue(String value) {
        if (value == null) {
            return null;
        }
        // The single-argument form always throws on an unset variable.
        return resolveValue(value, true);
    }

    /**
     * Resolves environment variables in a property value.
     * If the value contains ${ENV_VAR_NAME} patterns, they will be replaced with
     * the corresponding environment variable values.
     *
     * @param value The property value that may contain environment variable references
     * @param failOnMissing If true, throws exception when environment variable is missing; if false, replaces the placeholder with an empty string
     * @return The resolved property value with environment variables substituted
     * @throws IllegalArgumentException if an environment variable is not found and failOnMissing is true
     */
    public static String resolveValue(String value, boolean failOnMissing) {
        if (value == null) {
            return null;
        }

        StringBuilder result = new StringBuilder();
        Matcher matcher = ENV_VAR_PATTERN.matcher(value);

        // One pass over the input: a substituted value is taken as it is, so ${...} inside it is
        // not expanded.
        while (matcher.find()) {
            String envVarName = matcher.group(1);
            String envVarValue = System.getenv(envVarName);

            if (envVarValue == null) {
                if (failOnMissing) {
                    // The message quotes the original, unresolved input value.
                    throw new IllegalArgumentException(
                            String.format("Environment variable '%s' not found in property value: %s", envVarName, value));
                }
                // Substitute an empty string if failOnMissing is false
                envVarValue = "";
            }

            // Replace the ${ENV_VAR_NAME} with the actual value
            matcher.appendReplacement(result, Matcher.quoteReplacement(envVarValue));
        }
        matcher.appendTail(result);

        return result.toString();
    }

    /**
     * Resolves environment variable with a default value.
     * If the whole value is a single ${ENV_VAR_NAME} reference, the default value is used
     * when the environment variable is not found.
     *
     * @param value The property value that may contain environment variable references
     * @param defaultValue The default value to use if the environment variable is not found
     * @return The resolved property value
     */
    public static String resolveValueWithDefault(String value, String defaultValue) {
        if (value == null) {
            return defaultValue;
        }

        // Pattern to match a value consisting only of ${ENV_VAR_NAME}
        Pattern patternWithDefault = Pattern.compile("^\\$\\{([^}]+)\\}$");
        // Only a whole-string reference uses the default. "${A}/x" falls through to resolveValue,
        // where an unset A becomes "" and defaultValue is ignored.
        Matcher matcher = patternWithDefault.matcher(value);

        if (matcher.matches()) {
            String envVarName = matcher.group(1);
            String envVarValue = System.getenv(envVarName);
            // A variable set to the empty string is returned as is. Only an unset variable takes
            // the default.
            return envVarValue != null ? envVarValue : defaultValue;
        }

        // If it's not a pure environment variable reference, resolve it as normal
        return resolveValue(value, false);
    }

    /**
     * Checks if a value contains any environment variable references.
     *
     * @param value The value to check
     * @return true if the value contains ${...} patterns
     */
    public static boolean containsEnvironmentVariables(String value) {
        if (value == null) {
            return false;
        }
        Matcher matcher = ENV_VAR_PATTERN.matcher(value);
        // Any ${...} anywhere counts, so "a${B}c" is true. "${}" is false because the name needs
        // at least one character.
        return matcher.find();
    }
}
