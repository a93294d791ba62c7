package com.redis.rdi;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.json.JsonMapper;
import com.redis.rdi.appliers.RedisCommandApplierFactory;
import com.redis.rdi.builders.JobBuilder;
import com.redis.rdi.clients.redis.JedisClient;
import com.redis.rdi.clients.redis.JedisClientSupplier;
import com.redis.rdi.clients.redis.RedisConnectionConfig;
import com.redis.rdi.commands.RedisCommand;
import com.redis.rdi.config.JobConfigParser;
import com.redis.rdi.config.models.DataType;
import com.redis.rdi.config.models.JobConfig;
import com.redis.rdi.config.models.SourceConfig;
import com.redis.rdi.deserializers.ChangeEventDeserializer;
import com.redis.rdi.dlq.DlqKeyGenerator;
import com.redis.rdi.dlq.DlqRedisApplierErrorFactory;
import com.redis.rdi.dlq.DlqRedisStreamsErrorFactory;
import com.redis.rdi.functions.SourceErrorHandlerFunction;
import com.redis.rdi.metrics.CounterMetricsOperatorFactory;
import com.redis.rdi.models.AbstractRecord;
import com.redis.rdi.models.ChangeEvent;
import com.redis.rdi.models.DlqMessage;
import com.redis.rdi.predicates.ChangeEventShareableSplitPredicate;
import com.redis.rdi.predicates.SourceRetryableExceptionPredicate;
import com.redis.rdi.predicates.TargetReportableErrorPredicate;
import com.redis.rdi.predicates.TargetRetryableExceptionPredicate;
import com.redis.rdi.serializers.DlqMessageSerializer;
import com.redis.rdi.sinks.redisapplier.RedisApplierSink;
import com.redis.rdi.sinks.redisapplier.RedisApplierSinkConfig;
import com.redis.rdi.sinks.redisstreams.RedisStreamsSink;
import com.redis.rdi.sinks.redisstreams.RedisStreamsSinkConfig;
import com.redis.rdi.sources.redisstreams.RedisStreamsSource;
import com.redis.rdi.sources.redisstreams.RedisStreamsSourceConfig;
import com.redis.rdi.transformers.ExclusivePredicateSplitter;
import com.redis.rdi.transformers.Splitter;
import com.redis.rdi.transformers.Transformer;
import com.redis.rdi.utils.EnhancedParameterTool;
import com.redis.rdi.utils.config.ConfigMapper;

import jakarta.validation.Validation;
import jakarta.validation.Validator;
import jakarta.validation.ValidatorFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.flink.api.common.eventtime.WatermarkStrategy;
import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.streaming.api.datastream.SingleOutputStreamOperator;
import org.apache.flink.streaming.api.environment.StreamExecutionEnvironment;
import org.apache.flink.streaming.api.functions.sink.v2.DiscardingSink;
import org.apache.flink.table.api.bridge.java.StreamTableEnvironment;
import org.apache.flink.util.OutputTag;
import org.apache.flink.util.ParameterTool;
import org.hibernate.validator.messageinterpolation.ParameterMessageInterpolator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main entry point for the Redis Data Integration (RDI) processor Flink job.
 *
 * <p>This class wires together the complete streaming pipeline: reading change events from a
 * Redis source stream, routing and transforming them through configured jobs, and writing
 * resulting Redis commands to a target Redis instance. Errors encountered during processing
 * are optionally captured to a dead-letter queue (DLQ) Redis stream.
 *
 * <h2>Pipeline design</h2>
 *
 * <p>The graph is built by chaining Flink {@link DataStream} operations in a fixed, linear
 * sequence:
 *
 * <ol>
 *   <li>Source &rarr; counter-metrics operator &rarr; error-handler function
 *   <li>Error-handler output &rarr; {@linkplain Splitter splitter} (one branch per job)
 *   <li>One branch per job &rarr; {@linkplain Transformer#transform job transformer}
 *   <li>Transformer output streams &rarr; target Redis sink
 *   <li>All side-output streams &rarr; DLQ Redis stream (or discarded when DLQ is disabled)
 * </ol>
 *
 * <h2>Startup sequence</h2>
 *
 * <ol>
 *   <li>Load and validate configuration
 *   <li>Verify connectivity to the configured Redis instances
 *   <li>Parse and validate job configurations; build typed {@link JobConfig} objects
 *   <li>Initialise all operators and connect them into the Flink DAG
 *   <li>Submit the job to the Flink runtime via {@code env.execute()}
 * </ol>
 *
 * <p>Exceptions thrown during startup or by the running job are logged and re-thrown.
 */
public class RdiProcessorJob {

    /** Logger for this class. */
    private static final Logger LOG = LoggerFactory.getLogger(RdiProcessorJob.class);
    /** Jackson mapper configured to ignore unknown JSON properties. */
    private static final JsonMapper JSON_MAPPER =
            JsonMapper.builder().configure(
                    DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
            .build();
    /** Side-output tag that carries {@link DlqMessage} records to the DLQ stream. */
    public static final OutputTag<DlqMessage> DLQ_OUTPUT_TAG =
            new OutputTag<>(
                    "dlq", TypeInformation.of(DlqMessage.class));

    /**
     * Application entry point. Builds the entire Flink streaming graph and submits
     * the job.
     *
     * @param args Command-line arguments.  The following keys are recognised:
     *             <ul>
     *               <li>{@code --config <path>} &ndash; external configuration file; when
     *                   omitted, the classpath {@code /application.properties} is used.
     *               <li>{@code --jobs <path>} &ndash; directory containing the job
     *                   configurations.
     *             </ul>
     *
     * @throws Exception if any startup step (connectivity check, config loading, Flink
     *                   graph construction) fails; or if the streaming job itself fails.
     */
    public static void main(String[] args) throws Exception {
        // Startup and execution are wrapped separately so the log tells a failed graph build from
        // a failed running job. Both rethrow unchanged.
        StreamExecutionEnvironment env;
        try {
            env = setup(args);
        } catch (Exception e) {
            LOG.error("Startup failed", e);
            throw e;
        }
        try {
            env.execute("RDI Processor");
        } catch (Exception e) {
            LOG.error("Job execution failed", e);
            throw e;
        }
    }

    private static StreamExecutionEnvironment setup(String[] args) throws Exception {

        LOG.info("Loading application configuration");
        ParameterTool params = loadConfiguration(args);

        Validator validator = createConfigValidator();
        ConfigMapper configMapper = new ConfigMapper(JSON_MAPPER, validator);

        LOG.info("Parsing and validating configurations");

        RdiProcessorConfig processorConfig = configMapper.mapPrefixedConfig(
                params, "processor", RdiProcessorConfig.class);
        LOG.info("Processor config: {}", processorConfig);

        RedisConnectionConfig sourceConnectionConfig = configMapper.mapPrefixedConfig(
                params, "redis", RedisConnectionConfig.class);
        LOG.info("Source connection config: {}", sourceConnectionConfig);

        RedisStreamsSourceConfig sourceSourceConfig = configMapper.mapPrefixedConfig(
                params, "redis.source", RedisStreamsSourceConfig.class);
        LOG.info("Source source config: {}", sourceSourceConfig);

        RedisConnectionConfig targetConnectionConfig = configMapper.mapPrefixedConfig(
                params, "target", RedisConnectionConfig.class);
        LOG.info("Target connection config: {}", targetConnectionConfig);

        RedisApplierSinkConfig targetSinkConfig = configMapper.mapPrefixedConfig(
                params, "target.sink", RedisApplierSinkConfig.class);
        LOG.info("Target sink config: {}", targetSinkConfig);

        RedisConnectionConfig dlqConnectionConfig = null;
        RedisStreamsSinkConfig dlqSinkConfig = null;
        // The dlq and dlq.sink keys are only mapped when the DLQ is enabled, so they need not be
        // present otherwise. Both configs stay null when it is off.
        if (processorConfig.isDlqEnabled()) {
            dlqConnectionConfig =
                    configMapper.mapPrefixedConfig(params, "dlq", RedisConnectionConfig.class);
            LOG.info("DLQ connection config: {}", dlqConnectionConfig);

            dlqSinkConfig =
                    configMapper.mapPrefixedConfig(params, "dlq.sink", RedisStreamsSinkConfig.class);
            LOG.info("DLQ sink config: {}", dlqSinkConfig);
        }

        LOG.info("Creating source connection");
        JedisClientSupplier sourceJedisClientSupplier =
                JedisClientSupplier.builder()
                        .config(sourceConnectionConfig)
                        .retryableExceptionPredicate(new SourceRetryableExceptionPredicate())
                        .build();
        // Each connection is checked right after its supplier is built, so an unreachable instance
        // aborts startup before the Flink graph is assembled.
        validateConnection(sourceJedisClientSupplier, "source");

        // One counters key is shared by the source, the target sink, every job and the
        // counter-metrics operator. Counters are written through the source connection: the sink's
        // metrics supplier, the "metrics" supplier given to jobs, and the operator all use it.
        String countersKey = processorConfig.getCountersKey();

        // The source gets an error factory only with the DLQ enabled; otherwise it is given null.
        RedisStreamsSource<AbstractRecord> source =
                RedisStreamsSource.<AbstractRecord>builder()
                        .name("source")
                        .config(sourceSourceConfig)
                        .deserializer(
                                ChangeEventDeserializer.builder()
                                        .convertFields(processorConfig.isConvertChangeEventFields())
                                        .lobPlaceholder(processorConfig.getLobPlaceholder())
                                        .build())
                        .shareableSplitPredicate(new ChangeEventShareableSplitPredicate())
                        .jedisClientSupplier(sourceJedisClientSupplier)
                        .countersKey(countersKey)
                        .errorFactory(
                                processorConfig.isDlqEnabled()
                                        ? new DlqRedisStreamsErrorFactory()
                                        : null)
                        .build();

        RedisStreamsSink<DlqMessage> dlqSink = null;
        // The DLQ sink exists only when both DLQ configs were mapped, which happens only with the
        // DLQ enabled.
        if (dlqConnectionConfig != null && dlqSinkConfig != null) {
            LOG.info("Creating DLQ sink");
            JedisClientSupplier dlqJedisClientSupplier =
                    JedisClientSupplier.builder()
                            .config(dlqConnectionConfig)
                            .build();
            validateConnection(dlqJedisClientSupplier, "dlq");

            dlqSink =
                    RedisStreamsSink.<DlqMessage>builder()
                            .config(dlqSinkConfig)
                            .jedisSupplier(dlqJedisClientSupplier)
                            .serializer(new DlqMessageSerializer())
                            .keyGenerator(new DlqKeyGenerator())
                            .build();
        }

        LOG.info("Creating sink");
        JedisClientSupplier targetJedisClientSupplier =
                JedisClientSupplier.builder()
                        .config(targetConnectionConfig)
                        .retryableExceptionPredicate(new TargetRetryableExceptionPredicate())
                        .build();
        validateConnection(targetJedisClientSupplier, "target");

        // Without a DLQ sink the error factory is null, and the error sink passed is null as well.
        RedisApplierSink<RedisCommand<?>, DlqMessage> sink =
                RedisApplierSink.<RedisCommand<?>, DlqMessage>builder()
                        .name("target")
                        .config(targetSinkConfig)
                        .applierFactory(new RedisCommandApplierFactory())
                        .jedisClientSupplier(targetJedisClientSupplier)
                        .metricsJedisClientSupplier(sourceJedisClientSupplier)
                        .countersKey(countersKey)
                        .reportableErrorPredicate(new TargetReportableErrorPredicate())
                        .errorFactory(
                                dlqSink != null
                                        ? new DlqRedisApplierErrorFactory<>()
                                        : null)
                        .errorSink(dlqSink)
                        .build();

        LOG.info("Loading job configurations");
        List<JobConfig> jobConfigs =
                loadJobConfigs(args, validator, processorConfig.getDefaultDataType());

        // The environment is created only after every config is parsed and every connection has
        // answered.
        StreamExecutionEnvironment env = StreamExecutionEnvironment.getExecutionEnvironment();
        StreamTableEnvironment tableEnv = StreamTableEnvironment.create(env);

        LOG.info("Building jobs and predicates");

        // An empty placeholder turns LOB handling off for all jobs. The value must not be null, or
        // isEmpty throws.
        String lobPlaceholder = processorConfig.getLobPlaceholder();

        JobBuilder jobBuilder =
                JobBuilder.builder()
                        .jedisClientSuppliers(
                                Map.of(
                                        "target", targetJedisClientSupplier,
                                        "metrics", sourceJedisClientSupplier))
                        .tableEnv(tableEnv)
                        .defaultDataType(processorConfig.getDefaultDataType())
                        .defaultJsonUpdateStrategy(
                                processorConfig.getDefaultJsonUpdateStrategy())
                        .dlqEnabled(processorConfig.isDlqEnabled())
                        .dlqOutputTag(DLQ_OUTPUT_TAG)
                        .lobEnabled(!lobPlaceholder.isEmpty())
                        .countersKey(countersKey)
                        .build();

        List<Transformer<ChangeEvent, RedisCommand<?>, DlqMessage>> jobs = new ArrayList<>();
        // LinkedHashMap keeps predicates in the order jobConfigs was loaded, so the splitter
        // receives them in that order.
        Map<String, Predicate<ChangeEvent>> predicatesMap = new LinkedHashMap<>();
        Map<String, Integer> taskSlotsMap = new LinkedHashMap<>();

        Set<String> seenJobNames = new HashSet<>();
        boolean hasDefaultJob = false;

        for (JobConfig jobConfig : jobConfigs) {
            // The source and sink names passed here are the keys later used to hand the job its
            // input stream and to look up its output streams. Renaming either builder's name
            // without keeping these in step breaks that pairing.
            JobBuilder.Result result =
                    jobBuilder.buildFromConfig(jobConfig, source.getName(), sink.getName());

            Transformer<ChangeEvent, RedisCommand<?>, DlqMessage> job = result.getTransformer();
            Predicate<ChangeEvent> predicate = result.getPredicate();

            // Job names key predicatesMap, taskSlotsMap, jobStreams and sinkStreams, so a repeated
            // name would silently overwrite entries. The check runs before anything for that job
            // is recorded.
            if (!seenJobNames.add(job.getName())) {
                throw new IllegalArgumentException(
                        String.format("Duplicate job name '%s'", job.getName()));
            }

            jobs.add(job);
            if (predicate != null) {
                predicatesMap.put(job.getName(), predicate);
            } else {
                hasDefaultJob = true;
            }
            taskSlotsMap.put(job.getName(), jobConfig.getTaskSlot());
        }

        // Jobs without a predicate get a task-slot entry but no predicate entry. When no
        // configured job lacks a predicate, a job named "*" over table "*" is added the same way.
        // With no --jobs argument it is the only job.
        if (!hasDefaultJob) {
            LOG.info("Creating default job");
            JobConfig defaultJobConfig =
                    JobConfig.builder()
                            .name("*")
                            .source(SourceConfig.builder().table("*").build())
                            .build();
            JobBuilder.Result result =
                    jobBuilder.buildFromConfig(defaultJobConfig, source.getName(), sink.getName());
            Transformer<ChangeEvent, RedisCommand<?>, DlqMessage> defaultJob = result.getTransformer();
            jobs.add(defaultJob);
            taskSlotsMap.put(defaultJob.getName(), defaultJobConfig.getTaskSlot());
        }

        LOG.info("Creating source error handler function");
        SourceErrorHandlerFunction sourceErrorHandlerFunction =
                SourceErrorHandlerFunction.builder()
                        .name("sourceErrorHandler")
                        .dlqOutputTag(DLQ_OUTPUT_TAG)
                        .build();

        LOG.info("Creating splitter");
        Splitter<ChangeEvent> splitter =
                ExclusivePredicateSplitter.<ChangeEvent>builder()
                        .name("splitter")
                        .predicates(predicatesMap)
                        .taskSlots(taskSlotsMap)
                        .build();

        LOG.info("Building Flink pipeline");

        // No watermarks are generated; nothing downstream in this graph relies on event time.
        DataStream<AbstractRecord> rawSourceStream =
                env.fromSource(source, WatermarkStrategy.noWatermarks(), source.getName())
                        .name(source.getName())
                        .returns(TypeInformation.of(AbstractRecord.class));

        DataStream<AbstractRecord> metricsStream =
                rawSourceStream.transform(
                        "counterMetrics",
                        TypeInformation.of(AbstractRecord.class),
                        new CounterMetricsOperatorFactory<>(
                                sourceJedisClientSupplier,
                                CounterMetricsOperatorFactory.DEFAULT_POLL_INTERVAL_MS,
                                countersKey));

        // The explicit return type is set because the error handler narrows AbstractRecord input
        // to ChangeEvent output.
        SingleOutputStreamOperator<ChangeEvent> sourceStream =
                metricsStream
                        .process(sourceErrorHandlerFunction)
                        .name("sourceErrorHandler")
                        .returns(TypeInformation.of(ChangeEvent.class));

        Map<String, DataStream<ChangeEvent>> jobStreams = splitter.split(sourceStream);

        Map<String, List<DataStream<RedisCommand<?>>>> sinkStreams = new HashMap<>();
        List<DataStream<DlqMessage>> errorStreams = new ArrayList<>();

        // Source-side errors come from the error handler's side output. They are added before any
        // job's error streams.
        errorStreams.add(sourceStream.getSideOutput(DLQ_OUTPUT_TAG));

        for (Transformer<ChangeEvent, RedisCommand<?>, DlqMessage> job : jobs) {
            // Map.of rejects null values, so the splitter must return a stream under every job
            // name, including the default "*" job; a missing branch fails here with a
            // NullPointerException.
            Map<String, DataStream<ChangeEvent>> jobSourceStreams =
                    Map.of(source.getName(), jobStreams.get(job.getName()));

            Transformer.Result<RedisCommand<?>, DlqMessage> result =
                    job.transform(jobSourceStreams);

            List<DataStream<RedisCommand<?>>> outputStreams =
                    result.getOutputStreams().get(sink.getName());
            // A job that emits nothing for the target sink name gets no sink attachment.
            if (outputStreams != null) {
                sinkStreams
                        .computeIfAbsent(job.getName(), k -> new ArrayList<>())
                        .addAll(outputStreams);
            }

            errorStreams.addAll(result.getErrorStreams());
        }

        // Each output stream is attached to the shared target sink separately, named
        // "<job>:target", so one job with several outputs gets several sink operators.
        sinkStreams.forEach(
                (jobName, streams) ->
                        streams.forEach(
                                sinkStream ->
                                        sinkStream.sinkTo(sink).name(jobName + ":" + sink.getName())));

        // Every error stream, from the source handler and from each job, is merged into one stream
        // by repeated union.
        DataStream<DlqMessage> dlqStream =
                errorStreams.stream().reduce((left, right) -> left.union(right)).orElse(null);

        if (dlqStream != null) {
            if (dlqSink != null) {
                dlqStream.sinkTo(dlqSink).name("dlq");
            } else {
                // With the DLQ off, error records still reach a named sink but are dropped rather
                // than written to Redis.
                dlqStream
                        .sinkTo(new DiscardingSink<DlqMessage>())
                        .name("dlq-discard");
            }
        }

        return env;
    }

    /**
     * Creates a Jakarta Bean Validation {@link Validator} configured with a
     * parameter-substituting message interpolator.
     *
     * @return an initialised {@link Validator} instance.
     */
    private static Validator createConfigValidator() {
        // ParameterMessageInterpolator substitutes constraint parameters into messages without
        // evaluating expression language.
        ValidatorFactory factory =
                Validation.byDefaultProvider()
                        .configure()
                        .messageInterpolator(new ParameterMessageInterpolator())
                        .buildValidatorFactory();

        return factory.getValidator();
    }

    /**
     * Loads application configuration from an external file or the classpath.
     *
     * <p>If a {@code --config <path>} argument is present it is used as the properties file;
     * otherwise the {@code /application.properties} resource is read from the classpath.
     *
     * @param args Command-line arguments passed to the job.
     *
     * @return The loaded {@link ParameterTool}.
     *
     * @throws IOException if the configuration cannot be read.
     * @throws RuntimeException if no {@code --config} is given and the classpath resource is absent.
     */
    private static ParameterTool loadConfiguration(String[] args) throws IOException {
        ParameterTool argsParams = ParameterTool.fromArgs(args);

        // Only --config is read from the arguments here. All other settings come from the
        // properties file or classpath resource.
        String configPath = argsParams.get("config");
        if (configPath != null) {
            LOG.info("Loading config from {}", configPath);
            return EnhancedParameterTool.fromPropertiesFile(configPath);
        } else {
            LOG.info("Loading config from classpath /application.properties");
            // getResourceAsStream returns null when the resource is absent, which is turned into
            // an explicit failure.
            try (InputStream stream =
                    RdiProcessorJob.class.getResourceAsStream("/application.properties")) {
                if (stream == null) {
                    throw new RuntimeException("No application.properties found in classpath");
                }
                return EnhancedParameterTool.fromPropertiesFile(stream);
            }
        }
    }

    /**
     * Parses all job configurations found in the directory given by the {@code --jobs} argument.
     *
     * @param args Command-line arguments; may contain {@code --jobs <path>}.
     * @param validator JSR-380 validator used to check each parsed job configuration.
     * @param defaultDataType fallback data type applied when a job does not specify one explicitly.
     *
     * @return A list of validated {@link JobConfig} objects, or an empty list if no {@code --jobs}
     *         argument was provided.
     *
     * @throws Exception if any job configuration file is malformed or fails validation.
     */
    private static List<JobConfig> loadJobConfigs(
            String[] args, Validator validator, DataType defaultDataType) throws Exception {
        // The arguments are parsed again here, independently of loadConfiguration.
        ParameterTool argsParams = ParameterTool.fromArgs(args);

        String jobsPath = argsParams.get("jobs");

        JobConfigParser parser = new JobConfigParser(validator, defaultDataType);

        if (jobsPath != null) {
            LOG.info("Loading jobs from {}", jobsPath);
            return parser.parseJobsDirectory(Paths.get(jobsPath));
        } else {
            LOG.warn("No jobs path provided, running without jobs");
            // An empty list leaves only the default "*" job to be built in setup.
            return List.of();
        }
    }

    /**
     * Thrown when the pipeline cannot start due to a connectivity problem
     * detected before {@code env.execute()} is called.
     */
    private static class StartupException extends Exception {
        /** Java serialisation identifier. */
        private static final long serialVersionUID = 1L;

        /**
         * Constructs a {@code StartupException} with the given message.
         *
         * @param message detail message describing the start-up failure.
         */
        StartupException(String message) {
            super(message);
        }

        /**
         * Constructs a {@code StartupException} wrapping a lower-level cause.
         *
         * @param message detail message describing the start-up failure.
         * @param cause   the underlying exception that triggered this failure.
         */
        StartupException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Verifies that a Redis instance is reachable using the supplied client supplier.
     *
     * <p>Obtains a client, calls {@code dping()}, then closes the client.
     * Throws if {@code dping()} returns null or if any exception occurs during the connection attempt.
     *
     * @param supplier factory used to obtain a {@link JedisClient} connected to the target instance.
     * @param name human-readable label for the instance being checked (e.g. {@code "source"},
     *             {@code "target"}); used in log and error messages.
     *
     * @throws StartupException if the connection attempt fails for any reason.
     */
    private static void validateConnection(JedisClientSupplier supplier, String name)
            throws StartupException {
        String result;
        // try-with-resources closes the client even when dping throws. An exception raised while
        // closing is also reported as a connection failure.
        try (JedisClient client = supplier.get()) {
            result = client.dping();
        } catch (Exception e) {
            throw new StartupException("Failed to connect to " + name, e);
        }
        // A null reply from dping counts as a failed connection even though no exception was
        // raised.
        if (result == null) {
            throw new StartupException("Failed to connect to " + name);
        }
        LOG.info("Successfully connected to {} Redis", name);
    }
}
