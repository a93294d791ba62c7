package com.redis.rdi.clients.redis;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import redis.clients.jedis.StreamEntryID;

/**
 * PipelineClient decorator that automatically waits for replicas after write operations
 * when sync() is called.
 * 
 * This decorator builds on {@link RetryablePipelineClient} and extracts the first key
 * from the pipelined commands (same logic as {@link WaitEnabledJedisClient}) to
 * determine the replica wait configuration. The wait operation is appended to the pipeline
 * during sync().
 * 
 * <p><b>All commands are treated as write operations.</b> The delegate pipeline may
 * contain a mix of reads and writes; a single WAIT is appended after all of them.
 * 
 * <h3>Behavior</h3>
 * <ul>
 *   <li>The first key from any key-capturing enqueued command is used for replica wait</li>
 *   <li>All commands are executed normally via the delegate</li>
 *   <li>A WAIT command is appended to verify replica acknowledgment</li>
 *   <li>If no keys are found in the pipeline, only normal sync occurs (no wait)</li>
 *   <li>No retry is applied to the pipeline or to individual commands</li>
 * </ul>
 * 
 * @see WaitEnabledJedisClient
 * @see RetryablePipelineClient
 * @see ReplicaWaiter
 */
public class WaitEnabledPipelineClient extends RetryablePipelineClient {
	
	/**
	 * This is shared with WaitEnabledJedisClient, so pipelines and direct calls follow the same
	 * wait rules.
	 */
	private final ReplicaWaiter replicaWaiter;
	/**
	 * This is set once, by the first overridden command with a key, and never reset. hincrBy,
	 * zadd, zrem, eval and executeCommand do not set it.
	 */
	private String firstKey = null;
	// Holds the WAIT response once it has been queued during sync(), until that sync ends
	private Supplier<Long> waitResponse = null;
	
	/**
	 * Creates a WaitEnabledPipelineClient without retry support.
	 */
	public WaitEnabledPipelineClient(Supplier<PipelineClient> delegateSupplier, ReplicaWaiter replicaWaiter) {
		// The null Retry is never read: both sync methods call the attempt methods directly, and
		// isRetryableException is overridden.
		super(delegateSupplier, null);
		this.replicaWaiter = replicaWaiter;
	}
	
	@Override
	protected boolean isRetryableException(Exception e) {
		// Errors of individual commands are never retried
		return false;
	}

	@Override
	protected void clearQueue() {
		super.clearQueue();
		// The WAIT went out with the cleared commands, so the next sync queues its own.
		waitResponse = null;
	}

	@Override
	public Supplier<Long> del(String... keys) {
		// A del() with no keys leaves the first key unset.
		if (firstKey == null && keys.length > 0) {
			firstKey = keys[0];
		}
		return super.del(keys);
	}

	@Override
	public Supplier<Long> expire(String key, long seconds) {
		if (firstKey == null) {
			firstKey = key;
		}
		return super.expire(key, seconds);
	}

	@Override
	public Supplier<String> set(String key, String value) {
		if (firstKey == null) {
			firstKey = key;
		}
		return super.set(key, value);
	}

	@Override
	public Supplier<Long> hset(String key, Map<String, String> hash) {
		if (firstKey == null) {
			firstKey = key;
		}
		return super.hset(key, hash);
	}

	@Override
	public Supplier<Long> hdel(String key, String... fields) {
		if (firstKey == null) {
			firstKey = key;
		}
		return super.hdel(key, fields);
	}

	@Override
	public Supplier<Long> sadd(String key, String... members) {
		if (firstKey == null) {
			firstKey = key;
		}
		return super.sadd(key, members);
	}

	@Override
	public Supplier<Long> srem(String key, String... members) {
		if (firstKey == null) {
			firstKey = key;
		}
		return super.srem(key, members);
	}

	@Override
	public Supplier<StreamEntryID> xadd(String key, long maxLen, Map<String, String> hash) {
		if (firstKey == null) {
			firstKey = key;
		}
		return super.xadd(key, maxLen, hash);
	}

	@Override
	public Supplier<Long> xack(String key, String group, StreamEntryID... ids) {
		if (firstKey == null) {
			firstKey = key;
		}
		return super.xack(key, group, ids);
	}

	@Override
	public Supplier<Long> xdel(String key, StreamEntryID... ids) {
		if (firstKey == null) {
			firstKey = key;
		}
		return super.xdel(key, ids);
	}

	@Override
	public Supplier<String> jsonSet(String key, String path, Object value, boolean nx) {
		if (firstKey == null) {
			firstKey = key;
		}
		return super.jsonSet(key, path, value, nx);
	}

	@Override
	public Supplier<String> jsonMerge(String key, String path, Object value) {
		if (firstKey == null) {
			firstKey = key;
		}
		return super.jsonMerge(key, path, value);
	}

	@Override
	public Supplier<Long> jsonDel(String key, String path) {
		if (firstKey == null) {
			firstKey = key;
		}
		return super.jsonDel(key, path);
	}

	@Override
	public void sync() {
		if (firstKey != null) {
			// The pipeline is sent only inside this callback. If the waiter never invokes it,
			// nothing is synced.
			replicaWaiter.waitReplicas(firstKey, null, (k, replicas, timeout) -> {
				// The WAIT is queued once, last, so it follows every queued command. Later
				// callbacks replay it with the first call's replicas and timeout.
				if (waitResponse == null) {
					waitResponse = super.waitReplicas(k, replicas, timeout);
				}
				// Each callback runs a full fresh attempt, replaying all commands plus the WAIT.
				syncRetryable();
				return waitResponse.get().longValue();
			});
		} else {
			// When no key was captured, a single attempt runs with no WAIT.
			syncRetryable();
		}
		clearQueue();
	}

	@Override
	public List<PipelineError> syncAndCollectErrors() {
		// A one-element array lets the lambda store the errors of the latest attempt.
		List<PipelineError>[] errorsHolder = new List[1];
		if (firstKey != null) {
			replicaWaiter.waitReplicas(firstKey, null, (k, replicas, timeout) -> {
				if (waitResponse == null) {
					waitResponse = super.waitReplicas(k, replicas, timeout);
				}
				errorsHolder[0] = syncAndCollectErrorsRetryable();
				return waitResponse.get().longValue();
			});
		} else {
			errorsHolder[0] = syncAndCollectErrorsRetryable();
		}
		clearQueue();
		// The holder stays null when the waiter never invoked the callback, which yields an empty
		// list.
		return errorsHolder[0] != null ? errorsHolder[0] : List.of();
	}

}
