package com.redis.rdi.clients.redis;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

import redis.clients.jedis.StreamEntryID;
import redis.clients.jedis.params.ScanParams;
import redis.clients.jedis.params.XAutoClaimParams;
import redis.clients.jedis.params.XClaimParams;
import redis.clients.jedis.params.XPendingParams;
import redis.clients.jedis.params.XReadGroupParams;
import redis.clients.jedis.resps.ScanResult;
import redis.clients.jedis.resps.StreamEntry;
import redis.clients.jedis.resps.StreamInfo;
import redis.clients.jedis.resps.StreamPendingEntry;

/**
 * JedisClient decorator that automatically waits for replicas after write operations.
 * 
 * This decorator ensures that critical write operations are acknowledged by a minimum
 * number of replicas before returning to the caller, providing stronger durability
 * guarantees at the cost of increased latency.
 * 
 * <h3>Method Categorization</h3>
 * 
 * <p><b>Write Operations (with wait):</b> These commands are executed on the delegate
 * and then followed by a WAIT command:
 * <ul>
 *   <li>{@link #del(String)} - Delete operations</li>
 *   <li>{@link #hset(String, Map)} - Hash field set</li>
 *   <li>{@link #hdel(String, String...)} - Hash field delete</li>
 *   <li>{@link #xgroupCreate(String, String, StreamEntryID)} - Stream consumer group creation</li>
 *   <li>{@link #eval(String, int, String...)} - Lua script execution (assumed to be write)</li>
 * </ul>
 * 
 * <p><b>Read Operations (pass-through):</b> These commands are executed directly on
 * the delegate without waiting for replicas:
 * <ul>
 *   <li>{@link #ping()}, {@link #dping()}, {@link #info(String)} - Connection checks</li>
 *   <li>{@link #exists(String)}, {@link #type(String)} - Key inspection</li>
 *   <li>{@link #keys(String)}, {@link #scan(String, ScanParams)} - Key enumeration</li>
 *   <li>{@link #hget(String, String)}, {@link #hgetAll(String)} - Hash field reads</li>
 *   <li>{@link #smembers(String)} - Set member reads</li>
 *   <li>{@link #xautoclaim(String, String, String, long, StreamEntryID, XAutoClaimParams)} - Get Stream pending</li>
 *   <li>{@link #xclaimJustId(String, String, String, long, XClaimParams, StreamEntryID...)} - Claim Stream message IDs</li>
 *   <li>{@link #xreadGroup(String, String, XReadGroupParams, Map)} - Read from Stream consumer group</li>
 *   <li>{@link #xrange(String, StreamEntryID, StreamEntryID, int)} - Read Stream entries by ID range</li>
 *   <li>{@link #xpending(String, String, XPendingParams)} - Get Stream pending info</li>
 *   <li>{@link #xlen(String)} - Stream length</li>
 *   <li>{@link #xinfoStream(String)} - Stream metadata</li>
 *   <li>{@link #waitReplicas(String, int, long)} - Manual WAIT command (used internally)</li>
 *   <li>{@link #getRedisJsonVersion()} - JSON module version check</li>
 * </ul>
 * 
 * <p><b>Special Operations:</b>
 * <ul>
 *   <li>{@link #pipelined()} - Returns a {@link WaitEnabledPipelineClient} that extracts
 *       the first key from the pipeline and applies the same key-based wait logic when
 *       {@code sync()} is called.</li>
 *   <li>{@link #close()} - Delegates directly, no wait logic</li>
 * </ul>
 * 
 * @see WaitEnabledPipelineClient
 * @see ReplicaWaiter
 */
@RequiredArgsConstructor
public class WaitEnabledJedisClient implements JedisClient {
	
	private final JedisClient delegate;
	private final ReplicaWaiter replicaWaiter;
	
	@Override
	public String dping() {
		return delegate.dping();
	}

	@Override
	public String ping() {
		return delegate.ping();
	}

	@Override
	public String info(String section) {
		return delegate.info(section);
	}

	@Override
	public boolean exists(String key) {
		return delegate.exists(key);
	}

	@Override
	public String type(String key) {
		return delegate.type(key);
	}

	@Override
	public long del(String key) {
		// The delete runs first, then the wait is tied to the deleted key.
		return executeWithWait(key, () -> delegate.del(key));
	}

	@Override
	public Set<String> keys(String pattern) {
		return delegate.keys(pattern);
	}

	@Override
	public String hget(String key, String field) {
		return delegate.hget(key, field);
	}

	@Override
	public Map<String, String> hgetAll(String key) {
		return delegate.hgetAll(key);
	}

	@Override
	public long hset(String key, Map<String, String> hash) {
		return executeWithWait(key, () -> delegate.hset(key, hash));
	}

	@Override
	public long hdel(String key, String... fields) {
		return executeWithWait(key, () -> delegate.hdel(key, fields));
	}

	@Override
	public Set<String> smembers(String key) {
		return delegate.smembers(key);
	}

	@Override
	public ScanResult<String> scan(String cursor, ScanParams params) {
		return delegate.scan(cursor, params);
	}

	@Override
	public Map.Entry<StreamEntryID, List<StreamEntry>> xautoclaim(String key, String group, String consumerName,
			long minIdleTime, StreamEntryID start, XAutoClaimParams params) {
		return delegate.xautoclaim(key, group, consumerName, minIdleTime, start, params);
	}

	@Override
	public List<Map.Entry<String, List<StreamEntry>>> xreadGroup(String groupName, String consumer,
			XReadGroupParams params, Map<String, StreamEntryID> streams) {
		return delegate.xreadGroup(groupName, consumer, params, streams);
	}

	@Override
	public List<StreamEntry> xrange(String key, StreamEntryID start, StreamEntryID end, int count) {
		return delegate.xrange(key, start, end, count);
	}
	
	@Override
	public List<StreamPendingEntry> xpending(String key, String groupName, XPendingParams params) {
		return delegate.xpending(key, groupName, params);
	}

	@Override
	public List<StreamEntryID> xclaimJustId(String key, String group, String consumerName, long minIdleTime,
			XClaimParams params, StreamEntryID... ids) {
		return delegate.xclaimJustId(key, group, consumerName, minIdleTime, params, ids);
	}

	@Override
	public String xgroupCreate(String key, String groupName, StreamEntryID id) {
		return executeWithWait(key, () -> delegate.xgroupCreate(key, groupName, id));
	}

	@Override
	public long xlen(String key) {
		return delegate.xlen(key);
	}

	@Override
	public StreamInfo xinfoStream(String key) {
		return delegate.xinfoStream(key);
	}

	@Override
	public Object eval(String script, int keyCount, String... params) {
		// By the EVAL convention the first keyCount params are keys. For example, eval(s, 2, "a",
		// "b", "x") uses "a". Keyless scripts pass an empty key.
		String key = (keyCount > 0 && params.length > 0) ? params[0] : "";
		return executeWithWait(key, () -> delegate.eval(script, keyCount, params));
	}

	@Override
	public long waitReplicas(String sampleKey, int replicas, long timeout) {
		// This call does not wait. It is also the callback that executeWithWait hands to the
		// waiter.
		return delegate.waitReplicas(sampleKey, replicas, timeout);
	}

	@Override
	public Optional<Integer> getRedisJsonVersion() {
		return delegate.getRedisJsonVersion();
	}
	
	@Override
	public PipelineClient pipelined() {
		// The lambda calls delegate.pipelined() on every attempt, so each sync gets a new
		// underlying pipeline. Each pipelined() call returns a separate client with its own queue
		// and captured key.
		return new WaitEnabledPipelineClient(() -> delegate.pipelined(), replicaWaiter);
	}

	/**
	 * Executes a write operation and then waits for replicas.
	 * 
	 * @param key The key that was written (used for replica safety check)
	 * @param writeOperation The write operation to execute
	 * @return The result of the write operation (passed through from delegate)
	 */
	private <R> R executeWithWait(String key, Supplier<R> writeOperation) {
		// The write runs once, outside the callback. If the waiter invokes the callback more than
		// once, only the WAIT is repeated, never the write.
		R result = writeOperation.get();
		// The caller receives whatever the waiter returns. The write result is only handed to it.
		return replicaWaiter.waitReplicas(key, result, (k, replicas, timeout) -> delegate.waitReplicas(k, replicas, timeout));
	}

	@Override
	public void close() {
		// Closing performs no replica wait.
		delegate.close();
	}

}
