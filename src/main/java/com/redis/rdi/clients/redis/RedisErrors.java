/*
 * Classifies Redis error replies by checking whether a message contains known server text:
 * consumer group already exists, XGROUP on a missing key, NOGROUP, out of memory and wrong type.
 * The String overloads return false for a null message. The Throwable overloads also require a
 * JedisDataException, so any other exception type never matches.
 */
package com.redis.rdi.clients.redis;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import redis.clients.jedis.exceptions.JedisDataException;

public class RedisErrors {

    private static final String CONSUMER_GROUP_ALREADY_EXISTS = "BUSYGROUP Consumer Group name already exists";

    private static final String XGROUP_REQUIRES_KEY = "ERR The XGROUP subcommand requires the key to exist";

    /**
     * The group captures the key name between the quotes. For example, "NOGROUP No such key
     * 'orders' or consumer group 'g1'" yields orders.
     */
    private static final Pattern NO_SUCH_KEY = Pattern.compile("NOGROUP No such key '(.*)' or consumer group");

    private static final String OOM_ERROR = "OOM command not allowed";

    private static final String WRONGTYPE_ERROR = "WRONGTYPE Operation against a key holding the wrong kind of value";

    /**
     * A second wording that isWrongTypeError also counts as a wrong-type error.
     */
    private static final String JSON_WRONGTYPE_ERROR = "Existing key has wrong Redis type";

    public static boolean isConsumerGroupAlreadyExists(String message) {
        return message != null && message.contains(CONSUMER_GROUP_ALREADY_EXISTS);
    }

    public static boolean isConsumerGroupAlreadyExists(Throwable t) {
        return t instanceof JedisDataException && isConsumerGroupAlreadyExists(t.getMessage());
    }

    public static boolean isXgroupRequiresKey(String message) {
        return message != null && message.contains(XGROUP_REQUIRES_KEY);
    }

    public static String getNoSuchKeyKey(String message) {
        // Unlike the other checks, this one needs a non-null message, since Pattern.matcher
        // rejects null. find searches anywhere in the text, and the method returns null when
        // nothing matches.
        Matcher matcher = NO_SUCH_KEY.matcher(message);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    public static boolean isOomError(String message) {
        return message != null && message.contains(OOM_ERROR);
    }

    public static boolean isOomError(Throwable t) {
        return t instanceof JedisDataException && isOomError(t.getMessage());
    }

    public static boolean isWrongTypeError(String message) {
        // Either wording is enough to count as a wrong-type error.
        return message != null && (message.contains(WRONGTYPE_ERROR) || message.contains(JSON_WRONGTYPE_ERROR));
    }

    public static boolean isWrongTypeError(Throwable t) {
        return t instanceof JedisDataException && isWrongTypeError(t.getMessage());
    }

}
