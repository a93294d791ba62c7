package com.redis.rdi.transformers;

import com.redis.rdi.common.Named;

import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Getter;

import org.apache.flink.streaming.api.datastream.DataStream;

/**
 * Turns named input streams into output streams, grouped by the sink they go to, plus error
 * streams.
 */
public interface Transformer<I, O, E> extends Named {

    Result<O, E> transform(Map<String, DataStream<I>> inputStreams);

    @Getter
    @AllArgsConstructor
    class Result<O, E> {
        /**
         * Output streams by sink name.
         */
        private final Map<String, List<DataStream<O>>> outputStreams;
        private final List<DataStream<E>> errorStreams;
    }

}
