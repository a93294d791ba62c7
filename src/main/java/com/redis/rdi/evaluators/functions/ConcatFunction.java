/*
 * Implements the JMESPath function concat, which joins the elements of one array argument into a
 * single string in array order. Each element is appended according to its JMESPath type: strings
 * as they are, numbers through StringUtils.valueOf, booleans as the words true or false. Nulls are
 * dropped, and any other type falls back to the element's own toString.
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
 * Concatenates an array of mixed-type values into a single string.
 *
 * <p><strong>Usage:</strong> {@code concat(['str', number, boolean])}
 * <em>Example:</em> {@code concat(['id-', `123`, '-', `true`])} -&gt; {@code "id-123-true"}
 */
public class ConcatFunction extends BaseFunction {
    public ConcatFunction() {
        super("concat", ArgumentConstraints.listOf(ArgumentConstraints.typeOf(JmesPathType.ARRAY)));
    }

    @Override
    protected <T> T callFunction(Adapter<T> runtime, List<FunctionArgument<T>> arguments) {
        T arrayArg = arguments.get(0).value();
        // A value that is not an array yields null instead of a string.
        if (runtime.typeOf(arrayArg) != JmesPathType.ARRAY) return runtime.createNull();

        StringBuilder result = new StringBuilder();
        List<T> elements = runtime.toList(arrayArg);

        // Elements are appended with no separator. For example, ['a', 'b'] gives "ab".
        for (T element : elements) {
            JmesPathType elementType = runtime.typeOf(element);
            switch (elementType) {
                case STRING -> result.append(runtime.toString(element));
                case NUMBER -> result.append(StringUtils.valueOf(runtime.toNumber(element)));
                // For a boolean, isTruthy returns its own value, so this writes the JSON literal.
                case BOOLEAN -> result.append(runtime.isTruthy(element) ? "true" : "false");
                // Null elements add nothing, so ['a', null, 'b'] gives "ab".
                case NULL -> {
                    // Skip null values
                }
                // For arrays and objects the text comes from the adapter's native value type, so
                // the output can differ from one adapter to another.
                default -> result.append(element.toString()); // Fallback for complex types
            }
        }
        return runtime.createString(result.toString());
    }
}
