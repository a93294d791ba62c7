/*
 * Adapts a raw OneInputStreamOperator into a Processor: process inserts the operator with
 * DataStream.transform under name and exposes the side output for errorOutputTag as the error
 * stream. The same name is returned by getName.
 */
package com.redis.rdi.transformers;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.datastream.SingleOutputStreamOperator;
import org.apache.flink.streaming.api.operators.OneInputStreamOperator;
import org.apache.flink.util.OutputTag;

@Builder
@Getter
@ToString
@AllArgsConstructor
public class OperatorProcessor<I, O, E> implements Processor<I, O, E>, Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final OneInputStreamOperator<I, O> operator;
    /**
     * transform takes the output type explicitly, so this must describe the records the operator
     * emits.
     */
    private final TypeInformation<O> outputType;
    private final OutputTag<E> errorOutputTag;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Result<O, E> process(DataStream<I> inputStream) {
        SingleOutputStreamOperator<O> mainStream = inputStream.transform(name, outputType, operator);
        DataStream<E> errorStream = mainStream.getSideOutput(errorOutputTag);
        return new Result<O, E>(mainStream, errorStream);
    }

}
