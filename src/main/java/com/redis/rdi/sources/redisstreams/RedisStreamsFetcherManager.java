/*
 * Swaps the element queue of Flink's single-thread fetcher manager for one that transforms every
 * batch as it is taken, and adds a callback that runs after splits are removed. The constructor
 * builds an ApplyingQueue with the configured capacity and writes it by reflection into the
 * private queue field of SplitFetcherManager. The removal callback and the queue's operator are
 * set later through the Lombok setters. Until then, removal only does the base work and batches
 * pass through unchanged.
 */
package com.redis.rdi.sources.redisstreams;

import java.lang.reflect.Field;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

import lombok.Getter;
import lombok.Setter;

import org.apache.flink.configuration.Configuration;
import org.apache.flink.connector.base.source.reader.RecordsWithSplitIds;
import org.apache.flink.connector.base.source.reader.SourceReaderOptions;
import org.apache.flink.connector.base.source.reader.fetcher.SingleThreadFetcherManager;
import org.apache.flink.connector.base.source.reader.fetcher.SplitFetcherManager;
import org.apache.flink.connector.base.source.reader.splitreader.SplitReader;
import org.apache.flink.connector.base.source.reader.synchronization.FutureCompletingBlockingQueue;

import redis.clients.jedis.resps.StreamEntry;

@Setter
public class RedisStreamsFetcherManager extends SingleThreadFetcherManager<StreamEntry, RedisStreamsSplit> {

    /**
     * Receives the removed splits after the base class has handled them; while null, removal does
     * only the base work.
     */
    private Consumer<List<RedisStreamsSplit>> splitsRemovedCallback;
    @Getter
    private final ApplyingQueue<RecordsWithSplitIds<StreamEntry>> elementsQueue;

    public RedisStreamsFetcherManager(Supplier<SplitReader<StreamEntry, RedisStreamsSplit>> splitReaderSupplier,
            Configuration configuration) {
        // The split-finished hook handed to the base class does nothing.
        super(splitReaderSupplier, configuration, splits -> {});
        // The field must be assigned before setElementsQueue runs, because that method copies
        // this.elementsQueue into the base class.
        int capacity = configuration.get(SourceReaderOptions.ELEMENT_QUEUE_CAPACITY);
        this.elementsQueue = new ApplyingQueue<>(capacity);
        setElementsQueue();
    }

    @Override
    public void removeSplits(List<RedisStreamsSplit> splitsToRemove) {
        super.removeSplits(splitsToRemove);
        if (splitsRemovedCallback != null) {
            splitsRemovedCallback.accept(splitsToRemove);
        }
    }

    private void setElementsQueue() {
        try {
            // The field is looked up by the name "elementsQueue" on SplitFetcherManager; if no
            // such field exists, construction fails with a RuntimeException.
            Field field = SplitFetcherManager.class.getDeclaredField("elementsQueue");
            field.setAccessible(true);
            field.set(this, elementsQueue);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new RuntimeException("Failed to replace elementsQueue via reflection", e);
        }
    }

    /**
     * Element queue that applies an operator to every element taken out of it.
     */
    @Setter
    public static class ApplyingQueue<T> extends FutureCompletingBlockingQueue<T> {

        /**
         * Identity by default, so batches pass through unchanged until an operator is set.
         */
        private UnaryOperator<T> operator = UnaryOperator.identity();

        public ApplyingQueue(int capacity) {
            super(capacity);
        }
        @Nullable
        @Override
        public T poll() {
            T element = super.poll();
            // poll returns null when the queue is empty, so the operator is only applied to real
            // elements.
            if (element != null) {
                return operator.apply(element);
            }
            return null;
        }

        @Override
        public T take() throws InterruptedException {
            // take blocks until an element is available, so the operator is always given a
            // non-null element.
            return operator.apply(super.take());
        }

    }

}
