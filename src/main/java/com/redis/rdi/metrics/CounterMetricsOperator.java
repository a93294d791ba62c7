package com.redis.rdi.metrics;

import org.apache.flink.runtime.operators.coordination.OperatorEvent;
import org.apache.flink.runtime.operators.coordination.OperatorEventHandler;
import org.apache.flink.streaming.api.operators.AbstractStreamOperator;
import org.apache.flink.streaming.api.operators.OneInputStreamOperator;
import org.apache.flink.streaming.api.operators.StreamOperatorParameters;
import org.apache.flink.streaming.runtime.streamrecord.StreamRecord;

/**
 * Pass-through operator that forwards stream elements unchanged.
 * Exists only so its factory can attach an operator coordinator that reads committed
 * counter values from Redis.
 */
public class CounterMetricsOperator<T> extends AbstractStreamOperator<T>
    implements OneInputStreamOperator<T, T>, OperatorEventHandler {

    private static final long serialVersionUID = 1L;

    public CounterMetricsOperator(StreamOperatorParameters<T> parameters) {
        super(parameters);
    }

    @Override
    public void processElement(StreamRecord<T> element) throws Exception {
        // Forwards the same record object with its timestamp unchanged.
        output.collect(element);
    }

    @Override
    public void handleOperatorEvent(OperatorEvent event) {
    }
}
