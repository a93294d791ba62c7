package com.redis.rdi.clients.redis;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.experimental.Delegate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.StreamEntryID;

/**
 * A Jedis client wrapper that handles Redis OOM (Out of Memory) issues by
 * automatically applying appropriate Lua scripting flags based on Redis server
 * version detection.
 *
 * <p>
 * This client detects the Redis server version at construction and applies
 * the matching OOM handling prefix: - Redis 7+: Uses #!lua flags=allow-oom -
 * Redis 6 and below: Uses a DEL of a fake key
 *
 * <p>
 * This client automatically applies OOM handling to Redis operations that could
 * fail during Redis out-of-memory conditions: - {@link #xgroupCreate(String, String, StreamEntryID)}
 * via Lua script wrapper - {@link OomPipelineClient#xadd(String, long, Map)} via Lua script wrapper with OOM
 * flags
 */
public class OomJedisClient implements JedisClient {

    private static final Logger LOG = LoggerFactory.getLogger(OomJedisClient.class);

    /**
     * Pattern to match Redis version in INFO output. Handles formats like:
     * "redis_version:6.2.7", "redis_version:7.0.0", "redis_version:7.2.1"
     */
    private static final Pattern REDIS_VERSION_PATTERN = Pattern.compile("redis_version:([0-9.]+)");

    /**
     * Lua script wrapper for XGROUP CREATE, prefixed with the OOM flags when
     * executed.
     */
    public static final String XGROUP_CREATE_SCRIPT = "return redis.call('XGROUP', 'CREATE', KEYS[1], ARGV[1], ARGV[2])";

    /**
     * The underlying Jedis client that handles actual Redis operations. All calls
     * are forwarded to this delegate client.
     */
    @Delegate(excludes = Overrides.class)
    private final JedisClient delegate;

    /**
     * Fixed once at construction from a single INFO call, so a later server upgrade is not seen by
     * this instance.
     */
    @Getter(AccessLevel.PACKAGE)
    private final String oomFlags;

    /**
     * Constructs a new OOM Jedis client with automatic Redis version detection.
     *
     * @param delegate The underlying Jedis client to wrap with OOM handling
     * @throws IllegalArgumentException if delegate is null
     */
    public OomJedisClient(JedisClient delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException("Jedis instance cannot be null");
        }

        this.delegate = delegate;
        // Construction issues one INFO call on the delegate. If it fails, the 6.0.0 fallback
        // applies, so an unreachable server does not make the constructor throw.
        this.oomFlags = getOomFlags(getRedisServerVersion());
    }

    /**
     * Creates a Redis consumer group for a stream with OOM handling.
     * 
     * <p>This method runs the XGROUP CREATE command inside a Lua script prefixed with
     * version-appropriate OOM flags.
     * 
     * <p><strong>Redis Version Compatibility:</strong>
     * <ul>
     *   <li><strong>Redis 6.x and below:</strong> Prefixes the script with a DEL of a fake key</li>
     *   <li><strong>Redis 7.0+:</strong> Uses the 'allow-oom' flag</li>
     * </ul>
     * 
     * @param streamKey the Redis stream key to create the consumer group on
     * @param groupName the consumer group name
     * @param id the starting message ID (e.g., "$" for new messages only, "0" for all messages)
     * @return the script result, or "OK" if the script returned nothing
     * @throws redis.clients.jedis.exceptions.JedisException if the command fails, e.g. when the group already exists
     */
    @Override
    public String xgroupCreate(String streamKey, String groupName, StreamEntryID id) {
        LOG.trace("Executing Lua script for XGROUP CREATE with args {}, {}, {}", streamKey, groupName, id);

        // The prefix ends in a newline, so a Redis 7 shebang stays alone on the first script line,
        // where the flags must be.
        String script = oomFlags + XGROUP_CREATE_SCRIPT;
        // There is one key, the stream, as KEYS[1]. The group becomes ARGV[1] and the ID ARGV[2],
        // matching XGROUP_CREATE_SCRIPT. A null id throws here.
        Object result = delegate.eval(script, 1, streamKey, groupName, id.toString());

        // A nil script reply is reported as "OK", the usual status reply of XGROUP CREATE.
        return result != null ? result.toString() : "OK";
    }

    @Override
    public PipelineClient pipelined() {
        // Pipelines receive the same prefix, so pipelined XADD is wrapped the same way as
        // xgroupCreate.
        return new OomPipelineClient(delegate.pipelined(), oomFlags);
    }

    /**
     * Generates OOM handling flags based on Redis version.
     * 
     * <p>This method uses the Redis major version to determine the OOM handling prefix:
     * <ul>
     *   <li><strong>Redis 7.0+:</strong> Uses "#!lua flags=allow-oom" syntax</li>
     *   <li><strong>Redis 6.x and below:</strong> Uses a DEL of a fake key</li>
     * </ul>
     * 
     * @param version the Redis version string (e.g., "6.2.7", "7.0.0")
     * @return the appropriate Lua script flags for OOM handling
     * @throws NumberFormatException if version string is malformed
     */
    static String getOomFlags(String version) {
        // Only the part before the first dot counts: "7.2.1" gives 7 and "6.2.7" gives 6. A
        // non-numeric major part throws NumberFormatException.
        int majorVersion = Integer.parseInt(version.split("\\.")[0]);

        // Anything below 7, including the fallback, gets the DEL prefix.
        if (majorVersion >= 7) {
            // Redis 7+: Use allow-oom flag
            return "#!lua flags=allow-oom\n";
        } else {
            // Redis 6 and below: Use a DEL of a fake key
            return "redis.call('DEL', '__fake_key_oom_workaround__')\n";
        }
    }

    /**
     * Detects the Redis server version from the INFO command output.
     * 
     * <p>This method performs the following steps:
     * <ol>
     *   <li>Executes Redis INFO server to get server information</li>
     *   <li>Parses the redis_version field using regex pattern matching</li>
     *   <li>Extracts the version string (e.g., "6.2.7", "7.0.0")</li>
     * </ol>
     * 
     * <p>The detected version determines which OOM handling method to use
     * for Lua script-based operations.
     * 
     * <p>If version detection fails, this method defaults to version 6.0.0, which selects
     * the fake DEL approach.
     * 
     * @return the detected Redis server version string (defaults to "6.0.0" if detection fails)
     */
    private String getRedisServerVersion() {
        // This default is kept when INFO throws or has no redis_version field. It selects the DEL
        // prefix.
        String serverVersion = "6.0.0";
        try {
            String info = delegate.info("server");
            Matcher matcher = REDIS_VERSION_PATTERN.matcher(info);
            // find() scans the whole INFO text, so the field may be on any line; the first match
            // wins.
            if (matcher.find()) {
                serverVersion = matcher.group(1);
            }
            LOG.debug("Detected Redis server version {}", serverVersion);
        } catch (Exception e) {
            // The exception is logged and swallowed, and the fallback is returned.
            LOG.warn("Failed to detect Redis server version, using fallback {}", serverVersion, e);
        }

        return serverVersion;
    }

    // Methods from JedisClient that must NOT be automatically delegated
    private interface Overrides {

        String xgroupCreate(String streamKey, String groupName, StreamEntryID id);

        PipelineClient pipelined();

    }

}
