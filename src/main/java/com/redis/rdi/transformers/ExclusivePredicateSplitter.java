/*
 * Routes each event of a Flink stream to at most one named side output, chosen by the first
 * predicate it matches, and keeps unmatched events on the main stream. split makes one OutputTag
 * per predicate key and runs a ProcessFunction that tests the predicates and emits to the matching
 * tag. It then gathers the side outputs, plus the main stream under "*", and keyByTaskSlot finally
 * keys chosen streams by a constant.
 */
package com.redis.rdi.transformers;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

import org.apache.flink.api.java.functions.KeySelector;
import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.datastream.SingleOutputStreamOperator;
import org.apache.flink.streaming.api.functions.ProcessFunction;
import org.apache.flink.util.Collector;
import org.apache.flink.util.OutputTag;

@Getter
@ToString
@AllArgsConstructor
@Builder
public class ExclusivePredicateSplitter<T> implements Splitter<T>, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    /**
     * Keys become both side-output names and keys of the returned map; predicates are tested in
     * this map's iteration order, so that order decides which one wins when several match.
     */
    private final Map<String, Predicate<T>> predicates;
    /**
     * Maps a result key, "*" included, to a number used as a constant key; it defaults to empty,
     * and then streams are returned unkeyed.
     */
    @Builder.Default
    private final Map<String, Integer> taskSlots = Map.of();

    @Override
    public Map<String, DataStream<T>> split(DataStream<T> inputStream) {

        // Create OutputTags for each side output stream using the input stream's type.
        Map<String, OutputTag<T>> outputTags = predicates.keySet().stream().collect(HashMap::new, (map, key) -> map.put(key, new OutputTag<>(key, inputStream.getType())), HashMap::putAll);

        SingleOutputStreamOperator<T> mainStream = inputStream.process(new ProcessFunction<T, T>() {

            @Override
            public void processElement(final T event, final ProcessFunction<T, T>.Context ctx, final Collector<T> out) {

                // Only the first matching predicate receives the event; unmatched events stay in the main stream.
                for (Map.Entry<String, Predicate<T>> entry : predicates.entrySet()) {
                    if (entry.getValue().test(event)) {
                        ctx.output(outputTags.get(entry.getKey()), event);
                        return;
                    }
                }
                out.collect(event);
            }
        }).name(name);

        Map<String, DataStream<T>> outputStreams = outputTags.entrySet().stream().collect(HashMap::new, (map, entry) -> map.put(entry.getKey(), mainStream.getSideOutput(entry.getValue())), HashMap::putAll);

        // Add the main stream to the map under a wildcard key.
        outputStreams.put("*", mainStream);

        // Key streams by their configured task slot, if any.
        return keyByTaskSlot(outputStreams);
    }

    private Map<String, DataStream<T>> keyByTaskSlot(Map<String, DataStream<T>> streams) {
        if (taskSlots.isEmpty()) {
            return streams;
        }
        return streams.entrySet().stream().collect(HashMap::new, (map, entry) -> {
            String key = entry.getKey();
            DataStream<T> stream = entry.getValue();
            Integer slot = taskSlots.get(key);
            // A missing, zero or negative entry leaves the stream as is; e.g. {"orders": 3} keys
            // every "orders" record by 3, so all of them share one key, and the intersection cast
            // makes the lambda Serializable for Flink.
            map.put(key, slot != null && slot > 0 ? stream.keyBy((KeySelector<T, Integer> & Serializable) x -> slot) : stream);
        }, HashMap::putAll);
    }

}
