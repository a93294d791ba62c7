package com.redis.rdi.operators;


import java.util.ArrayList;
import java.util.List;

import lombok.Builder;

import org.apache.flink.streaming.api.operators.AbstractUdfStreamOperator;
import org.apache.flink.streaming.api.operators.OneInputStreamOperator;
import org.apache.flink.streaming.runtime.streamrecord.StreamRecord;
import org.apache.flink.util.Collector;
import org.apache.flink.util.OutputTag;

/**
 * Buffers elements into bundles and hands each bundle to the function, as the trigger says. The
 * open bundle is also finished before each checkpoint barrier and at the end of input, so no
 * element is held across a checkpoint that acknowledges its source entry.
 */
public class ListBundleOperator<I, O, E> extends AbstractUdfStreamOperator<O, ListBundleFunction<I, O>>
        implements OneInputStreamOperator<I, O> {

    private static final long serialVersionUID = 1L;

    private final CountAndTimerBundleTrigger bundleTrigger;

    private transient List<I> bundle;
    /** Counts finished bundles, so a timer set for an earlier bundle does nothing. */
    private transient long bundleNumber;

    @Builder
    public ListBundleOperator(ListBundleFunction<I, O> function, CountAndTimerBundleTrigger bundleTrigger) {
        super(function);
        this.bundleTrigger = bundleTrigger;
    }

    @Override
    public void open() throws Exception {
        super.open();
        bundle = new ArrayList<>();
    }

    @Override
    public void processElement(StreamRecord<I> element) throws Exception {
        bundle.add(element.getValue());
        if (bundle.size() >= bundleTrigger.getMaxCount()) {
            finishBundle();
        } else if (bundle.size() == 1) {
            long timedBundle = bundleNumber;
            getProcessingTimeService().registerTimer(
                    getProcessingTimeService().getCurrentProcessingTime() + bundleTrigger.getTimeoutMs(),
                    time -> {
                        if (bundleNumber == timedBundle) {
                            finishBundle();
                        }
                    });
        }
    }

    @Override
    public void prepareSnapshotPreBarrier(long checkpointId) throws Exception {
        super.prepareSnapshotPreBarrier(checkpointId);
        finishBundle();
    }

    @Override
    public void finish() throws Exception {
        finishBundle();
        super.finish();
    }

    private void finishBundle() throws Exception {
        if (bundle.isEmpty()) {
            return;
        }
        List<I> elements = bundle;
        bundle = new ArrayList<>();
        bundleNumber++;
        userFunction.finishBundle(elements, new Collector<>() {
            @Override
            public void collect(O record) {
                output.collect(new StreamRecord<>(record));
            }

            @Override
            public void close() {
            }
        }, this::emit);
    }

    private <X> void emit(OutputTag<X> tag, X value) {
        output.collect(tag, new StreamRecord<>(value));
    }
}
