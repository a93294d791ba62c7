/*
 * Implements the JMESPath function base64_decode. It takes one string argument, decodes it with
 * Java's basic Base64 decoder and returns the resulting bytes read as UTF-8 text.
 */
package com.redis.rdi.evaluators.functions;

import io.burt.jmespath.Adapter;
import io.burt.jmespath.JmesPathType;
import io.burt.jmespath.function.ArgumentConstraints;
import io.burt.jmespath.function.BaseFunction;
import io.burt.jmespath.function.FunctionArgument;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

/**
 * Decodes a Base64-encoded string to a UTF-8 string.
 *
 * <p><strong>Usage:</strong> {@code base64_decode(encodedString)}
 */
public class Base64DecodeFunction extends BaseFunction {
    public Base64DecodeFunction() {
        super("base64_decode",
                ArgumentConstraints.typeOf(JmesPathType.STRING));
    }

    @Override
    protected <T> T callFunction(Adapter<T> adapter, List<FunctionArgument<T>> arguments) {
        T arg = arguments.get(0).value();
        String encoded = adapter.toString(arg);
        // An empty input returns an empty string directly, without calling the decoder.
        if (encoded.isEmpty()) {
            return adapter.createString("");
        }
        // The basic decoder uses the standard alphabet and throws IllegalArgumentException on
        // characters outside it, such as the URL-safe '-' and '_'.
        byte[] decoded = Base64.getDecoder().decode(encoded);
        // Byte sequences that are not valid UTF-8 become replacement characters instead of raising
        // an error.
        return adapter.createString(new String(decoded, StandardCharsets.UTF_8));
    }
}
