/*
 * Enriches each change event with the result of one Redis command, batching the commands of a
 * bundle into a single pipeline and optionally caching results by argument list. open must run
 * first: it creates the client and, when a cache supplier is set, the cache and its stats logger.
 * Each bundle goes through two passes: the first evaluates the optional when condition and the
 * arguments, serves cache hits and queues misses on the pipeline; the second, after the sync,
 * writes each result into the event value at fieldPath and emits the event. An event whose
 * evaluation or lookup fails goes to handleError and is not emitted on the main output.
 */
package com.redis.rdi.functions;

import com.google.common.cache.Cache;
import com.redis.rdi.appliers.Applier;
import com.redis.rdi.appliers.ApplierFactory;
import com.redis.rdi.clients.redis.JedisClient;
import com.redis.rdi.clients.redis.PipelineClient;
import com.redis.rdi.clients.redis.PipelineError;
import com.redis.rdi.commands.GenericCommand;
import com.redis.rdi.commands.RedisCommand;
import com.redis.rdi.common.CacheStatsLogger;
import com.redis.rdi.common.CloseableCloser;
import com.redis.rdi.common.NamedLogger;
import com.redis.rdi.common.NamedLoggerFactory;
import com.redis.rdi.evaluators.Evaluator;
import com.redis.rdi.evaluators.EvaluatorUtils;
import com.redis.rdi.models.ChangeEvent;
import com.redis.rdi.operators.ListBundleFunction;
import com.redis.rdi.utils.MapUtils;

import java.io.Serial;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import lombok.Builder;
import lombok.Getter;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

import org.apache.flink.api.common.functions.OpenContext;
import org.apache.flink.streaming.api.functions.ProcessFunction;
import org.apache.flink.util.Collector;
import org.jetbrains.annotations.NotNull;

/**
 * A Flink {@link ProcessFunction} that enriches a {@link ChangeEvent} by executing a generic Redis
 * command and attaching the result to a specified field. This function supports pipelining for
 * performance and caching to reduce redundant Redis lookups.
 *
 * <p>This function can be built with the following properties:
 *
 * <ul>
 *   <li>{@code jedisClientSupplier} The {@link JedisClient} {@link Supplier} instance
 *   <li>{@code applierFactory} {@link ApplierFactory} for {@link RedisCommand}s through {@link
 *       PipelineClient}
 *   <li>{@code cmd} the Redis command to execute
 *   <li>{@code argEvaluators} list of {@link Evaluator}s for command arguments
 *   <li>{@code fieldPath} the field path in the {@link ChangeEvent} value to set the Redis result
 *   <li>{@code fullFormat} whether to use full format (before/after) or value for field path
 *       (default false)
 *   <li>{@code whenEvaluator} {@link Evaluator} for the optional conditional check (default null)
 *   <li>{@code cacheSupplier} {@link Supplier} of the {@link Cache} instance to use for caching
 *       results
 *   <li>{@code cacheStatsInterval} interval for logging cache statistics (default zero)
 * </ul>
 */
@Getter
@ToString
@SuperBuilder
public class RedisLookupFunction extends AbstractCheckpointedFunction<ChangeEvent, ChangeEvent>
    implements ListBundleFunction<ChangeEvent, ChangeEvent> {

  private static final NamedLogger LOG = NamedLoggerFactory.getLogger(RedisLookupFunction.class);
  @Serial private static final long serialVersionUID = 1L;

  /**
   * Marker stored in place of a null Redis result, because Guava caches reject null values; on a
   * hit it is matched by identity and turned back into null.
   */
  private static final Object NULL_SENTINEL = new Object();
  /**
   * Identity marker for events whose when condition is falsy; the second pass emits them
   * unchanged, with no lookup.
   */
  private static final Supplier<Object> WHEN_SKIPPED = () -> null;

  private final Supplier<JedisClient> jedisClientSupplier;
  private final ApplierFactory<RedisCommand<?>, PipelineClient> applierFactory;
  private final String cmd;
  private final List<Evaluator> argEvaluators;
  private final String[] fieldPath;
  @Builder.Default private final boolean fullFormat = false;
  @Nullable private final Evaluator whenEvaluator;
  /**
   * Cache keys are the evaluated argument lists; the command name is fixed per instance, so it is
   * not part of the key.
   */
  @Nullable private final Supplier<Cache<@NotNull List<Object>, Object>> cacheSupplier;
  @Builder.Default private final Duration cacheStatsInterval = Duration.ZERO;

  /**
   * Transient fields are not serialized with the function and are rebuilt by open on each task.
   */
  private transient JedisClient jedis;
  private transient Cache<@NotNull List<Object>, Object> cache;
  private transient CacheStatsLogger cacheStatsLogger;

  @Override
  public void open(OpenContext openContext) throws Exception {
    super.open(openContext);
    this.jedis = jedisClientSupplier.get();
    if (cacheSupplier != null) {
      this.cache = cacheSupplier.get();
      this.cacheStatsLogger =
          new CacheStatsLogger(this.cache, RedisLookupFunction.class, cacheStatsInterval);
    }
  }

  @Override
  public void processElement(ChangeEvent event, Context ctx, Collector<ChangeEvent> out)
      throws Exception {
    // A single event is handled as a one-element bundle, with errors routed to the side output
    // through the context.
    finishBundle(Arrays.asList(event), out, ctx::output);
  }

  @Override
  public void close() throws Exception {
    try (CloseableCloser closer = new CloseableCloser()) {
      if (whenEvaluator instanceof AutoCloseable closeableWhen) {
        closer.close(closeableWhen);
      }
      for (Evaluator argEvaluator : argEvaluators) {
        if (argEvaluator instanceof AutoCloseable closeableEvaluator) {
          closer.close(closeableEvaluator);
        }
      }
      closer.close(jedis);
    }
    // The cache is null when no cache supplier was configured.
    if (cache != null) {
      cache.invalidateAll();
    }
    super.close();
  }

  @Override
  @SuppressWarnings("unchecked")
  public void finishBundle(
      List<ChangeEvent> elements, Collector<ChangeEvent> out, OutputEmitter emitter)
      throws Exception {
    LOG.debug(realName, "Finishing bundle of {} elements", elements.size());
    int size = elements.size();
    List<Map<String, Object>> values = new ArrayList<>(size);
    // Per-index state: null means the event failed and is dropped, WHEN_SKIPPED means emit it
    // unchanged, and any other supplier yields the lookup result.
    Supplier<?>[] suppliers = new Supplier[size];
    // A non-null entry marks a cache miss whose result is stored once the pipeline has been
    // synced; the array exists only when a cache is set.
    List<Object>[] elementArgs = cache != null ? new List[size] : null;
    // Maps a pipeline command position to its element index. If there are three events and event 1
    // is a cache hit, this holds [0, 2], so a pipeline error at position 1 belongs to event 2.
    List<Integer> elementIndexes = new ArrayList<>(size);
    try (PipelineClient pipeline = jedis.pipelined()) {
      Applier<RedisCommand<?>> applier = applierFactory.create(pipeline);
      for (int i = 0; i < size; i++) {
        ChangeEvent event = elements.get(i);
        if (event == null) {
          throw new IllegalArgumentException("event cannot be null");
        }
        // Get event value for evaluation and mutation
        Map<String, Object> value = event.getValue(fullFormat);
        // Added before any continue, so values.get(i) always matches element i in the second pass.
        values.add(value);
        if (whenEvaluator != null) {
          Object whenResult;
          try {
            whenResult = whenEvaluator.evaluate(value);
          } catch (Exception e) {
            handleError(emitter, "Failed to evaluate 'when' condition", event, e);
            continue;
          }
          if (!EvaluatorUtils.isTruthy(whenResult)) {
            suppliers[i] = WHEN_SKIPPED;
            continue;
          }
        }
        // Build the command
        List<Object> args;
        try {
          args = evaluateArgs(value);
        } catch (Exception e) {
          handleError(emitter, "Failed to build Redis lookup command", event, e);
          continue;
        }
        if (cache != null) {
          Object cached = cache.getIfPresent(args);
          // getIfPresent returns null on a miss; cached null results are stored as NULL_SENTINEL,
          // so a null here is always a real miss.
          if (cached != null) {
            LOG.trace(realName, "Cache hit for Redis command {} with args {}", cmd, args);
            Object result = cached == NULL_SENTINEL ? null : cached;
            suppliers[i] = () -> result;
            continue;
          }
          // Only misses are recorded, so hits are not written back to the cache.
          elementArgs[i] = args;
        }
        LOG.trace(realName, "Executing Redis command {} with args {}", cmd, args);
        GenericCommand command = new GenericCommand(cmd, args);
        try {
          suppliers[i] = applier.apply(command);
        } catch (Exception e) {
          handleError(emitter, "Failed to execute Redis lookup command", event, e);
          continue;
        }
        // Recorded only after a successful apply, keeping positions aligned with the commands
        // actually queued.
        elementIndexes.add(i);
      }
      List<PipelineError> pipelineErrors = pipeline.syncAndCollectErrors();
      for (PipelineError error : pipelineErrors) {
        int index = elementIndexes.get(error.getIndex());
        ChangeEvent event = elements.get(index);
        // Clearing the supplier makes the second pass drop this event, and it also keeps the
        // failed result out of the cache.
        suppliers[index] = null;
        handleError(emitter, "Failed to perform Redis lookup", event, error.getException());
      }
    }
    // Results are read only after the pipeline has been synced and closed, and events are emitted
    // in input order.
    for (int i = 0; i < size; i++) {
      ChangeEvent event = elements.get(i);
      Supplier<?> supplier = suppliers[i];
      if (supplier == null) {
        continue;
      }
      if (supplier == WHEN_SKIPPED) {
        out.collect(event);
        continue;
      }
      Object result = supplier.get();
      if (cache != null && elementArgs[i] != null) {
        // Stored after supplier.get(), so a lookup that returned null is cached as the sentinel
        // and later hits yield null without another command.
        cache.put(elementArgs[i], result != null ? result : NULL_SENTINEL);
      }
      LOG.trace(realName, "Enriching event {} with lookup result {}", event, result);
      Map<String, Object> value = values.get(i);
      MapUtils.setFieldValue(value, fieldPath, result);
      // The mutated map is written back using the same fullFormat flag that was used to read it.
      event.setValue(value, fullFormat);
      out.collect(event);
    }
    if (cacheStatsLogger != null) {
      cacheStatsLogger.logCacheStats();
    }
  }

  @SuppressWarnings("unchecked")
  private List<Object> evaluateArgs(Map<String, Object> value) throws Exception {
    List<Object> args = new ArrayList<>();
    for (Evaluator argEvaluator : argEvaluators) {
      Object arg = argEvaluator.evaluate(value);
      // List results are flattened. For example, evaluators returning "user:1" and ["a", "b"]
      // produce the args ["user:1", "a", "b"].
      if (arg instanceof List) {
        args.addAll((List<Object>) arg);
      } else {
        args.add(arg);
      }
    }
    return args;
  }
}
