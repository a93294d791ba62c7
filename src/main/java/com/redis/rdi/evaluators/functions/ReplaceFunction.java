/*
 * Implements the JMESPath function replace. It substitutes every literal occurrence of a search
 * string with a replacement string, and returns null when the input string is null.
 */
package com.redis.rdi.evaluators.functions;

import io.burt.jmespath.Adapter;
import io.burt.jmespath.JmesPathType;
import io.burt.jmespath.function.ArgumentConstraints;
import io.burt.jmespath.function.BaseFunction;
import io.burt.jmespath.function.FunctionArgument;

import java.util.List;

/**
 * Replaces occurrences of a string within a string with a replacement string.
 *
 * <p><strong>Usage:</strong> {@code replace(str, oldStr, newStr)}
 */
public class ReplaceFunction extends BaseFunction {
    public ReplaceFunction() {
        super("replace",
                ArgumentConstraints.typeOf(JmesPathType.STRING, JmesPathType.NULL),
                ArgumentConstraints.typeOf(JmesPathType.STRING),
                ArgumentConstraints.typeOf(JmesPathType.STRING));
    }

    @Override
    protected <T> T callFunction(Adapter<T> adapter, List<FunctionArgument<T>> arguments) {
        T strArg = arguments.get(0).value();
        if (adapter.typeOf(strArg) == JmesPathType.NULL) return adapter.createNull();

        String str = adapter.toString(strArg);
        String oldStr = adapter.toString(arguments.get(1).value());
        String newStr = adapter.toString(arguments.get(2).value());

        if (oldStr.isEmpty()) return adapter.createString(str); // An empty search string leaves the input unchanged
        // String.replace matches literally, not as a regex, scanning left to right without
        // overlaps. For example, replace('aaa', 'aa', 'b') gives 'ba'.
        return adapter.createString(str.replace(oldStr, newStr));
    }
}
