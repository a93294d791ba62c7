/*
 * Builds a stream graph from named input streams. Each configured input's processor reads its
 * matching stream, and the results are unioned and passed through the transformations in list
 * order, each main stream feeding the next. The final stream is then fed to every output
 * processor. Error streams from all stages are gathered into one list and returned with the
 * outputs grouped by output name; Input and Output each pair a name with the processor for that
 * stage.
 */
package com.redis.rdi.transformers;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

import org.apache.flink.streaming.api.datastream.DataStream;

@Builder
@Getter
@ToString
@AllArgsConstructor
public class Job<I, T, O, E> implements Transformer<I, O, E>, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    @Builder.Default
    private final List<Input<I, T, E>> inputs = List.of();
    @Builder.Default
    private final List<Processor<T, T, E>> transformations = List.of();
    @Builder.Default
    private final List<Output<T, O, E>> outputs = List.of();

    @Override
    public Result<O, E> transform(Map<String, DataStream<I>> inputStreams) {
        if (inputStreams == null) {
            throw new IllegalArgumentException("inputStreams cannot be null");
        }
        List<DataStream<E>> errorStreams = new ArrayList<>();

        // Inputs
        List<DataStream<T>> streams = new ArrayList<>();
        for (Input<I, T, E> input : inputs) {
            // Inputs whose name has no entry in inputStreams are skipped without error, and map
            // entries that no input names are ignored.
            if (inputStreams.containsKey(input.getName())) {
                Processor.Result<T, E> result = input.getProcessor().process(inputStreams.get(input.getName()));
                streams.add(result.getMainStream());
                if (result.getErrorStream() != null) {
                    errorStreams.add(result.getErrorStream());
                }
            }
        }
        // When no input matched, no transformation or output is built, and both outputs and errors
        // come back empty.
        if (streams.isEmpty()) {
            return new Result<>(Map.of(), List.of());
        }
        // With one stream the reduce returns it unchanged; with three streams a, b and c it
        // computes (a union b) union c.
        DataStream<T> stream = streams.stream().reduce((left, right) -> left.union(right)).get();

        // Transformations
        for (Processor<T, T, E> transformation : transformations) {
            Processor.Result<T, E> result = transformation.process(stream);
            stream = result.getMainStream();
            if (result.getErrorStream() != null) {
                errorStreams.add(result.getErrorStream());
            }
        }

        // Outputs
        Map<String, List<DataStream<O>>> outputMap = new HashMap<>();
        for (Output<T, O, E> output : outputs) {
            Processor.Result<O, E> result = output.getProcessor().process(stream);
            // Several outputs may share a name; e.g. two outputs named "sink" give one key with a
            // two-element list, both reading the same final stream.
            outputMap.computeIfAbsent(output.getName(), k -> new ArrayList<>()).add(result.getMainStream());
            if (result.getErrorStream() != null) {
                errorStreams.add(result.getErrorStream());
            }
        }

        return new Result<>(outputMap, errorStreams);
    }

    @Builder
    @Getter
    @ToString
    @AllArgsConstructor
    public static class Input<I, T, E> implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String name;
        private final Processor<I, T, E> processor;
    }

    @Builder
    @Getter
    @ToString
    @AllArgsConstructor
    public static class Output<T, O, E> implements Serializable {
        private static final long serialVersionUID = 1L;
        private final String name;
        private final Processor<T, O, E> processor;
    }

}
