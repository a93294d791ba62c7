/*
 * Holds the serializable state of a Redis stream split and converts to and from RedisStreamsSplit.
 * Stream name, generation, unique id and shareable are final and alone decide equality; eof, last
 * emitted id and last emitted time can change and are left out of equals and hashCode.
 */
package com.redis.rdi.sources.redisstreams;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;

import redis.clients.jedis.StreamEntryID;

@Data
public class RedisStreamsSplitState implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String streamName;

    private final int generation;

    private final String uniqueId;

    private final boolean shareable;

    /**
     * Excluded, like the other progress fields, so a state stays equal to itself as reading
     * advances.
     */
    @EqualsAndHashCode.Exclude
    private boolean eof;

    @EqualsAndHashCode.Exclude
    private StreamEntryID lastEmittedId;

    @EqualsAndHashCode.Exclude
    private long lastEmittedTime;

    public RedisStreamsSplitState(RedisStreamsSplit split) {
        this(split.getStreamName(), split.getGeneration(), split.getUniqueId(), split.isShareable(), split.isEof(),
                split.getLastEmittedId(), split.getLastEmittedTime());
    }

    public RedisStreamsSplitState(String streamName, int generation, String uniqueId, boolean shareable, boolean eof,
            StreamEntryID lastEmittedId, long lastEmittedTime) {
        this.streamName = streamName;
        this.generation = generation;
        this.uniqueId = uniqueId;
        this.shareable = shareable;
        this.eof = eof;
        this.lastEmittedId = lastEmittedId;
        this.lastEmittedTime = lastEmittedTime;
    }

    public String splitId() {
        return streamName + "@" + generation + (!this.uniqueId.isEmpty() ? "." + this.uniqueId : "");
    }

    /**
     * Builds a new split carrying the current progress fields.
     */
    public RedisStreamsSplit toSplit() {
        return new RedisStreamsSplit(streamName, generation, uniqueId, shareable, eof, lastEmittedId, lastEmittedTime);
    }

    @Override
    public String toString() {
        return String.format(
                "RedisStreamsSplitState{id=%s, shareable=%b, eof=%b, lastEmittedId=%s, lastEmittedTime=%d}",
                splitId(), shareable, eof, lastEmittedId, lastEmittedTime);
    }

}
