/*
 * Implements the JMESPath function in. It returns true when the first argument compares equal to
 * some element of the array in the second argument, using the adapter's compare, and false
 * otherwise. An empty array always gives false.
 */
package com.redis.rdi.evaluators.functions;

import io.burt.jmespath.Adapter;
import io.burt.jmespath.JmesPathType;
import io.burt.jmespath.function.ArgumentConstraints;
import io.burt.jmespath.function.BaseFunction;
import io.burt.jmespath.function.FunctionArgument;

import java.util.List;

/**
 * Checks whether a value exists within a list.
 *
 * <p><strong>Usage:</strong> {@code in('a', ['a', 'b'])}
 * <em>->true</em>, {@code in(empty, [0, 1, 2])}<em>->false</em>
 */
public class InFunction extends BaseFunction {
    public InFunction() {
        super("in", ArgumentConstraints.anyValue(), ArgumentConstraints.typeOf(JmesPathType.ARRAY));
    }

    @Override
    protected <T> T callFunction(Adapter<T> adapter, List<FunctionArgument<T>> arguments) {
        T element = arguments.get(0).value();
        T arrayArg = arguments.get(1).value();

        // A linear scan that stops at the first element for which compare returns 0. Its cost
        // grows with the array's length.
        List<T> items = adapter.toList(arrayArg);
        for (T item : items) {
            if (adapter.compare(element, item) == 0) {
                return adapter.createBoolean(true);
            }
        }
        return adapter.createBoolean(false);
    }
}
