/*
 * Sends a value to the side output named by the tag.
 */
package com.redis.rdi.functions;

import org.apache.flink.util.OutputTag;

@FunctionalInterface
public interface OutputEmitter {

	<X> void output(OutputTag<X> tag, X value);

}
