/*
 * Implements the JMESPath function mid. It returns up to count characters starting at a zero-based
 * index. A null string gives null, and a negative start or count, or a start at or past the end,
 * gives an empty string.
 */
package com.redis.rdi.evaluators.functions;

import io.burt.jmespath.Adapter;
import io.burt.jmespath.JmesPathType;
import io.burt.jmespath.function.ArgumentConstraints;
import io.burt.jmespath.function.BaseFunction;
import io.burt.jmespath.function.FunctionArgument;

import java.util.List;

/**
 * Extracts a substring from any position within an original string.
 *
 * <p><strong>Usage:</strong> {@code mid("hello", 1, 3)} -&gt; {@code "ell"}
 */
public class MidFunction extends BaseFunction {
    public MidFunction() {
        super("mid",
                ArgumentConstraints.typeOf(JmesPathType.STRING, JmesPathType.NULL),
                ArgumentConstraints.typeOf(JmesPathType.NUMBER),
                ArgumentConstraints.typeOf(JmesPathType.NUMBER));
    }

    @Override
    protected <T> T callFunction(Adapter<T> adapter, List<FunctionArgument<T>> arguments) {
        T strArg = arguments.get(0).value();
        if (adapter.typeOf(strArg) == JmesPathType.NULL) return adapter.createNull();

        String str = adapter.toString(strArg);
        // intValue truncates fractional arguments toward zero.
        int start = adapter.toNumber(arguments.get(1).value()).intValue();
        int count = adapter.toNumber(arguments.get(2).value()).intValue();

        // The check start >= length covers start == length, so mid("abc", 3, 1) gives "" and never
        // reaches substring.
        if (start < 0 || count < 0 || start >= str.length()) {
            return adapter.createString("");
        }

        // The sum is computed as a long so that a count near Integer.MAX_VALUE cannot overflow.
        // For example, mid("hello", 3, 10) computes min(13, 5) = 5 and gives "lo".
        int endIndex = (int) Math.min((long) start + count, str.length());
        return adapter.createString(str.substring(start, endIndex));
    }
}
