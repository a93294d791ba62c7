/*
 * Contract for dividing one stream into several, returned keyed by name.
 */
package com.redis.rdi.transformers;

import com.redis.rdi.common.Named;

import java.util.Map;

import org.apache.flink.streaming.api.datastream.DataStream;

public interface Splitter<T> extends Named {

    Map<String, DataStream<T>> split(DataStream<T> inputStream);
}
