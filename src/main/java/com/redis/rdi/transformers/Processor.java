/*
 * Contract for one pipeline stage: process turns an input stream into a Result that pairs the main
 * output stream with a stream of errors.
 */
package com.redis.rdi.transformers;

import com.redis.rdi.common.Named;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.flink.streaming.api.datastream.DataStream;

public interface Processor<I, O, E> extends Named {

    Result<O, E> process(DataStream<I> inputStream);

    @Getter
    @AllArgsConstructor
    class Result<O, E> {
        private final DataStream<O> mainStream;
        private final DataStream<E> errorStream;
    }

}
