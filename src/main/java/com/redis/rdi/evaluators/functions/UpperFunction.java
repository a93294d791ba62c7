/*
 * Registers "upper", which upper-cases a string argument and returns null for a null argument.
 */
package com.redis.rdi.evaluators.functions;

import io.burt.jmespath.Adapter;
import io.burt.jmespath.JmesPathType;
import io.burt.jmespath.function.ArgumentConstraints;
import io.burt.jmespath.function.BaseFunction;
import io.burt.jmespath.function.FunctionArgument;

import java.util.List;
import java.util.Locale;

public class UpperFunction extends BaseFunction {

    public UpperFunction() {
        super("upper",
                ArgumentConstraints.typeOf(JmesPathType.STRING, JmesPathType.NULL));
    }

    @Override
    protected <T> T callFunction(Adapter<T> adapter, List<FunctionArgument<T>> arguments) {
        final T arg = arguments.get(0).value();
        if (adapter.typeOf(arg) == JmesPathType.NULL) {
            return adapter.createNull();
        }
        // Locale.ROOT keeps the mapping independent of the JVM default locale, so "i" becomes "I"
        // even where the default is Turkish.
        return adapter.createString(adapter.toString(arg).toUpperCase(Locale.ROOT));
    }
}
