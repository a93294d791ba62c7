/*
 * Exercises JedisClient and PipelineClient as built by JedisClientSupplier against the shared
 * server. It covers per-command error reporting in pipelines, sync boundaries with and without
 * WAIT, raw generic commands, login as an ACL user together with the JSON module check, and WAIT
 * after writes. One static connection sets up and inspects keys, and the rdi-test user that one
 * test creates is removed after all the tests.
 */
package com.redis.rdi.clients.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.redis.rdi.TestRedis;
import com.redis.rdi.commands.GenericCommand;
import com.redis.rdi.predicates.TargetRetryableExceptionPredicate;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * The client chain that RedisClientFactory and JedisClientSupplier build, against the local
 * redis-server.
 */
class JedisClientTest {

    private static Jedis redis;

    @BeforeAll
    static void connect() {
        redis = TestRedis.connect();
        // Clears keys left by earlier runs, so that counts and key types start fresh.
        redis.del("jc:string", "jc:hash", "jc:set", "jc:counts");
    }

    @AfterAll
    static void close() {
        redis.aclDelUser("rdi-test");
        redis.close();
    }

    @Test
    void pipelineWritesAndReportsFailedCommandsByIndex() throws Exception {
        // Making jc:string a string sets up a WRONGTYPE error for the second queued command.
        redis.set("jc:string", "x");
        // The target's supplier, as RdiProcessorJob builds it.
        JedisClientSupplier supplier = JedisClientSupplier.builder().config(TestRedis.config().build())
                .retryableExceptionPredicate(new TargetRetryableExceptionPredicate()).build();
        try (JedisClient client = supplier.get(); PipelineClient pipeline = client.pipelined()) {
            Supplier<Long> added = pipeline.hset("jc:hash", Map.of("a", "1"));
            pipeline.sadd("jc:string", "m");
            pipeline.sadd("jc:set", "m");
            // Worked case: commands 0 and 2 succeed and command 1 (SADD on a string) fails, so one
            // error with index 1 comes back while the other two writes still apply.
            List<PipelineError> errors = pipeline.syncAndCollectErrors();

            // The Supplier returned by hset gives its reply only after sync; the value 1 means one
            // new field was added.
            assertEquals(1L, added.get());
            assertEquals(1, errors.size());
            assertEquals(1, errors.get(0).getIndex());
            assertTrue(errors.get(0).getException().getMessage().startsWith("WRONGTYPE"));
            assertEquals(Map.of("a", "1"), client.hgetAll("jc:hash"));
            assertEquals(java.util.Set.of("m"), client.smembers("jc:set"));
        }
    }

    @Test
    void eachSyncSendsOnlyTheCommandsQueuedSinceTheLastOne() {
        // A plain supplier and one with WAIT enabled run the same sequence, so the WAIT wrapping
        // is also held to sending each command once.
        JedisClientSupplier retrying = JedisClientSupplier.builder().config(TestRedis.config().build()).build();
        JedisClientSupplier waiting = JedisClientSupplier.builder()
                .config(TestRedis.config().waitEnabled(true).waitNumberOfReplicas(1).waitWriteTimeoutMs(10).build())
                .build();
        for (JedisClientSupplier supplier : List.of(retrying, waiting)) {
            try (JedisClient client = supplier.get(); PipelineClient pipeline = client.pipelined()) {
                pipeline.hset("jc:counts", Map.of("first", "1"));
                pipeline.hincrBy("jc:counts", "a", 1);
                pipeline.sync();
                Supplier<Long> second = pipeline.hincrBy("jc:counts", "b", 1);
                // If this sync resent the first batch, field a would end at 2 rather than 1; the
                // final hash and the reply of 1 for b show that each command ran once.
                pipeline.sync();
                assertEquals(1L, second.get());
            }
            assertEquals(Map.of("first", "1", "a", "1", "b", "1"), redis.hgetAll("jc:counts"));
            // Deleting the hash between suppliers gives each run an empty hash to start from.
            redis.del("jc:counts");
        }
    }

    @Test
    void genericCommandReturnsAStatusReply() {
        JedisClientSupplier supplier = JedisClientSupplier.builder().config(TestRedis.config().build()).build();
        try (JedisClient client = supplier.get(); PipelineClient pipeline = client.pipelined()) {
            // config set returns the status reply OK, and config get returns a map from name to
            // value, here hz=10.
            Supplier<Object> set = new GenericCommand("config", List.of("set", "hz", "10")).execute(pipeline);
            Supplier<Object> get = new GenericCommand("config", List.of("get", "hz")).execute(pipeline);
            pipeline.sync();
            assertEquals("OK", set.get());
            assertEquals(Map.of("hz", "10"), get.get());
        }
    }

    @Test
    void connectsAsAUserAndChecksTheJsonModule() {
        // The user may use every key, every channel and every command, so only the password
        // decides whether login succeeds.
        redis.aclSetUser("rdi-test", "on", ">secret", "~*", "&*", "+@all");
        JedisClientSupplier user = JedisClientSupplier.builder()
                .config(TestRedis.config().user("rdi-test").password("secret").build()).build();
        try (JedisClient client = user.get()) {
            assertEquals("PONG", client.dping());
            // The JSON module check also runs under this user's login.
            assertTrue(client.supportsJsonMerge());
        }
        JedisClientSupplier wrongPassword = JedisClientSupplier.builder()
                .config(TestRedis.config().user("rdi-test").password("wrong").build()).build();
        // With the wrong password, either getting the client or its first ping throws, and the
        // test accepts either.
        assertThrows(RuntimeException.class, () -> {
            try (JedisClient client = wrongPassword.get()) {
                client.dping();
            }
        });
    }

    @Test
    void waitsForReplicasAfterWrites() {
        // The WAIT call count is taken before the write, so the difference afterwards counts only
        // this pipeline's WAIT.
        long waitsBefore = waitCalls();
        // One replica with a 10 ms timeout; the test expects the pipeline to report no error
        // whether or not a replica acknowledges.
        JedisClientSupplier waiting = JedisClientSupplier.builder()
                .config(TestRedis.config().waitEnabled(true).waitNumberOfReplicas(1).waitWriteTimeoutMs(10).build())
                .build();
        try (JedisClient client = waiting.get(); PipelineClient pipeline = client.pipelined()) {
            pipeline.set("jc:waited", "1");
            assertEquals(List.of(), pipeline.syncAndCollectErrors());
        }
        assertEquals("1", redis.get("jc:waited"));
        // Exactly one WAIT follows the single sync.
        assertEquals(waitsBefore + 1, waitCalls());
    }

    private static long waitCalls() {
        String stats = redis.info("commandstats");
        int start = stats.indexOf("cmdstat_wait:calls=");
        // 19 is the length of "cmdstat_wait:calls=", and the number runs up to the next comma; a
        // missing line means WAIT has not run yet and counts as 0.
        return start < 0 ? 0 : Long.parseLong(stats.substring(start + 19, stats.indexOf(',', start)));
    }
}
