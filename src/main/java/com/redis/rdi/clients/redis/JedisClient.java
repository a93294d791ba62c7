/*
 * Defines the Redis operations the processor calls, plus a base implementation, Base, that hands
 * each call unchanged to a Jedis RedisClient. of(client) builds a Base whose close() closes that
 * Jedis client. of(client, closer) builds a Base that runs the given Closer instead, so the caller
 * decides what closing the wrapper does to the underlying client. Every method is abstract except
 * supportsJsonMerge, which derives its answer from getRedisJsonVersion. Pipelined writes go
 * through the PipelineClient that pipelined() returns.
 */
package com.redis.rdi.clients.redis;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import redis.clients.jedis.BuilderFactory;
import redis.clients.jedis.CommandArguments;
import redis.clients.jedis.CommandObject;
import redis.clients.jedis.Module;
import redis.clients.jedis.Protocol;
import redis.clients.jedis.RedisClient;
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
 * The Redis commands the processor uses. {@link #of(RedisClient)} gives the base client over a
 * Jedis {@link RedisClient}; {@link RedisClientFactory} wraps it with retries, OOM handling and
 * replica waits.
 */
public interface JedisClient extends AutoCloseable {

    /** JSON.MERGE exists from RedisJSON 2.6. */
    int JSON_MERGE_MIN_VERSION = 20600;

    /** The connection check run at start. */
    String dping();

    String ping();

    String info(String section);

    boolean exists(String key);

    String type(String key);

    /**
     * Returns how many keys were removed: 1 if the key existed, 0 if it did not.
     */
    long del(String key);

    /**
     * KEYS walks the whole keyspace in one blocking call on the server; scan gives the same
     * matches a page at a time.
     */
    Set<String> keys(String pattern);

    String hget(String key, String field);

    Map<String, String> hgetAll(String key);

    /**
     * Redis replies with the number of fields newly created; fields that already existed and were
     * overwritten are not counted.
     */
    long hset(String key, Map<String, String> hash);

    long hdel(String key, String... fields);

    Set<String> smembers(String key);

    /**
     * Iteration starts with cursor "0" and is complete when the returned cursor is "0" again; a
     * page may be empty before that.
     */
    ScanResult<String> scan(String cursor, ScanParams params);

    /**
     * The returned key is the id to pass as start on the next call; an id of 0-0 means the scan of
     * the pending list has come round to the start.
     */
    Map.Entry<StreamEntryID, List<StreamEntry>> xautoclaim(String key, String group, String consumerName,
            long minIdleTime, StreamEntryID start, XAutoClaimParams params);

    List<Map.Entry<String, List<StreamEntry>>> xreadGroup(String groupName, String consumer,
            XReadGroupParams params, Map<String, StreamEntryID> streams);

    List<StreamEntry> xrange(String key, StreamEntryID start, StreamEntryID end, int count);

    List<StreamPendingEntry> xpending(String key, String groupName, XPendingParams params);

    /**
     * With JUSTID, Redis returns only the ids of the claimed entries and does not increment their
     * delivery counters.
     */
    List<StreamEntryID> xclaimJustId(String key, String group, String consumerName, long minIdleTime,
            XClaimParams params, StreamEntryID... ids);

    /** Creates a consumer group; the stream must exist (no MKSTREAM). */
    String xgroupCreate(String key, String groupName, StreamEntryID id);

    long xlen(String key);

    StreamInfo xinfoStream(String key);

    Object eval(String script, int keyCount, String... params);

    /**
     * Returns how many replicas acknowledged the writes within timeout milliseconds; a result
     * below replicas means the wait timed out first.
     */
    long waitReplicas(String sampleKey, int replicas, long timeout);

    /** The version of the loaded ReJSON module (MODULE LIST), if any. */
    Optional<Integer> getRedisJsonVersion();

    PipelineClient pipelined();

    @Override
    void close();

    /**
     * Compares the encoded module version with 20600. For example, 20600 or 20801 gives true,
     * 20407 gives false, and no ReJSON module gives false.
     */
    default boolean supportsJsonMerge() {
        return getRedisJsonVersion().map(version -> version >= JSON_MERGE_MIN_VERSION).orElse(false);
    }

    /**
     * Called by {@link #close()} in place of closing the Redis client.
     */
    interface Closer {
        /**
         * Unlike AutoCloseable.close, this declares no checked exception, so Base.close() needs no
         * throws clause.
         */
        void close();
    }

    static JedisClient of(RedisClient client) {
        // Uses the client's own close as the Closer, so closing the returned JedisClient closes
        // the Jedis client.
        return of(client, client::close);
    }

    /**
     * Lets a caller pass, for example, a no-op Closer so the Jedis client stays open after this
     * wrapper is closed.
     */
    static JedisClient of(RedisClient client, Closer closer) {
        return new Base(client, closer);
    }

    /**
     * The base client: each call goes straight to the Jedis client.
     */
    record Base(RedisClient client, Closer closer) implements JedisClient {

        @Override
        public String dping() {
            // Sends the same PING as ping(); the two differ only in name in the base client.
            return client.ping();
        }

        @Override
        public String ping() {
            return client.ping();
        }

        @Override
        public String info(String section) {
            return client.info(section);
        }

        @Override
        public boolean exists(String key) {
            return client.exists(key);
        }

        @Override
        public String type(String key) {
            return client.type(key);
        }

        @Override
        public long del(String key) {
            return client.del(key);
        }

        @Override
        public Set<String> keys(String pattern) {
            return client.keys(pattern);
        }

        @Override
        public String hget(String key, String field) {
            return client.hget(key, field);
        }

        @Override
        public Map<String, String> hgetAll(String key) {
            return client.hgetAll(key);
        }

        @Override
        public long hset(String key, Map<String, String> hash) {
            return client.hset(key, hash);
        }

        @Override
        public long hdel(String key, String... fields) {
            return client.hdel(key, fields);
        }

        @Override
        public Set<String> smembers(String key) {
            return client.smembers(key);
        }

        @Override
        public ScanResult<String> scan(String cursor, ScanParams params) {
            return client.scan(cursor, params);
        }

        @Override
        public Map.Entry<StreamEntryID, List<StreamEntry>> xautoclaim(String key, String group, String consumerName,
                long minIdleTime, StreamEntryID start, XAutoClaimParams params) {
            return client.xautoclaim(key, group, consumerName, minIdleTime, start, params);
        }

        @Override
        public List<Map.Entry<String, List<StreamEntry>>> xreadGroup(String groupName, String consumer,
                XReadGroupParams params, Map<String, StreamEntryID> streams) {
            return client.xreadGroup(groupName, consumer, params, streams);
        }

        @Override
        public List<StreamEntry> xrange(String key, StreamEntryID start, StreamEntryID end, int count) {
            return client.xrange(key, start, end, count);
        }

        @Override
        public List<StreamPendingEntry> xpending(String key, String groupName, XPendingParams params) {
            return client.xpending(key, groupName, params);
        }

        @Override
        public List<StreamEntryID> xclaimJustId(String key, String group, String consumerName, long minIdleTime,
                XClaimParams params, StreamEntryID... ids) {
            return client.xclaimJustId(key, group, consumerName, minIdleTime, params, ids);
        }

        @Override
        public String xgroupCreate(String key, String groupName, StreamEntryID id) {
            // The false flag leaves MKSTREAM off, so a missing key makes Redis reply with an error
            // rather than creating an empty stream.
            return client.xgroupCreate(key, groupName, id, false);
        }

        @Override
        public long xlen(String key) {
            return client.xlen(key);
        }

        @Override
        public StreamInfo xinfoStream(String key) {
            return client.xinfoStream(key);
        }

        @Override
        public Object eval(String script, int keyCount, String... params) {
            return client.eval(script, keyCount, params);
        }

        @Override
        public long waitReplicas(String sampleKey, int replicas, long timeout) {
            return client.waitReplicas(sampleKey, replicas, timeout);
        }

        @Override
        public Optional<Integer> getRedisJsonVersion() {
            // Sends MODULE LIST as a hand-built command object and parses the reply with Jedis's
            // module-list builder into name and version pairs.
            List<Module> modules = client.executeCommand(new CommandObject<>(
                    new CommandArguments(Protocol.Command.MODULE).add(Protocol.Keyword.LIST),
                    BuilderFactory.MODULE_LIST));
            // Matches the name ReJSON exactly and case-sensitively. The first match wins; the
            // result is empty when no loaded module has that name.
            return modules.stream()
                    .filter(module -> "ReJSON".equals(module.getName()))
                    .map(Module::getVersion)
                    .findFirst();
        }

        @Override
        public PipelineClient pipelined() {
            // Each call opens a new Jedis pipeline on the client and wraps it.
            return PipelineClient.of(client.pipelined());
        }

        @Override
        public void close() {
            // Runs the Closer, so whether the Jedis client is closed depends on which of() built
            // this record.
            closer.close();
        }
    }
}
