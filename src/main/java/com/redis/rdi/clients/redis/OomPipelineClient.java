package com.redis.rdi.clients.redis;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import lombok.RequiredArgsConstructor;
import lombok.experimental.Delegate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.StreamEntryID;

/**
 * A pipeline client wrapper that queues commands for batch execution while handling Redis OOM (Out of Memory)
 * issues by automatically applying appropriate Lua scripting flags.
 * 
 * <p>This client automatically applies OOM handling to Redis operations that could fail during Redis
 * out-of-memory conditions:
 * <ul>
 *   <li>{@link #xadd(String, long, Map)} via Lua script wrapper with OOM flags</li>
 * </ul>
 * 
 * <p>The OOM handling mechanism used depends on the Redis version and is configured when this client is created.
 */
@RequiredArgsConstructor
public class OomPipelineClient implements PipelineClient {

    private static final Logger LOG = LoggerFactory.getLogger(OomPipelineClient.class);

    /**
     * Lua script wrapper for XADD with MAXLEN, prefixed with the OOM flags when
     * executed.
     *
     * <p>The "~" flag enables approximate trimming which is more performant.
     */
    public static final String XADD_MAXLEN_SCRIPT = 
        "return redis.call('XADD', KEYS[1], 'MAXLEN', '~', ARGV[1], ARGV[2], unpack(ARGV, 3))";

    /**
     * Lua script wrapper for XADD without MAXLEN, prefixed with the OOM flags when
     * executed.
     */
    public static final String XADD_SCRIPT = 
        "return redis.call('XADD', KEYS[1], ARGV[1], unpack(ARGV, 2))";

    /**
     * The underlying pipeline client that handles actual Redis operations.
     * All calls are forwarded to this delegate client.
     */
    @Delegate(excludes = Overrides.class)
    private final PipelineClient delegate;

    /**
     * Lua prefix prepended to the scripts for OOM handling.
     */
    private final String oomFlags;

    @Override
    public Supplier<StreamEntryID> xadd(String key, long maxlen, Map<String, String> hash) {
        List<String> args = new ArrayList<>();
        // The key goes first, and eval with numkeys 1 turns it into KEYS[1]; all later entries
        // become ARGV.
        args.add(key);
        
        String scriptBase;
        // A maxlen of zero or below means no trimming. A positive value adds approximate MAXLEN as
        // ARGV[1].
        if (maxlen > 0) {
            scriptBase = XADD_MAXLEN_SCRIPT;
            args.add(String.valueOf(maxlen));
        } else {
            scriptBase = XADD_SCRIPT;
        }

        String script = oomFlags + scriptBase;
        // "*" lets the server generate the ID. It must come right after the count so that it lands
        // in the ID slot each script expects. Example: maxlen 1000 and {a=1} give ARGV
        // ["1000","*","a","1"].
        args.add("*");

        // Pairs are flattened in map iteration order. An empty map leaves XADD with no fields,
        // which the server answers with an error.
        for (Map.Entry<String, String> entry : hash.entrySet()) {
            args.add(entry.getKey());
            args.add(entry.getValue());
        }

        LOG.trace("Executing Lua script for XADD with args {}", args);
        Supplier<Object> evalResult = delegate.eval(script, 1, args.toArray(new String[0]));
        
        // The reply is not read here; EvalResponse converts it only when get() is called.
        return new EvalResponse(evalResult);
    }

    // Methods from PipelineClient that must NOT be automatically delegated
    private interface Overrides {

        Supplier<StreamEntryID> xadd(String key, long maxlen, Map<String, String> hash);
    }

    @RequiredArgsConstructor
    private static class EvalResponse implements Supplier<StreamEntryID> {

        private final Supplier<Object> evalResult;

        @Override
        public StreamEntryID get() {
            Object result = evalResult.get();
            // The script returns the new entry ID as a string, which is parsed into a
            // StreamEntryID. A nil reply stays null instead of being parsed.
            return result != null ? new StreamEntryID(result.toString()) : null;
        }

    }

}
