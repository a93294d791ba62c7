/*
 * Implements the JMESPath function capitalize. A null argument comes back as null, and a string is
 * passed to StringUtils.capitalizeWords, whose result is returned as a new string.
 */
package com.redis.rdi.evaluators.functions;

import com.redis.rdi.utils.StringUtils;

import io.burt.jmespath.Adapter;
import io.burt.jmespath.JmesPathType;
import io.burt.jmespath.function.ArgumentConstraints;
import io.burt.jmespath.function.BaseFunction;
import io.burt.jmespath.function.FunctionArgument;

import java.util.List;

/**
 * Capitalizes the first letter of each word in a string.
 *
 * <p><strong>Usage:</strong> {@code capitalize("hello world")}
 * <em>->"Hello World"</em>
 */
public class CapitalizeFunction extends BaseFunction {
    public CapitalizeFunction() {
        super("capitalize", ArgumentConstraints.typeOf(JmesPathType.STRING, JmesPathType.NULL));
    }

    @Override
    protected <T> T callFunction(Adapter<T> runtime, List<FunctionArgument<T>> arguments) {
        T arg = arguments.get(0).value();
        // The argument constraint admits NULL, so null has to be caught here. Null input gives
        // null output rather than a string.
        if (runtime.typeOf(arg) == JmesPathType.NULL) return runtime.createNull();
        return runtime.createString(StringUtils.capitalizeWords(runtime.toString(arg)));
    }
}
