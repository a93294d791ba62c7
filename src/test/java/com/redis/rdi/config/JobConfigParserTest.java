package com.redis.rdi.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.redis.rdi.config.models.DataType;
import com.redis.rdi.config.models.JobConfig;
import com.redis.rdi.config.models.MapExpressionConfig;
import com.redis.rdi.config.models.MapConfig;
import com.redis.rdi.config.models.OutputType;
import com.redis.rdi.config.models.RedisWriteConfig;
import com.redis.rdi.config.models.StaticExpireConfig;
import com.redis.rdi.config.models.TransformConfig;
import com.redis.rdi.config.models.TransformType;

import jakarta.validation.Validation;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.hibernate.validator.messageinterpolation.ParameterMessageInterpolator;
import org.junit.jupiter.api.Test;

class JobConfigParserTest {

    private final JobConfigParser parser = new JobConfigParser(Validation.byDefaultProvider().configure()
            .messageInterpolator(new ParameterMessageInterpolator()).buildValidatorFactory().getValidator(),
            DataType.HASH);

    @Test
    void parsesEveryTransformAndOutputTypeOfADirectory() throws Exception {
        Map<String, JobConfig> jobs = parser.parseJobsDirectory(Path.of("src/test/resources/e2e/jobs")).stream()
                .collect(Collectors.toMap(JobConfig::getName, Function.identity()));

        assertEquals(List.of("accounts", "books", "invoices", "items", "lines", "lookups", "parts", "people",
                "products", "skus", "users"), jobs.keySet().stream().sorted().toList());
        assertEquals(List.of(TransformType.ADD_FIELD, TransformType.REMOVE_FIELD, TransformType.RENAME_FIELD),
                jobs.get("people").getTransforms().stream().map(TransformConfig::getType).toList());
        assertEquals(TransformType.FILTER, jobs.get("accounts").getTransforms().get(0).getType());
        assertTrue(((MapConfig) jobs.get("items").getTransforms().get(0)).getParams().getExpression()
                instanceof MapExpressionConfig);
        assertEquals(TransformType.REDIS_LOOKUP, jobs.get("lookups").getTransforms().get(0).getType());
        assertEquals(TransformType.SQL, jobs.get("products").getTransforms().get(0).getType());
        assertEquals(List.of(DataType.STRING, DataType.SET, DataType.SORTED_SET, DataType.STREAM),
                jobs.get("skus").getOutputs().stream()
                        .map(output -> ((RedisWriteConfig) output).getParams().getDataType()).toList());
        assertEquals(3600, ((StaticExpireConfig) params(jobs.get("people")).getExpire()).getValue());
        assertEquals("invoices", params(jobs.get("lines")).getNest().getParent().getTable());

        // A job without outputs writes its events with one redis.write.
        assertEquals(OutputType.REDIS_WRITE, jobs.get("accounts").getOutputs().get(0).getType());
    }

    private static RedisWriteConfig.RedisWriteParams params(JobConfig job) {
        return ((RedisWriteConfig) job.getOutputs().get(0)).getParams();
    }

    @Test
    void reportsEveryViolationOfAFile() {
        String yaml = """
                name: tags
                source: {table: tags}
                output:
                  - uses: redis.write
                    with: {data_type: set, mapping: [id]}
                """;
        JobConfigException e = assertThrows(JobConfigException.class,
                () -> parser.parseJobFile(new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8))));
        assertTrue(e.getMessage().contains("redis.write output 'mapping' is not supported for data_type"), e.getMessage());
        assertTrue(e.getMessage().contains("data_type 'set' requires non-blank 'args.member'"), e.getMessage());
    }

    @Test
    void rejectsAnUnknownTransform() {
        String yaml = "name: x\nsource: {table: x}\ntransform: [{uses: explode, with: {}}]\n";
        assertThrows(JobConfigException.class,
                () -> parser.parseJobFile(new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8))));
    }
}
