/*
 * Callback that a bundling operator calls with each completed list of buffered elements.
 */
package com.redis.rdi.operators;

import com.redis.rdi.functions.OutputEmitter;

import java.util.List;

import org.apache.flink.api.common.functions.Function;
import org.apache.flink.util.Collector;

/**
 * Handles elements a bundle at a time.
 */
public interface ListBundleFunction<I, O> extends Function {

    /**
     * Gets one whole bundle; main results go to out, tagged values through emitter.
     */
    void finishBundle(List<I> elements, Collector<O> out, OutputEmitter emitter) throws Exception;
}
