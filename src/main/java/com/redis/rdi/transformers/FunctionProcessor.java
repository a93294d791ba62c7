/*
 * Wraps a NamedProcessFunction as a Processor: process applies it to the input stream and names
 * the operator after the function. The error stream is the side output for errorOutputTag, so it
 * carries only what the function emits to that tag.
 */
package com.redis.rdi.transformers;

import com.redis.rdi.functions.NamedProcessFunction;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.datastream.SingleOutputStreamOperator;
import org.apache.flink.util.OutputTag;

@Builder
@Getter
@ToString
@AllArgsConstructor
public class FunctionProcessor<I, O, E> implements Processor<I, O, E>, Serializable {

	private static final long serialVersionUID = 1L;

	private final NamedProcessFunction<I, O> function;
	private final OutputTag<E> errorOutputTag;

	@Override
	public String getName() {
		return function.getName();
	}

	@Override
	public Result<O, E> process(DataStream<I> inputStream) {
		SingleOutputStreamOperator<O> mainStream = inputStream.process(function).name(function.getName());
		DataStream<E> errorStream = mainStream.getSideOutput(errorOutputTag);
		return new Result<O, E>(mainStream, errorStream);
	}

}
