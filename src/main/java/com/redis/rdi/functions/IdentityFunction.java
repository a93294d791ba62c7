/*
 * Forwards every element unchanged to the collector, logging each one at trace level.
 */
package com.redis.rdi.functions;

import com.redis.rdi.common.NamedLogger;
import com.redis.rdi.common.NamedLoggerFactory;

import lombok.ToString;
import lombok.experimental.SuperBuilder;

import org.apache.flink.streaming.api.functions.ProcessFunction;
import org.apache.flink.util.Collector;

@SuperBuilder
@ToString
public class IdentityFunction<T> extends AbstractFunction<T, T> {

	private static final NamedLogger LOG = NamedLoggerFactory.getLogger(IdentityFunction.class);

	private static final long serialVersionUID = 1L;

	public @Override void processElement(T value, ProcessFunction<T, T>.Context ctx, Collector<T> out)
			throws Exception {
		LOG.trace(realName, "Passing through value {}", value);
		out.collect(value);
	}

}
