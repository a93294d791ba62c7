/*
 * Checks that JobConfigParser rejects invalid job YAML with a JobConfigException, and that a file
 * with several problems reports every one of them in a single message. The parser is built with a
 * Bean Validation validator that uses parameter-only message interpolation, and with HASH as its
 * default data type.
 */
package com.redis.rdi.config;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.redis.rdi.config.models.DataType;

import jakarta.validation.Validation;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.hibernate.validator.messageinterpolation.ParameterMessageInterpolator;
import org.junit.jupiter.api.Test;

class JobConfigParserTest {

    private final JobConfigParser parser = new JobConfigParser(Validation.byDefaultProvider().configure()
            .messageInterpolator(new ParameterMessageInterpolator()).buildValidatorFactory().getValidator(),
            DataType.HASH);

    @Test
    void reportsEveryViolationOfAFile() {
        // A set output that gives a mapping but no args.member breaks two rules at once, and the
        // message must contain both of them.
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
        // explode is not a known transform, so parsing the file fails.
        String yaml = "name: x\nsource: {table: x}\ntransform: [{uses: explode, with: {}}]\n";
        assertThrows(JobConfigException.class,
                () -> parser.parseJobFile(new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8))));
    }
}
