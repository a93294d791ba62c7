/*
 * Reads YAML job definitions into JobConfig objects and checks them with Bean Validation, either
 * from one stream or from every .yaml/.yml file in a directory. The constructor builds one YAML
 * ObjectMapper that every parse reuses, together with the supplied validator. parseJobsDirectory
 * sorts the matching files by name and passes each through parseJobFile, so configs come back in
 * file-name order. The first file that fails to read, parse or validate stops the scan with an
 * exception, and no partial list is returned.
 */
package com.redis.rdi.config;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.InjectableValues;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.redis.rdi.config.models.DataType;
import com.redis.rdi.config.models.JobConfig;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.Validator;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parser for job configuration files.
 */
public class JobConfigParser {

    private static final Logger LOG = LoggerFactory.getLogger(JobConfigParser.class);

    private final ObjectMapper yamlMapper;
    private final Validator validator;

    public JobConfigParser(Validator validator, DataType defaultDataType) {
        // Unknown keys are ignored rather than rejected, a scalar is accepted where a list is
        // expected, and snake_case keys map to camelCase properties; the given default data type
        // is offered to any model property that asks for the injectable id "defaultDataType".
        this.yamlMapper = new ObjectMapper(new YAMLFactory())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true)
            .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
            .setInjectableValues(new InjectableValues.Std()
                .addValue("defaultDataType", defaultDataType)
            );

        this.validator = validator;
    }

    /**
     * Parse a single job configuration file.
     */
    public JobConfig parseJobFile(InputStream yamlStream) throws JobConfigException {
        LOG.debug("Parsing job config from input stream");

        JobConfig config;
        try {
            config = yamlMapper.readValue(yamlStream, JobConfig.class);
        } catch (IOException e) {
            throw new JobConfigException("Failed to parse job config from input stream: " + e.getMessage(), e);
        }

        // Validation runs only on a successfully parsed object, and all violations are joined into
        // one message such as "a.b: must not be null; c: must not be blank".
        Set<ConstraintViolation<JobConfig>> violations = validator.validate(config);
        if (!violations.isEmpty()) {
            String errors = violations.stream()
                .map(v -> v.getPropertyPath() + ": " + v.getMessage())
                .collect(Collectors.joining("; "));
            throw new JobConfigException("Job configuration validation failed: " + errors);
        }

        LOG.info("Parsed job config {}", config);
        return config;
    }

    /**
     * Parses all YAML job files in a directory and returns their configurations.
     */
    public List<JobConfig> parseJobsDirectory(Path jobsDirectory) throws JobConfigException {
        LOG.info("Parsing jobs directory {}", jobsDirectory);
        List<JobConfig> configs = new ArrayList<>();

        // The glob matches only names ending in .yaml or .yml; other files and the directory's own
        // listing order are ignored, because the order is fixed by the sort below.
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(jobsDirectory, "*.{yaml,yml}")) {
            List<Path> files = new ArrayList<>();
            stream.forEach(files::add);
            // Sorting by the plain file-name string makes the result order deterministic, e.g.
            // "10-x.yml" comes before "2-y.yaml".
            files.sort(Comparator.comparing(file -> file.getFileName().toString()));

            for (Path file : files) {
                LOG.info("Parsing job file {}", file.getFileName());
                // Each file's stream is closed as soon as that file is parsed, before the next one
                // is opened.
                try (InputStream inputStream = Files.newInputStream(file)) {
                    JobConfig config = parseJobFile(inputStream);
                    configs.add(config);
                }
            }
        } catch (IOException e) {
            throw new JobConfigException("Failed to parse jobs directory: " + e.getMessage(), e);
        }

        return configs;
    }

}
