/*
 * Describes one readable unit of a Redis stream, identified by stream name, generation, an
 * optional unique id and a shareable flag. Equality and hashing use only those four fields. The
 * read-progress fields (eof, last emitted id and time) are carried along but ignored when splits
 * are compared. groupId ties every copy of a stream generation together, while splitId tells the
 * copies apart.
 */
package com.redis.rdi.sources.redisstreams;

import java.io.Serializable;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.apache.flink.api.connector.source.SourceSplit;

import redis.clients.jedis.StreamEntryID;

@Getter
@EqualsAndHashCode
public class RedisStreamsSplit implements SourceSplit, Serializable {
	private static final long serialVersionUID = 1L;
	private final String streamName;
	private final int generation;
	private final String uniqueId;
	private final boolean shareable;
	// read progress does not take part in split identity
	@EqualsAndHashCode.Exclude
	private final boolean eof;
	@EqualsAndHashCode.Exclude
	private final StreamEntryID lastEmittedId;
	@EqualsAndHashCode.Exclude
	private final long lastEmittedTime;

	public RedisStreamsSplit(String streamName, int generation, String uniqueId, boolean shareable, boolean eof,
			StreamEntryID lastEmittedId, long lastEmittedTime) {
		this.streamName = streamName;
		this.generation = generation;
		this.uniqueId = uniqueId;
		this.shareable = shareable;
		this.eof = eof;
		this.lastEmittedId = lastEmittedId;
		this.lastEmittedTime = lastEmittedTime;
	}

	/**
	 * A new split starts without eof, with no last emitted id, and with the current time as its
	 * last emitted time.
	 */
	public RedisStreamsSplit(String streamName, int generation, String uniqueId, boolean shareable) {
		this(streamName, generation, uniqueId, shareable, false, null, System.currentTimeMillis());
	}

	/**
	 * Keeps all progress fields and changes only uniqueId, so the copy has a different splitId and
	 * is not equal to the source split.
	 */
	public RedisStreamsSplit copy(String uniqueId) {
		return new RedisStreamsSplit(streamName, generation, uniqueId, shareable, eof, lastEmittedId, lastEmittedTime);
	}

	public String splitId() {
		return streamName + "@" + generation + (!uniqueId.isEmpty() ? "." + uniqueId : "");
	}

	public String groupId() {
		// Leaves out uniqueId, so every copy made by copy() shares this value.
		return streamName + "@" + generation;
	}

	@Override
	public String toString() {
		return String.format("RedisStreamsSplit{id=%s, shareable=%b, eof=%b, lastEmittedId=%s, lastEmittedTime=%d}",
				splitId(), shareable, eof, lastEmittedId, lastEmittedTime);
	}
}
