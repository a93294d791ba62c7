/*
 * Registers a JMESPath function "split" that cuts a string into an array of string pieces on a
 * literal delimiter, which defaults to a comma; a null string yields null.
 */
package com.redis.rdi.evaluators.functions;

import io.burt.jmespath.Adapter;
import io.burt.jmespath.JmesPathType;
import io.burt.jmespath.function.ArgumentConstraints;
import io.burt.jmespath.function.BaseFunction;
import io.burt.jmespath.function.FunctionArgument;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SplitFunction extends BaseFunction {

    private static final String DEFAULT_DELIMITER = ",";

    public SplitFunction() {
        // Takes one or two arguments, each a string or null; a null second argument falls back to
        // the comma.
        super("split",
                ArgumentConstraints.listOf(1, 2,
                        ArgumentConstraints.typeOf(JmesPathType.STRING, JmesPathType.NULL)));
    }

    @Override
    protected <T> T callFunction(Adapter<T> adapter, List<FunctionArgument<T>> arguments) {
        final T strArg = arguments.get(0).value();
        if (adapter.typeOf(strArg) == JmesPathType.NULL) {
            return adapter.createNull();
        }

        String str = adapter.toString(strArg);
        String delimiter = DEFAULT_DELIMITER;
        if (arguments.size() > 1) {
            final T delimiterArg = arguments.get(1).value();
            if (adapter.typeOf(delimiterArg) != JmesPathType.NULL) {
                delimiter = adapter.toString(delimiterArg);
            }
        }

        // Pattern.quote makes the delimiter literal, so "." or "|" are not regex syntax. The -1
        // limit keeps trailing empty pieces, e.g. "a,b," gives ["a","b",""], and an empty input
        // gives [""].
        final String[] parts = str.split(Pattern.quote(delimiter), -1);
        final List<T> result = new ArrayList<>(parts.length);
        for (String part : parts) {
            result.add(adapter.createString(part));
        }

        return adapter.createArray(result);
    }
}
