package com.redis.rdi.clients.redis;

import io.github.resilience4j.retry.Retry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import redis.clients.jedis.CommandObject;
import redis.clients.jedis.Response;
import redis.clients.jedis.StreamEntryID;

/**
 * PipelineClient decorator that adds retry support with lazy Supplier-based responses.
 * 
 * <h3>Behavior</h3>
 * <ul>
 * <li>The delegate pipeline is created lazily when {@code sync()} is called</li>
 * <li>All commands are replayed on retry</li>
 * </ul>
 * 
 * <h3>Defaults</h3>
 * By default, an exception is retryable when the configured {@link Retry}'s
 * exception predicate accepts it, and pipeline failures throw after retries
 * are exhausted. Subclasses can override
 * {@link #isRetryableException(Exception)} for custom retry logic.
 * 
 * <h3>Delayed Responses</h3>
 * Command methods return Suppliers. To retrieve results:
 * <ol>
 * <li>Call command methods (returns suppliers)</li>
 * <li>Call {@code sync()}</li>
 * <li>Call {@code supplier.get()} to retrieve actual values</li>
 * </ol>
 * 
 * <p>If pipeline fails (and {@code throwOnExhausted} is false), suppliers 
 * return fallback values instead of throwing.
 */
@RequiredArgsConstructor
@Slf4j
public class RetryablePipelineClient implements PipelineClient {
	
	/**
	 * Fallback entry ID used when pipeline fails and throwOnExhausted is false.
	 */
	public static final StreamEntryID FAILED_ENTRY_ID = new StreamEntryID(0, 0);
	
	/**
	 * Supplier that creates a fresh delegate for each sync attempt.
	 */
	private final Supplier<PipelineClient> delegateSupplier;
	
	/**
	 * Retry configuration used by {@code sync()} and {@code syncAndCollectErrors()}.
	 */
	private final Retry retry;
	
	/**
	 * If true, throws exception when pipeline fails after retries. If false, 
	 * returns successfully but responses are unavailable (suppliers return fallback 
	 * values, errors are logged).
	 */
	private final boolean throwOnExhausted;
	
	// Command queue - stored as Suppliers so they can be replayed on retry
	private final List<Supplier<Supplier<?>>> suppliers = new ArrayList<>();
	
	// Active delegate during a sync attempt, null otherwise
	private PipelineClient delegate = null;
	
	// Responses from the last sync attempt, null before the first sync
	private List<Response<?>> responses = null;
	
	// Errors from last syncAndCollectErrors call
	private List<PipelineError> lastErrors = null;
	
	// True if last sync failed (and throwOnExhausted is false)
	private boolean failed = false;
	
	/**
	 * Creates a retryable pipeline client with throwOnExhausted defaulting to true.
	 */
	public RetryablePipelineClient(Supplier<PipelineClient> delegateSupplier, Retry retry) {
		// Failures after retries are exhausted are rethrown by default, so callers never see
		// fallback values unless they opt out.
		this(delegateSupplier, retry, true);
	}
	
	/**
	 * A delayed response wrapper that retrieves the actual value when get() is called.
	 */
	@RequiredArgsConstructor
	private class DelayedResponse<T> implements Supplier<T> {
		private final int index;
		private final T fallback;
		
		@Override
		public T get() {
			// This is checked before responses, so after a swallowed failure every supplier
			// returns its fallback until a later sync succeeds.
			if (failed) {
				return fallback;
			}
			// The index is the command's position in the queue. It maps to the response at the
			// same position, because each attempt replays the queue in order.
			if (responses != null && responses.size() > index) {
				return (T) responses.get(index).get();
			}
			// This is reached when get() is called before any sync has stored responses.
			throw new IllegalStateException("Response not available yet");
		}
	}
	
	@Override
	public Supplier<Long> del(String... keys) {
		// The lambda reads the delegate field when it is replayed, not now. Each attempt therefore
		// sends the command to that attempt's fresh delegate. Outside an attempt the field is
		// null.
		suppliers.add(() -> delegate.del(keys));
		// The index is taken right after adding, e.g. the third queued command gets index 2.
		return new DelayedResponse<>(suppliers.size() - 1, 0L);
	}

	@Override
	public Supplier<Long> expire(String key, long seconds) {
		suppliers.add(() -> delegate.expire(key, seconds));
		return new DelayedResponse<>(suppliers.size() - 1, 0L);
	}

	@Override
	public Supplier<String> set(String key, String value) {
		suppliers.add(() -> delegate.set(key, value));
		return new DelayedResponse<>(suppliers.size() - 1, "");
	}

	@Override
	public Supplier<Long> hset(String key, Map<String, String> hash) {
		suppliers.add(() -> delegate.hset(key, hash));
		return new DelayedResponse<>(suppliers.size() - 1, 0L);
	}

	@Override
	public Supplier<Long> hdel(String key, String... fields) {
		suppliers.add(() -> delegate.hdel(key, fields));
		return new DelayedResponse<>(suppliers.size() - 1, 0L);
	}

	@Override
	public Supplier<Long> hincrBy(String key, String field, long value) {
		suppliers.add(() -> delegate.hincrBy(key, field, value));
		return new DelayedResponse<>(suppliers.size() - 1, 0L);
	}

	@Override
	public Supplier<Long> sadd(String key, String... members) {
		suppliers.add(() -> delegate.sadd(key, members));
		return new DelayedResponse<>(suppliers.size() - 1, 0L);
	}

	@Override
	public Supplier<Long> srem(String key, String... members) {
		suppliers.add(() -> delegate.srem(key, members));
		return new DelayedResponse<>(suppliers.size() - 1, 0L);
	}

	@Override
	public Supplier<Long> zadd(String key, Map<String, Double> membersWithScores) {
		suppliers.add(() -> delegate.zadd(key, membersWithScores));
		return new DelayedResponse<>(suppliers.size() - 1, 0L);
	}

	@Override
	public Supplier<Long> zrem(String key, String... members) {
		suppliers.add(() -> delegate.zrem(key, members));
		return new DelayedResponse<>(suppliers.size() - 1, 0L);
	}

	@Override
	public Supplier<StreamEntryID> xadd(String key, long maxLen, Map<String, String> hash) {
		suppliers.add(() -> delegate.xadd(key, maxLen, hash));
		// The fallback stream ID is 0-0, which callers can compare against FAILED_ENTRY_ID.
		return new DelayedResponse<>(suppliers.size() - 1, FAILED_ENTRY_ID);
	}

	@Override
	public Supplier<Long> xack(String key, String group, StreamEntryID... ids) {
		suppliers.add(() -> delegate.xack(key, group, ids));
		return new DelayedResponse<>(suppliers.size() - 1, 0L);
	}

	@Override
	public Supplier<Long> xdel(String key, StreamEntryID... ids) {
		suppliers.add(() -> delegate.xdel(key, ids));
		return new DelayedResponse<>(suppliers.size() - 1, 0L);
	}

	@Override
	public Supplier<String> jsonSet(String key, String path, Object value, boolean nx) {
		suppliers.add(() -> delegate.jsonSet(key, path, value, nx));
		return new DelayedResponse<>(suppliers.size() - 1, "");
	}

	@Override
	public Supplier<String> jsonMerge(String key, String path, Object value) {
		suppliers.add(() -> delegate.jsonMerge(key, path, value));
		return new DelayedResponse<>(suppliers.size() - 1, "");
	}

	@Override
	public Supplier<Long> jsonDel(String key, String path) {
		suppliers.add(() -> delegate.jsonDel(key, path));
		return new DelayedResponse<>(suppliers.size() - 1, 0L);
	}

	@Override
	public Supplier<Long> waitReplicas(String sampleKey, int replicas, long timeout) {
		suppliers.add(() -> delegate.waitReplicas(sampleKey, replicas, timeout));
		return new DelayedResponse<>(suppliers.size() - 1, 0L);
	}

	@Override
	public Supplier<Object> eval(String script, int keyCount, String... params) {
		suppliers.add(() -> delegate.eval(script, keyCount, params));
		// The fallback is null, so callers must handle null when the sync failed.
		return new DelayedResponse<>(suppliers.size() - 1, null);
	}

	@Override
	public <T> Supplier<T> executeCommand(CommandObject<T> command) {
		suppliers.add(() -> delegate.executeCommand(command));
		return new DelayedResponse<>(suppliers.size() - 1, null);
	}

	@Override
	public void sync() {
		failed = false;
		try {
			// Every attempt rebuilds the delegate and replays the whole queue. Commands sent by a
			// failed attempt are sent again on the next one.
			executeWithRetry(this::syncRetryable);
		} catch (Exception e) {
			if (throwOnExhausted) {
				throw e;
			}
			log.warn("Pipeline sync failed after max retries, responses will be unavailable", e);
			// This switches every delayed response of this client to its fallback value.
			failed = true;
		} finally {
			clearQueue();
		}
	}

	@Override
	public List<PipelineError> syncAndCollectErrors() {
		// This is cleared so a failure before any attempt collects errors returns an empty list,
		// not errors from a previous call.
		lastErrors = null;
		failed = false;
		try {
			return executeWithRetry(this::syncAndCollectErrorsRetryable);
		} catch (Exception e) {
			if (throwOnExhausted) {
				throw e;
			}
			log.warn("Pipeline sync failed after max retries, returning collected errors", e);
			failed = true;
			// These are the errors of the last attempt that got as far as syncing, i.e. the one
			// whose retryable error was thrown.
			return lastErrors != null ? lastErrors : List.of();
		} finally {
			clearQueue();
		}
	}

	/**
	 * Ends a sync: its commands have been sent, so the next sync sends only the commands queued
	 * after it. Their indices start again at 0, as do the next sync's responses.
	 */
	protected void clearQueue() {
		suppliers.clear();
	}

	@Override
	public void close() {
		// The delegate is non-null only inside an attempt, and the attempt closes it itself. A
		// non-null value here means close() was reached mid-attempt.
		if (delegate != null) {
			throw new IllegalStateException("Delegate not closed");
		}
	}

    /**
     * Retrieves the list of responses from the last sync attempt
     * @return The list of responses
     */
	@Override
	public List<Response<?>> getResponses() {
		// This is null before the first sync. syncAndCollectErrorsRetryable stores responses
		// before throwing, so they can come from an attempt that failed.
		return responses;
	}

	/**
	 * Returns true if the last sync failed and throwOnExhausted is false.
	 * In this case, delayed responses will return fallback values.
	 * 
	 * @return True if last sync failed, false otherwise
	 */
	public boolean isFailed() {
		return failed;
	}

	/**
	 * Executes a single pipeline attempt. Creates a fresh delegate, replays 
	 * all queued commands, syncs, and stores responses.
	 * 
	 * @return Always null (return type exists to satisfy retry decorator)
	 */
	protected <T> T syncRetryable() {
		// Try-with-resources closes each attempt's delegate even when replay or sync throws.
		try (PipelineClient closeableDelegate = delegateSupplier.get()) {
			// This must be set before replay, because the queued lambdas read this field.
			delegate = closeableDelegate;
			// Replay follows queue order, so response indices match the DelayedResponse indices.
			suppliers.forEach(Supplier::get);
			delegate.sync();
			responses = delegate.getResponses();
			return null;
		} finally {
			// Clearing the field lets close() pass and makes stray replays outside an attempt
			// fail.
			delegate = null;
		}
	}

	/**
	 * Executes a single pipeline attempt with error collection. Returns all errors
	 * encountered. If any error is retryable, throws it to trigger retry.
	 * 
	 * @return List of pipeline errors (empty list if successful)
	 * @throws RuntimeException if a retryable error is encountered
	 */
	protected List<PipelineError> syncAndCollectErrorsRetryable() {
		try (PipelineClient closeableDelegate = delegateSupplier.get()) {
			delegate = closeableDelegate;
			suppliers.forEach(Supplier::get);
			lastErrors = delegate.syncAndCollectErrors();
			// Responses are stored even when errors are present, so results of successful commands
			// stay reachable.
			responses = delegate.getResponses();
			
			// Check if any retryable errors exist
			Optional<PipelineError> retryableError = lastErrors.stream()
				.filter(e -> isRetryableException(e.getException()))
				.findFirst();
			
			if (retryableError.isPresent()) {
				// Only the first retryable error is thrown. Throwing makes the Retry rerun the
				// whole attempt, not just the failing command.
				throw asRuntimeException(retryableError.get().getException());
			}
			
			return lastErrors;
		} finally {
			delegate = null;
		}
	}

	/**
	 * Determines if an exception should trigger a retry. By default, uses the 
	 * exception predicate of the configured retry. Override this method for 
	 * custom retry logic.
	 * 
	 * @param e The exception that occurred
	 * @return True if the operation should be retried, false otherwise
	 */
	protected boolean isRetryableException(Exception e) {
		// This dereferences retry, so a subclass built with a null Retry must override this
		// method.
		return retry.getRetryConfig().getExceptionPredicate().test(e);
	}

	/**
	 * Wraps the operation with the configured retry logic and executes it.
	 */
	private <T> T executeWithRetry(Supplier<T> operation) {
		// Retry reinvokes the operation only for exceptions its config accepts. Any other
		// exception propagates at once.
		return Retry.decorateSupplier(retry, operation).get();
	}

	private static RuntimeException asRuntimeException(Exception e) {
		// Runtime exceptions pass through unchanged, so the Retry predicate sees their original
		// type. Checked exceptions are wrapped because Supplier cannot throw them.
		return (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
	}

}
