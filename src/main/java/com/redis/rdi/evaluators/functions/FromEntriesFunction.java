/*
 * Implements the JMESPath function from_entries, which builds one object from an array of {key,
 * value} objects, inserting pairs in array order. Elements that are not objects, and objects whose
 * key is missing or null, are skipped. A missing value becomes null, and a null array argument
 * returns null.
 */
package com.redis.rdi.evaluators.functions;

import io.burt.jmespath.Adapter;
import io.burt.jmespath.JmesPathType;
import io.burt.jmespath.function.ArgumentConstraints;
import io.burt.jmespath.function.BaseFunction;
import io.burt.jmespath.function.FunctionArgument;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts an array of key-value pair objects into a single object.
 *
 * <p><strong>Usage:</strong> {@code from_entries([{"key": "k1", "value": "v1"}, ...])}
 */
public class FromEntriesFunction extends BaseFunction {

    public FromEntriesFunction() {
        super("from_entries", ArgumentConstraints.typeOf(JmesPathType.ARRAY, JmesPathType.NULL));
    }

    @Override
    protected <T> T callFunction(Adapter<T> adapter, List<FunctionArgument<T>> arguments) {
        T arrayArg = arguments.get(0).value();
        if (adapter.typeOf(arrayArg) == JmesPathType.NULL) {
            return adapter.createNull();
        }

        List<T> entries = adapter.toList(arrayArg);
        Map<T, T> result = new LinkedHashMap<>();

        for (T entry : entries) {
            if (adapter.typeOf(entry) != JmesPathType.OBJECT) {
                continue;
            }
            // Keys are used as given, without conversion to strings.
            T key = adapter.getProperty(entry, adapter.createString("key"));
            // Both a Java null and a JMESPath null count as a missing key.
            if (key == null || adapter.typeOf(key) == JmesPathType.NULL) {
                continue;
            }
            T value = adapter.getProperty(entry, adapter.createString("value"));
            // An entry whose key equals an earlier one overwrites that value but keeps the first
            // key's position. For example, [{key: 'a', value: 1}, {key: 'b', value: 2}, {key: 'a',
            // value: 3}] gives {a: 3, b: 2}.
            result.put(key, value != null ? value : adapter.createNull());
        }

        return adapter.createObject(result);
    }
}
