/*
 * Starts a separate redis-server for each test and checks two client options against it: TLS with
 * a truststore, and out-of-memory handling. With a one-byte memory limit the server refuses
 * ordinary writes. Forced writes must still get a DLQ entry through, and retries must hold a write
 * until the test lifts the limit. Each started process is recorded so that stopServers can destroy
 * it and wait for it.
 */
package com.redis.rdi.clients.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.redis.rdi.TestRedis;

import java.io.IOException;
import java.net.Socket;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.StreamEntryID;
import redis.clients.jedis.exceptions.JedisDataException;

/**
 * TLS and out-of-memory handling, each against a redis-server of its own.
 */
class ConnectionOptionsTest {

    /**
     * One above the shared port, so these servers do not take the port that the other tests use.
     */
    private static final int PORT = TestRedis.PORT + 1;

    @TempDir
    Path dir;

    private final List<Process> processes = new ArrayList<>();

    @AfterEach
    void stopServers() throws InterruptedException {
        for (Process process : processes) {
            // waitFor after destroy lets the process exit before the next test starts a server on
            // the same port.
            process.destroy();
            process.waitFor();
        }
    }

    private void run(String... command) throws Exception {
        // Runs a tool in the temporary directory with its combined output written to commands.log,
        // and fails the test on a nonzero exit code, using the command line as the message.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("commands.log").toFile()).start();
        assertEquals(0, process.waitFor(), String.join(" ", command));
    }

    private void startServer(String... options) throws Exception {
        // An empty --save turns off snapshots and appendonly no turns off the append log; the
        // test's options are added after these.
        List<String> command = new ArrayList<>(List.of("redis-server", "--save", "", "--appendonly", "no"));
        command.addAll(List.of(options));
        processes.add(new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("redis.log").toFile()).start());
        // Polls the port every 100 ms for up to 10 seconds; a successful connect means the server
        // is accepting, and once time runs out the last IOException is rethrown.
        long deadline = System.currentTimeMillis() + 10_000;
        while (true) {
            try (Socket socket = new Socket("localhost", PORT)) {
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > deadline) {
                    throw e;
                }
                TimeUnit.MILLISECONDS.sleep(100);
            }
        }
    }

    @Test
    void connectsOverTls() throws Exception {
        // Creates a one-day self-signed certificate for localhost, with a matching subject
        // alternative name so the host name check against localhost passes.
        run("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-keyout", "key.pem", "-out", "cert.pem",
                "-days", "1", "-subj", "/CN=localhost", "-addext", "subjectAltName=DNS:localhost");
        // The running JDK's keytool imports that certificate into the JKS truststore, which the
        // client config below loads.
        run(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-importcert", "-noprompt",
                "-alias", "redis", "-file", "cert.pem", "-keystore", "trust.jks", "-storepass", "changeit",
                "-storetype", "JKS");
        // --port 0 turns off the plain port, so only TLS connections reach the server, and clients
        // are not asked for certificates.
        startServer("--port", "0", "--tls-port", String.valueOf(PORT), "--tls-cert-file", "cert.pem",
                "--tls-key-file", "key.pem", "--tls-ca-cert-file", "cert.pem", "--tls-auth-clients", "no");

        RedisConnectionConfig config = RedisConnectionConfig.builder().port(PORT).useTls(true)
                .trustStoreFile(dir.resolve("trust.jks").toFile()).trustStorePassword("changeit").build();
        try (JedisClient client = JedisClientSupplier.builder().config(config).build().get()) {
            assertEquals("PONG", client.dping());
        }
    }

    @Test
    void forcedWritesAndRetriesGetPastOutOfMemory() throws Exception {
        // With maxmemory 1 and noeviction, a write that needs memory is refused with an OOM error,
        // as the plain xadd below shows.
        startServer("--port", String.valueOf(PORT), "--maxmemory", "1", "--maxmemory-policy", "noeviction");
        try (Jedis plain = new Jedis("localhost", PORT)) {
            assertThrows(JedisDataException.class, () -> plain.xadd("dlq:stream", StreamEntryID.NEW_ENTRY, Map.of("a", "b")));
        }
        // With forced writes enabled, the pipelined xadd gets past the limit, and the group is
        // then created on the stream that this xadd made.
        RedisConnectionConfig forced = RedisConnectionConfig.builder().port(PORT).oomForcedWritesEnabled(true).build();
        try (JedisClient client = JedisClientSupplier.builder().config(forced).build().get();
                PipelineClient pipeline = client.pipelined()) {
            pipeline.xadd("dlq:stream", 0, Map.of("reason_rejected", "test"));
            assertEquals(List.of(), pipeline.syncAndCollectErrors());
            client.xgroupCreate("dlq:stream", "group", new StreamEntryID());
        }

        RedisConnectionConfig retried = RedisConnectionConfig.builder().port(PORT).oomRetryEnabled(true)
                .oomRetryInitialDelayMs(50).oomRetryMaxDelayMs(100).build();
        try (Jedis admin = new Jedis("localhost", PORT);
                JedisClient client = JedisClientSupplier.builder().config(retried).build().get();
                PipelineClient pipeline = client.pipelined()) {
            // The OOM error count before the write, so the wait below can tell when this write has
            // been refused.
            long refused = outOfMemoryErrors(admin);
            // Runs on another thread because, with retries on, sync does not return until the
            // write succeeds.
            CompletableFuture<List<PipelineError>> written = CompletableFuture.supplyAsync(() -> {
                pipeline.set("written", "1");
                return pipeline.syncAndCollectErrors();
            });
            // The limit is lifted only after a refusal has been counted, which shows that the
            // write succeeded on a retry rather than on its first try.
            TestRedis.await("the write to be refused", () -> outOfMemoryErrors(admin) > refused);
            admin.configSet("maxmemory", "0");
            assertEquals(List.of(), written.get(30, TimeUnit.SECONDS));
            assertEquals("1", admin.get("written"));
            // The forced DLQ entry from the first block is still there, as a single entry.
            assertEquals(1, admin.xlen("dlq:stream"));
        }
    }

    private static long outOfMemoryErrors(Jedis admin) {
        // Reads the count from the errorstat_OOM line of INFO errorstats; when that line is
        // missing, as before any OOM error, the count is 0.
        Matcher count = Pattern.compile("errorstat_OOM:count=(\\d+)").matcher(admin.info("errorstats"));
        return count.find() ? Long.parseLong(count.group(1)) : 0;
    }
}
