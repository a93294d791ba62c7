package com.redis.rdi.sources.redisstreams;

import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;

import org.apache.flink.connector.base.source.reader.RecordsWithSplitIds;

/**
 * Hides the splits that fail a predicate, such as splits the reader no longer holds, from a fetched
 * batch: their records and their finished state.
 */
@AllArgsConstructor
public class FilteredRecordsWithSplitIds<E> implements RecordsWithSplitIds<E> {

    private final RecordsWithSplitIds<E> delegate;
    private final Predicate<String> keep;

    @Nullable
    @Override
    public String nextSplit() {
        String splitId;
        do {
            splitId = delegate.nextSplit();
        } while (splitId != null && !keep.test(splitId));
        return splitId;
    }

    @Nullable
    @Override
    public E nextRecordFromSplit() {
        return delegate.nextRecordFromSplit();
    }

    @Override
    public Set<String> finishedSplits() {
        return delegate.finishedSplits().stream().filter(keep).collect(Collectors.toSet());
    }

    @Override
    public void recycle() {
        delegate.recycle();
    }
}
