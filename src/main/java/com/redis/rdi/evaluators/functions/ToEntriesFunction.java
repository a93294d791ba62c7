/*
 * Registers "to_entries", which turns an object into an array of {"key": name, "value": value}
 * objects, one per property in the order the adapter lists names. Null input returns null and an
 * empty object gives an empty array.
 */
package com.redis.rdi.evaluators.functions;

import io.burt.jmespath.Adapter;
import io.burt.jmespath.JmesPathType;
import io.burt.jmespath.function.ArgumentConstraints;
import io.burt.jmespath.function.BaseFunction;
import io.burt.jmespath.function.FunctionArgument;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ToEntriesFunction extends BaseFunction {

    public ToEntriesFunction() {
        super("to_entries",
                ArgumentConstraints.typeOf(JmesPathType.OBJECT, JmesPathType.NULL));
    }

    @Override
    protected <T> T callFunction(Adapter<T> adapter, List<FunctionArgument<T>> arguments) {
        final T obj = arguments.get(0).value();
        if (adapter.typeOf(obj) == JmesPathType.NULL) {
            return adapter.createNull();
        }
        Collection<T> propertyNames = adapter.getPropertyNames(obj);
        List<T> entries = new ArrayList<>(propertyNames.size());
        for (T propertyName : propertyNames) {
            T value = adapter.getProperty(obj, propertyName);
            // The LinkedHashMap hands each pair to createObject with "key" first and "value"
            // second.
            Map<T, T> entry = new LinkedHashMap<>();
            // The property name goes in as the adapter value from getPropertyNames, not rebuilt
            // from a Java string.
            entry.put(adapter.createString("key"), propertyName);
            entry.put(adapter.createString("value"), value);
            entries.add(adapter.createObject(entry));
        }
        return adapter.createArray(entries);
    }
}
