/*
 * Connects Flink's source API to Redis streams as a source that never finishes. Each parallel
 * reader gets its own fetcher manager, record emitter and reader. One Jedis client from the
 * supplier is shared by that reader and its counter metrics handler. Each split reader the fetcher
 * manager creates takes a separate client of its own. The enumerator is built the same way for a
 * fresh start and for a restore, except that a restore also passes the checkpointed state. Both
 * splits and enumerator state use the same SerializableSerializer type.
 */
package com.redis.rdi.sources.redisstreams;

import com.redis.rdi.clients.redis.JedisClient;
import com.redis.rdi.common.SerializableSerializer;
import com.redis.rdi.metrics.ConnectedMetric;
import com.redis.rdi.metrics.CounterMetricsHandler;

import java.time.Duration;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;

import org.apache.flink.api.connector.source.Boundedness;
import org.apache.flink.api.connector.source.Source;
import org.apache.flink.api.connector.source.SourceReader;
import org.apache.flink.api.connector.source.SourceReaderContext;
import org.apache.flink.api.connector.source.SplitEnumerator;
import org.apache.flink.api.connector.source.SplitEnumeratorContext;
import org.apache.flink.configuration.PipelineOptions;
import org.apache.flink.core.io.SimpleVersionedSerializer;

@Getter
@Builder
@AllArgsConstructor
public class RedisStreamsSource<T> implements Source<T, RedisStreamsSplit, RedisStreamsEnumeratorState> {
	private static final long serialVersionUID = 1L;

	/**
	 * Readers fall back to this value when the pipeline's max parallelism is zero or negative, for
	 * example when it is left unset.
	 */
	private static final int DEFAULT_MAX_PARALLELISM = 16;

	@Builder.Default
	private final String name = "RedisStreams";
	private final RedisStreamsSourceConfig config;
	private final RedisStreamsDeserializer<? extends T> deserializer;
	@Nullable
	private final RedisStreamsErrorFactory<? extends T> errorFactory;
	private final Predicate<T> shareableSplitPredicate;
	private final Supplier<JedisClient> jedisClientSupplier;
	private final String countersKey;

	@Override
	public Boundedness getBoundedness() {
		// Streams are read continuously, so the job never reaches an end of input on its own.
		return Boundedness.CONTINUOUS_UNBOUNDED;
	}

	@SuppressWarnings("unchecked")
	@Override
	public SourceReader<T, RedisStreamsSplit> createReader(SourceReaderContext readerContext) {
		int maxParallelism = readerContext.getConfiguration().get(PipelineOptions.MAX_PARALLELISM);
		// register ConnectedMetric
		var connectedMetric = new ConnectedMetric();
		connectedMetric.register(readerContext.metricGroup().addGroup("rdi"));
		// The factory lambda calls jedisClientSupplier.get() each time it runs, so every split
		// reader gets a client separate from the one created below.
		var fetcherManager = new RedisStreamsFetcherManager(() -> new RedisStreamsSplitReader(getObjectName("SplitReader", readerContext),
				jedisClientSupplier.get(), config.getConsumerGroup(), config.getBatchSize(),
				Duration.ofMillis(config.getBatchTimeoutMs()), readerContext.getIndexOfSubtask(),
				readerContext.currentParallelism(), maxParallelism > 0 ? maxParallelism : DEFAULT_MAX_PARALLELISM, connectedMetric),
				readerContext.getConfiguration());
		// This one client is passed to both the counter handler and the reader, so the two share a
		// connection.
		var jedis = jedisClientSupplier.get();
		var counterMetricsHandler = new CounterMetricsHandler(jedis, countersKey);
		RedisStreamsRecordEmitter<T> recordEmitter = new RedisStreamsRecordEmitter<>(getObjectName("RecordEmitter", readerContext), deserializer,
				errorFactory, shareableSplitPredicate, counterMetricsHandler);
		return new RedisStreamsReader<>(getObjectName("Reader", readerContext), fetcherManager, recordEmitter, readerContext,
				jedis, config.getConsumerGroup(), counterMetricsHandler);
	}

	@Override
	public SplitEnumerator<RedisStreamsSplit, RedisStreamsEnumeratorState> createEnumerator(
			SplitEnumeratorContext<RedisStreamsSplit> enumContext) {
		return new RedisStreamsEnumerator<>(getObjectName("Enumerator"), deserializer, shareableSplitPredicate, enumContext,
				jedisClientSupplier.get(), config.getStreamNamePattern(), config.getDiscoveryIntervalMs());
	}

	@Override
	public SplitEnumerator<RedisStreamsSplit, RedisStreamsEnumeratorState> restoreEnumerator(
			SplitEnumeratorContext<RedisStreamsSplit> enumContext, RedisStreamsEnumeratorState checkpoint) {
		// Same arguments as createEnumerator, plus the checkpointed state to resume from.
		return new RedisStreamsEnumerator<>(getObjectName("Enumerator"), deserializer, shareableSplitPredicate, enumContext,
				jedisClientSupplier.get(), config.getStreamNamePattern(), config.getDiscoveryIntervalMs(), checkpoint);
	}

	@Override
	public SimpleVersionedSerializer<RedisStreamsSplit> getSplitSerializer() {
		return new SerializableSerializer<>();
	}

	@Override
	public SimpleVersionedSerializer<RedisStreamsEnumeratorState> getEnumeratorCheckpointSerializer() {
		return new SerializableSerializer<>();
	}

	private String getObjectName(String type) {
		return name + ":" + type;
	}

	/**
	 * For example, name "RedisStreams", type "Reader" and subtask 3 give "RedisStreams:Reader:3",
	 * which tells apart the objects of different subtasks.
	 */
	private String getObjectName(String type, SourceReaderContext context) {
		return getObjectName(type) + ":" + context.getIndexOfSubtask();
	}

}
