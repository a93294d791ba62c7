/*
 * Registers a zero-argument function "uuid" that returns a fresh random UUID string on each call,
 * so repeated evaluations differ.
 */
package com.redis.rdi.evaluators.functions;

import io.burt.jmespath.Adapter;
import io.burt.jmespath.function.BaseFunction;
import io.burt.jmespath.function.FunctionArgument;

import java.util.List;
import java.util.UUID;

public class UuidFunction extends BaseFunction {

    public UuidFunction() {
        super("uuid");
    }

    @Override
    protected <T> T callFunction(Adapter<T> adapter, List<FunctionArgument<T>> arguments) {
        return adapter.createString(UUID.randomUUID().toString());
    }
}
