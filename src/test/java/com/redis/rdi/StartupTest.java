/*
 * Runs the job's main entry point with a generated properties file and checks that the start fails
 * with an exact message for each cause: an invalid setting, an unresolved environment variable, an
 * unreachable target, and an invalid job file. Every case goes through start, which writes the
 * file into a per-test temporary directory and captures whatever exception main throws.
 */
package com.redis.rdi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts that must fail before the job runs, with a message naming the cause.
 */
class StartupTest {

    @TempDir
    Path dir;

    private Exception start(String properties, String... moreArgs) throws Exception {
        // Both ports point at the shared test server first, and the test's own properties are
        // appended after them.
        Path config = Files.writeString(dir.resolve("processor.properties"),
                "redis.port=" + TestRedis.PORT + "\ntarget.port=" + TestRedis.PORT + "\n" + properties);
        // The arguments are --config and the file path, followed by any extra arguments as given;
        // for example, start("", "--jobs", p) passes four arguments.
        String[] args = new String[2 + moreArgs.length];
        args[0] = "--config";
        args[1] = config.toString();
        System.arraycopy(moreArgs, 0, args, 2, moreArgs.length);
        return assertThrows(Exception.class, () -> RdiProcessorJob.main(args));
    }

    @Test
    void badSettingStopsTheStartWithItsName() throws Exception {
        Exception e = start("redis.source.batch.size=0");
        assertEquals("Configuration validation failed: batchSize: Batch size must be positive", e.getMessage());
    }

    @Test
    void unsetVariableStopsTheStart() throws Exception {
        Exception e = start("processor.counters.key=${RDI_TEST_UNSET_VARIABLE}");
        assertEquals("Environment variable 'RDI_TEST_UNSET_VARIABLE' not found in property value: ${RDI_TEST_UNSET_VARIABLE}",
                e.getMessage());
    }

    @Test
    void unreachableRedisStopsTheStart() throws Exception {
        // Port 1 is not the test server, and allowing a single attempt makes the start give up
        // after that first failed connect.
        Exception e = start("target.port=1\ntarget.retry.max.attempts=1");
        assertEquals("Failed to connect to target", e.getMessage());
    }

    @Test
    void badJobFileStopsTheStartWithItsViolations() throws Exception {
        Path jobs = Files.createDirectory(dir.resolve("jobs"));
        // The job file names a db but no table, so source.table is the only violation in the
        // message.
        Files.writeString(jobs.resolve("orders.yaml"), "name: orders\nsource:\n  db: shop\n");
        Exception e = start("", "--jobs", jobs.toString());
        assertEquals("Job configuration validation failed: source.table: Source 'table' is required", e.getMessage());
    }
}
