/*
 * Wraps a Jedis Pipeline so callers can queue key, hash, set, sorted-set, stream, JSON and Lua
 * commands, and get back a Supplier for each reply. Every command in the wrapper goes through one
 * private helper. That helper records the command's Response in an ordered list, so replies and
 * failures can later be read by queue position. Jedis fills in each Response only when the
 * pipeline is synced, so the returned Suppliers should be read only after sync or
 * syncAndCollectErrors. Closing the client closes the wrapped pipeline.
 */
package com.redis.rdi.clients.redis;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;

import redis.clients.jedis.CommandObject;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.Response;
import redis.clients.jedis.StreamEntryID;
import redis.clients.jedis.json.JsonSetParams;
import redis.clients.jedis.json.Path2;
import redis.clients.jedis.params.XAddParams;

/**
 * Each command method only queues its command and returns at once. The Supplier it returns is the
 * Jedis Response for that command, which compiles because Response is itself a Supplier.
 */
public interface PipelineClient extends Closeable {

    Supplier<Long> del(String... keys);

    Supplier<Long> expire(String key, long seconds);

    Supplier<String> set(String key, String value);

    Supplier<Long> hset(String key, Map<String, String> hash);

    Supplier<Long> hdel(String key, String... fields);

    Supplier<Long> hincrBy(String key, String field, long value);

    Supplier<Long> sadd(String key, String... members);

    Supplier<Long> srem(String key, String... members);

    Supplier<Long> zadd(String key, Map<String, Double> membersWithScores);

    Supplier<Long> zrem(String key, String... members);

    Supplier<StreamEntryID> xadd(String key, long maxLen, Map<String, String> hash);

    Supplier<Long> xack(String key, String group, StreamEntryID... ids);

    Supplier<Long> xdel(String key, StreamEntryID... ids);

    Supplier<Long> waitReplicas(String sampleKey, int replicas, long timeout);

    Supplier<String> jsonSet(String key, String path, Object value, boolean nx);

    Supplier<String> jsonMerge(String key, String path, Object value);

    Supplier<Long> jsonDel(String key, String path);

    /** Raw Lua.  KEYS[...] then ARGV[...]. */
    Supplier<Object> eval(String script, int keyCount, String... params);

    /** Raw single command.  Use for rare commands not covered above. */
    <T> Supplier<T> executeCommand(CommandObject<T> command);

    /**
     * Sends all queued commands and reads their replies, failing if any queued command failed.
     */
    void sync();

    /**
     * Syncs the pipeline and returns a list of errors from any commands that failed.
     * Each error contains the command's position (0-based) in the pipeline and the exception.
     */
    default List<PipelineError> syncAndCollectErrors() {
        // The default only syncs and always returns an empty list. With it, a failed command can
        // only surface as whatever sync throws, never as a PipelineError.
        sync();
        return List.of();
    }

    @Override
    void close();

    List<Response<?>> getResponses();

    /**
     * Closing the returned client closes the given pipeline.
     */
    static PipelineClient of(Pipeline pipeline) {
        return new PipelineWrapper(pipeline);
    }

    /**
     * Lombok generates a constructor taking only the uninitialised final field, the pipeline.
     */
    @RequiredArgsConstructor
    class PipelineWrapper implements PipelineClient {

        private final Pipeline pipeline;
        /**
         * Holds every queued Response in queue order, and the index here is the position a
         * PipelineError reports. Nothing clears the list, so after a sync, reusing the same
         * wrapper keeps the old responses and reads them again on the next sync.
         */
        private final List<Response<?>> responses = new ArrayList<>();

        @Override
        public Supplier<Long> del(String... keys) {
            return execute(() -> pipeline.del(keys));
        }

        @Override
        public Supplier<Long> expire(String key, long seconds) {
            return execute(() -> pipeline.expire(key, seconds));
        }

        @Override
        public Supplier<String> set(String key, String value) {
            return execute(() -> pipeline.set(key, value));
        }

        @Override
        public Supplier<Long> hset(String key, Map<String, String> hash) {
            return execute(() -> pipeline.hset(key, hash));
        }

        @Override
        public Supplier<Long> hdel(String key, String... fields) {
            return execute(() -> pipeline.hdel(key, fields));
        }

        @Override
        public Supplier<Long> hincrBy(String key, String field, long value) {
            return execute(() -> pipeline.hincrBy(key, field, value));
        }

        @Override
        public Supplier<Long> sadd(String key, String... members) {
            return execute(() -> pipeline.sadd(key, members));
        }

        @Override
        public Supplier<Long> srem(String key, String... members) {
            return execute(() -> pipeline.srem(key, members));
        }

        @Override
        public Supplier<Long> zadd(String key, Map<String, Double> membersWithScores) {
            return execute(() -> pipeline.zadd(key, membersWithScores));
        }

        @Override
        public Supplier<Long> zrem(String key, String... members) {
            return execute(() -> pipeline.zrem(key, members));
        }

        @Override
        public Supplier<StreamEntryID> xadd(String key, long maxLen, Map<String, String> hash) {
            // NEW_ENTRY asks the server to assign the entry id.
            XAddParams params = XAddParams.xAddParams().id(StreamEntryID.NEW_ENTRY);
            // Trimming is added only for a positive maxLen, so 0 or a negative value leaves the
            // stream unbounded. For example, maxLen 1000 sends an approximate MAXLEN 1000, which
            // lets the server trim lazily, so the stream may briefly hold more than 1000 entries.
            if (maxLen > 0) {
                params.maxLen(maxLen).approximateTrimming();
            }
            return execute(() -> pipeline.xadd(key, params, hash));
        }

        @Override
        public Supplier<Long> xack(String key, String group, StreamEntryID... ids) {
            return execute(() -> pipeline.xack(key, group, ids));
        }

        @Override
        public Supplier<Long> xdel(String key, StreamEntryID... ids) {
            return execute(() -> pipeline.xdel(key, ids));
        }

        @Override
        public Supplier<String> jsonSet(String key, String path, Object value, boolean nx) {
            JsonSetParams params = JsonSetParams.jsonSetParams();
            // With nx, the set applies only if the path does not already exist; without it, the
            // params add no condition.
            if (nx) {
                params.nx();
            }
            // Path2 marks the path string as RedisJSON's JSONPath syntax; the same holds for merge
            // and delete below.
            return execute(() -> pipeline.jsonSet(key, new Path2(path), value, params));
        }

        @Override
        public Supplier<String> jsonMerge(String key, String path, Object value) {
            return execute(() -> pipeline.jsonMerge(key, new Path2(path), value));
        }

        @Override
        public Supplier<Long> jsonDel(String key, String path) {
            return execute(() -> pipeline.jsonDel(key, new Path2(path)));
        }

        @Override
        public Supplier<Long> waitReplicas(String sampleKey, int replicas, long timeout) {
            return execute(() -> pipeline.waitReplicas(sampleKey, replicas, timeout));
        }

        @Override
        public Supplier<Object> eval(String script, int keyCount, String... params) {
            return execute(() -> pipeline.eval(script, keyCount, params));
        }

        @Override
        public <T> Supplier<T> executeCommand(CommandObject<T> command) {
            return execute(() -> pipeline.executeCommand(command));
        }

        @Override
        public void sync() {
            pipeline.sync();
            // Reading every Response after the sync rethrows the stored error of the first failed
            // command, in queue order, so sync fails if any command failed.
            responses.forEach(Response::get);
        }

        @Override
        public List<PipelineError> syncAndCollectErrors() {
            // Unlike sync, this method reads every response and turns each failure into a
            // PipelineError instead of stopping at the first. For example, if only the third
            // queued command failed, the result holds one error with index 2.
            pipeline.sync();
            List<PipelineError> errors = new ArrayList<>();
            for (int i = 0; i < responses.size(); i++) {
                try {
                    // Called only for its side effect of throwing the command's stored error.
                    responses.get(i).get();
                } catch (Exception e) {
                    errors.add(new PipelineError(i, e));
                }
            }
            return errors;
        }

        @Override
        public void close() {
            pipeline.close();
        }

        @Override
        public List<Response<?>> getResponses() {
            // Returns the live list itself, so the caller sees later additions.
            return responses;
        }

        /**
         * Runs the pipeline call immediately rather than deferring it, and appends the Response
         * before returning it. This keeps the responses list in the same order as the commands
         * sent to the pipeline.
         */
        private <T> Response<T> execute(Supplier<Response<T>> operation) {
            Response<T> response = operation.get();
            responses.add(response);
            return response;
        }
    }
}
