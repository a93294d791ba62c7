/*
 * Implements the JMESPath function lower. It returns null for a null argument, and otherwise the
 * string lowercased under Locale.ROOT.
 */
package com.redis.rdi.evaluators.functions;

import io.burt.jmespath.Adapter;
import io.burt.jmespath.JmesPathType;
import io.burt.jmespath.function.ArgumentConstraints;
import io.burt.jmespath.function.BaseFunction;
import io.burt.jmespath.function.FunctionArgument;

import java.util.List;
import java.util.Locale;

/**
 * Converts a string to lowercase using locale-insensitive conversion.
 *
 * <p><strong>Usage:</strong> {@code lower("HELLO")} -&gt; {@code "hello"}
 */
public class LowerFunction extends BaseFunction {
    public LowerFunction() {
        super("lower", ArgumentConstraints.typeOf(JmesPathType.STRING, JmesPathType.NULL));
    }

    @Override
    protected <T> T callFunction(Adapter<T> adapter, List<FunctionArgument<T>> arguments) {
        T arg = arguments.get(0).value();
        if (adapter.typeOf(arg) == JmesPathType.NULL) return adapter.createNull();

        // Locale.ROOT keeps the result independent of the JVM's default locale. Under a Turkish
        // default, for example, "TITLE" would otherwise lowercase to a dotless-i form.
        return adapter.createString(adapter.toString(arg).toLowerCase(Locale.ROOT));
    }
}
