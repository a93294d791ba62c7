/*
 * Builds a one-output JSON merge job through JobConfigParser and JobBuilder with native merge
 * turned off. It feeds that job a create and then an update for the same row and writes the result
 * through a RedisApplierSink to the local server. The assertions check the final document and,
 * through the server's command statistics, that JSON.SET ran and JSON.MERGE did not. The key is
 * deleted and the statistics are reset before the run, so only this job's writes count.
 */
package com.redis.rdi.builders;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.redis.rdi.RdiProcessorJob;
import com.redis.rdi.TestRedis;
import com.redis.rdi.appliers.RedisCommandApplierFactory;
import com.redis.rdi.commands.RedisCommand;
import com.redis.rdi.config.JobConfigParser;
import com.redis.rdi.config.models.DataType;
import com.redis.rdi.config.models.JobConfig;
import com.redis.rdi.models.ChangeEvent;
import com.redis.rdi.models.OpCode;
import com.redis.rdi.sinks.redisapplier.RedisApplierSink;
import com.redis.rdi.sinks.redisapplier.RedisApplierSinkConfig;

import jakarta.validation.Validation;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.hibernate.validator.messageinterpolation.ParameterMessageInterpolator;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

/**
 * A JSON merge output on a connection without native JSON.MERGE: JobBuilder's job writes the
 * merge path by path.
 */
class JsonFallbackMergeTest {

    /**
     * The job writes rows of table docs as JSON, and merges updates into the stored document
     * instead of replacing it.
     */
    private static final String JOB = """
            name: fallback
            source: {table: docs}
            output:
              - uses: redis.write
                with: {data_type: json, on_update: merge}
            """;

    /**
     * Every event shares the table, the key id=1 and the stream name, so both events land on the
     * same document; removedFields names the top-level fields that the update drops.
     */
    private static ChangeEvent event(OpCode op, Map<String, Object> after, List<String> removedFields) {
        return ChangeEvent.builder().opCode(op).table("docs").key(Map.of("id", 1)).after(after)
                .before(Map.of("id", 1)).removedFields(removedFields).streamName("data:docs").build();
    }

    @Test
    void mergesPathByPath() throws Exception {
        try (Jedis redis = TestRedis.connect()) {
            // Clearing the document and the command counters makes both of them reflect only this
            // run.
            redis.del("docs:id:1");
            redis.configResetStat();
            // The parameter interpolator formats validation messages without an expression
            // language implementation; HASH is the parser's default data type, and the job
            // overrides it with data_type json.
            JobConfig config = new JobConfigParser(Validation.byDefaultProvider().configure()
                    .messageInterpolator(new ParameterMessageInterpolator()).buildValidatorFactory().getValidator(),
                    DataType.HASH).parseJobFile(new ByteArrayInputStream(JOB.getBytes(StandardCharsets.UTF_8)));
            // Turning native merge off selects the path-by-path fallback whatever the server
            // supports.
            JobBuilder builder = JobBuilder.builder()
                    .jedisClientSuppliers(Map.of("target", TestRedis.supplier(), "metrics", TestRedis.supplier()))
                    .useNativeJsonMerge(false).dlqOutputTag(RdiProcessorJob.DLQ_OUTPUT_TAG)
                    .countersKey("fallback:counters").build();

            StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
            // A parallelism of 1 keeps the create ahead of the update on one path, so the update
            // merges into the created document.
            env.setParallelism(1);
            DataStream<ChangeEvent> events = env.fromData(List.of(
                    event(OpCode.CREATE, Map.of("id", 1, "a", Map.of("b", 1, "c", 2), "d", 3), null),
                    event(OpCode.UPDATE, Map.of("id", 1, "a", Map.of("b", 5)), List.of("d"))),
                    TypeInformation.of(ChangeEvent.class));
            RedisApplierSink<RedisCommand<?>, Void> sink = RedisApplierSink.<RedisCommand<?>, Void>builder()
                    .name("target").config(RedisApplierSinkConfig.builder().build())
                    .applierFactory(new RedisCommandApplierFactory()).jedisClientSupplier(TestRedis.supplier())
                    .metricsJedisClientSupplier(TestRedis.supplier()).countersKey("fallback:counters").build();
            // The transformer reads the stream registered under "source" and returns output
            // streams keyed by "target"; each of them is sunk into the same sink.
            builder.buildFromConfig(config, "source", "target").getTransformer()
                    .transform(Map.of("source", events)).getOutputStreams().get("target")
                    .forEach(stream -> stream.sinkTo(sink));
            // execute blocks until the bounded input is fully processed, so the assertions below
            // see the final state.
            env.execute();

            ObjectMapper mapper = new ObjectMapper();
            // Worked result: the create stores {id:1,a:{b:1,c:2},d:3}. The update sets a.b to 5,
            // keeps a.c=2 because it merges rather than replaces, and drops d because d is listed
            // in removedFields.
            assertEquals(mapper.readTree("{\"id\":1,\"a\":{\"b\":5,\"c\":2}}"), mapper.readTree(redis.get("docs:id:1")));
            String commands = redis.info("commandstats");
            // Module commands appear in commandstats as cmdstat_json.set and so on; the absence of
            // json.merge shows that no native merge was sent.
            assertTrue(commands.contains("cmdstat_json.set:"), commands);
            assertFalse(commands.contains("cmdstat_json.merge:"), commands);
        }
    }
}
