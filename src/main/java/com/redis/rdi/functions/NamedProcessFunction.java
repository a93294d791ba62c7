/*
 * Abstract ProcessFunction base that adds the Named contract and provides the builder skeleton
 * subclasses annotated with @SuperBuilder extend.
 */
package com.redis.rdi.functions;

import com.redis.rdi.common.Named;

import lombok.NoArgsConstructor;

import org.apache.flink.streaming.api.functions.ProcessFunction;

@NoArgsConstructor
public abstract class NamedProcessFunction<T, O> extends ProcessFunction<T, O> implements Named {

	/**
	 * Copies nothing from the builder, since this class declares no fields.
	 */
	protected NamedProcessFunction(NamedProcessFunctionBuilder<T, O, ?, ?> builder) {
	}

	protected abstract static class NamedProcessFunctionBuilder<T, O, C extends NamedProcessFunction<T, O>, B extends NamedProcessFunctionBuilder<T, O, C, B>> {

		protected B $fillValuesFrom(C instance) {
			return self();
		}

		protected abstract B self();

		public abstract C build();
	}

}
