/*
 * Provides two JMESPath functions, left and right, from one class. Each instance holds a
 * string-and-count extractor chosen by a static factory, while callFunction handles the arguments
 * for both. A null string gives null and a negative count gives an empty string. A count at or
 * beyond the string's length gives the whole string. Lengths are counted in UTF-16 code units.
 */
package com.redis.rdi.evaluators.functions;

import io.burt.jmespath.Adapter;
import io.burt.jmespath.JmesPathType;
import io.burt.jmespath.function.ArgumentConstraints;
import io.burt.jmespath.function.BaseFunction;
import io.burt.jmespath.function.FunctionArgument;

import java.util.List;
import java.util.function.BiFunction;

/**
 * Extracts characters from the beginning or end of a string.
 *
 * <p><strong>Usage:</strong> {@code left("hello", 3)} -&gt; {@code "hel"}
 * {@code right("hello", 2)} -&gt; {@code "lo"}
 */
public class LeftRightFunction extends BaseFunction {
    /**
     * Only ever receives a non-negative count, because callFunction returns early for negative
     * counts.
     */
    private final BiFunction<String, Integer, String> extractor;

    /**
     * Private, so the left and right factories are the only way to create instances.
     */
    private LeftRightFunction(String name,
            BiFunction<String, Integer, String> extractor) {
        super(name, ArgumentConstraints.typeOf(JmesPathType.STRING, JmesPathType.NULL),
                ArgumentConstraints.typeOf(JmesPathType.NUMBER));
        this.extractor = extractor;
    }

    public static LeftRightFunction left() {
        // Clamps the end index to the string's length. For example, left("hi", 5) computes min(5,
        // 2) = 2 and returns "hi".
        return new LeftRightFunction("left", (str, count) ->
                str.substring(0, Math.min(count, str.length())));
    }

    public static LeftRightFunction right() {
        // Clamps the start index at 0. For example, right("hello", 2) starts at 5 - 2 = 3 and
        // gives "lo", while right("hi", 5) starts at max(0, -3) = 0 and gives "hi".
        return new LeftRightFunction("right", (str, count) ->
                str.substring(Math.max(0, str.length() - count)));
    }

    @Override
    protected <T> T callFunction(Adapter<T> adapter, List<FunctionArgument<T>> arguments) {
        T strArg = arguments.get(0).value();
        if (adapter.typeOf(strArg) == JmesPathType.NULL) return adapter.createNull();

        String str = adapter.toString(strArg);
        // intValue truncates toward zero, so 2.9 becomes 2 and -0.5 becomes 0.
        int count = adapter.toNumber(arguments.get(1).value()).intValue();

        // Without this check, left would call substring(0, -1) and throw. Returning early gives
        // both functions an empty string for negative counts.
        if (count < 0) return adapter.createString("");
        return adapter.createString(extractor.apply(str, count));
    }
}
