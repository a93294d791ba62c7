/*
 * Wraps another JedisClient so that every delegated call runs through a resilience4j Retry. Each
 * method hands executeWithRetry a lambda and a fallback. Once attempts run out, executeWithRetry
 * either rethrows or, when throwOnExhausted is false, logs a warning and returns that fallback:
 * null, false, 0, or an empty collection or Optional. Pipelines get the same Retry and flag
 * through RetryablePipelineClient. close bypasses the retry entirely.
 */
package com.redis.rdi.clients.redis;

import io.github.resilience4j.retry.Retry;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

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

@AllArgsConstructor
public class RetryableJedisClient implements JedisClient {

    private static final Logger LOG = LoggerFactory.getLogger(RetryableJedisClient.class);

    private final JedisClient delegate;
    private final Retry retry;
    /**
     * When false, callers receive the fallback and cannot tell it from a genuine answer; for
     * example, exists returns false for both a missing key and a failed call.
     */
    private final boolean throwOnExhausted;

    /**
     * This constructor rethrows on failure, so fallbacks only appear when false is passed
     * explicitly.
     */
    public RetryableJedisClient(JedisClient delegate, Retry retry) {
        this(delegate, retry, true);
    }

    @Override
    public String dping() {
        return executeWithRetry(() -> delegate.dping(), null);
    }

    @Override
    public String ping() {
        return executeWithRetry(() -> delegate.ping(), null);
    }

    @Override
    public String info(String section) {
        return executeWithRetry(() -> delegate.info(section), null);
    }

    @Override
    public boolean exists(String key) {
        return executeWithRetry(() -> delegate.exists(key), false);
    }

    @Override
    public String type(String key) {
        return executeWithRetry(() -> delegate.type(key), null);
    }

    @Override
    public long del(String key) {
        // A fallback of 0 reads the same as "no key removed".
        return executeWithRetry(() -> delegate.del(key), 0L);
    }

    @Override
    public Set<String> keys(String pattern) {
        // Collections.emptySet is immutable, so callers that modify the result fail only on the
        // fallback path.
        return executeWithRetry(() -> delegate.keys(pattern), Collections.emptySet());
    }

    @Override
    public String hget(String key, String field) {
        return executeWithRetry(() -> delegate.hget(key, field), null);
    }

    @Override
    public Map<String, String> hgetAll(String key) {
        return executeWithRetry(() -> delegate.hgetAll(key), Collections.emptyMap());
    }

    @Override
    public long hset(String key, Map<String, String> hash) {
        return executeWithRetry(() -> delegate.hset(key, hash), 0L);
    }

    @Override
    public long hdel(String key, String... fields) {
        return executeWithRetry(() -> delegate.hdel(key, fields), 0L);
    }

    @Override
    public Set<String> smembers(String key) {
        return executeWithRetry(() -> delegate.smembers(key), Collections.emptySet());
    }

    @Override
    public ScanResult<String> scan(String cursor, ScanParams params) {
        // Unlike keys, scan falls back to null rather than an empty page, so cursor loops must
        // handle null.
        return executeWithRetry(() -> delegate.scan(cursor, params), null);
    }

    @Override
    public Map.Entry<StreamEntryID, List<StreamEntry>> xautoclaim(String key, String group, String consumerName, long minIdleTime, StreamEntryID start, XAutoClaimParams params) {
        return this.executeWithRetry(() -> delegate.xautoclaim(key, group, consumerName, minIdleTime, start, params), null);
    }

    @Override
    public List<Map.Entry<String, List<StreamEntry>>> xreadGroup(String groupName, String consumer, XReadGroupParams params, Map<String, StreamEntryID> streams) {
        return this.executeWithRetry(() -> delegate.xreadGroup(groupName, consumer, params, streams), Collections.emptyList());
    }

    @Override
    public List<StreamEntry> xrange(String key, StreamEntryID start, StreamEntryID end, int count) {
        return this.executeWithRetry(() -> delegate.xrange(key, start, end, count), Collections.emptyList());
    }

    @Override
    public List<StreamPendingEntry> xpending(String key, String groupName, XPendingParams params) {
        return this.executeWithRetry(() -> delegate.xpending(key, groupName, params), Collections.emptyList());

    }

    @Override
    public List<StreamEntryID> xclaimJustId(String key, String group, String consumerName, long minIdleTime, XClaimParams params, StreamEntryID... ids) {
        return this.executeWithRetry(() -> delegate.xclaimJustId(key, group, consumerName, minIdleTime, params, ids), Collections.emptyList());

    }

    @Override
    public String xgroupCreate(String key, String groupName, StreamEntryID id) {
        return this.executeWithRetry(() -> delegate.xgroupCreate(key, groupName, id), null);

    }

    @Override
    public long xlen(String key) {
        return this.executeWithRetry(() -> delegate.xlen(key), 0L);
    }

    @Override
    public StreamInfo xinfoStream(String key) {
        return this.executeWithRetry(() -> delegate.xinfoStream(key), null);
    }

    @Override
    public Object eval(String script, int keyCount, String... params) {
        // Each retry attempt sends the script again, so a script with side effects can run more
        // than once.
        return executeWithRetry(() -> delegate.eval(script, keyCount, params), null);
    }

    @Override
    public long waitReplicas(String sampleKey, int replicas, long timeout) {
        // A fallback of 0 counts as no replicas acknowledged, which is below any positive
        // requirement checked by ReplicaWaiter.
        return executeWithRetry(() -> delegate.waitReplicas(sampleKey, replicas, timeout), 0L);
    }

    @Override
    public Optional<Integer> getRedisJsonVersion() {
        // The empty fallback looks the same as the delegate itself returning empty.
        return executeWithRetry(() -> delegate.getRedisJsonVersion(), Optional.empty());
    }

    @Override
    public PipelineClient pipelined() {
        // The delegate's pipeline is obtained through a supplier rather than opened here, and the
        // wrapper shares this client's Retry and flag.
        return new RetryablePipelineClient(() -> delegate.pipelined(), retry, throwOnExhausted);
    }

    @Override
    public void close() {
        // No retry here, and failures propagate whatever throwOnExhausted says.
        delegate.close();
    }


    private <T> T executeWithRetry(Supplier<T> operation, T fallback) {
        try {
            // Each attempt calls operation again. The Retry's own configuration decides which
            // exceptions are retried and how many attempts run before the last exception reaches
            // the catch.
            return Retry.decorateSupplier(retry, operation).get();
        } catch (Exception e) {
            // Both exhausted retries and exceptions the Retry does not retry land here; Errors are
            // not caught.
            if (throwOnExhausted) {
                // The same exception object is rethrown, not wrapped.
                throw e;
            }
            // The warning includes the stack trace, so each failure that is swallowed still leaves
            // a record.
            LOG.warn("Operation failed after max retries, returning fallback value", e);
            return fallback;
        }
    }


}
