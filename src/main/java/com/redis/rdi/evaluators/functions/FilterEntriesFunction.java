/*
 * Implements the JMESPath function filter_entries. It keeps the properties of an object for which
 * a predicate, supplied as expression text, is truthy. Each property is wrapped as a {key, value}
 * object and searched with the compiled predicate. Kept properties go into a new object in the
 * input's property order. Compiled predicates are cached on the instance by their source text and
 * reused across calls.
 */
package com.redis.rdi.evaluators.functions;

import io.burt.jmespath.Adapter;
import io.burt.jmespath.Expression;
import io.burt.jmespath.JmesPathType;
import io.burt.jmespath.function.ArgumentConstraints;
import io.burt.jmespath.function.BaseFunction;
import io.burt.jmespath.function.FunctionArgument;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Filters an object based on a predicate expression provided as a string.
 *
 * <p><strong>Usage:</strong> {@code filter_entries(calculations, 'value >= `10`')}
 * <p>Available fields in predicate: {@code key} (property name) and {@code value} (property value).
 * <p>The predicate is compiled once per unique expression string and cached for reuse.
 */
public class FilterEntriesFunction extends BaseFunction {
    /**
     * Keyed by the predicate's source text. Entries are added on first use and never removed, so
     * the cache grows with the number of distinct predicate strings.
     */
    private final Map<String, Expression<?>> predicateCache = new ConcurrentHashMap<>();

    public FilterEntriesFunction() {
        super("filter_entries",
                ArgumentConstraints.typeOf(JmesPathType.OBJECT, JmesPathType.NULL),
                ArgumentConstraints.typeOf(JmesPathType.STRING));
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <T> T callFunction(Adapter<T> adapter, List<FunctionArgument<T>> arguments) {
        T obj = arguments.get(0).value();
        // Null input returns null before the predicate is compiled, so a malformed predicate is
        // not reported when the object is null.
        if (adapter.typeOf(obj) == JmesPathType.NULL) return adapter.createNull();

        String predicateString = adapter.toString(arguments.get(1).value());
        // computeIfAbsent compiles only when the text is not cached yet. If compilation throws,
        // the exception propagates and nothing is stored.
        Expression<T> predicate = (Expression<T>) predicateCache.computeIfAbsent(
                predicateString, adapter::compile);

        Collection<T> propertyNames = adapter.getPropertyNames(obj);
        Map<T, T> filtered = new LinkedHashMap<>();

        for (T propertyName : propertyNames) {
            T value = adapter.getProperty(obj, propertyName);

            // For {"a": 5, "b": 12} with 'value >= `10`', the wrapped entries are {key: "a",
            // value: 5} and {key: "b", value: 12}. Only the second matches, giving {"b": 12}.
            Map<T, T> entryMap = new LinkedHashMap<>();
            entryMap.put(adapter.createString("key"), propertyName);
            entryMap.put(adapter.createString("value"), value);
            T entryObj = adapter.createObject(entryMap);

            // Any failure while searching is rethrown as IllegalArgumentException naming the
            // predicate text. This aborts the whole call rather than skipping the entry.
            try {
                T result = predicate.search(entryObj);
                // JMESPath truthiness applies, so a result of false, null, an empty string, an
                // empty array or an empty object drops the entry.
                if (adapter.isTruthy(result)) {
                    filtered.put(propertyName, value);
                }
            } catch (Exception e) {
                throw new IllegalArgumentException(
                        "Failed to evaluate predicate '" + predicateString + "' on entry", e);
            }
        }

        return adapter.createObject(filtered);
    }
}
