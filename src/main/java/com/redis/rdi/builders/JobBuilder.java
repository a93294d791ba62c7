/*
 * Turns a parsed JobConfig into a runnable Job and an optional source predicate, returned together
 * in a Result. buildFromConfig is the entry point. buildTransformer chains one identity input
 * processor, then one processor per configured transform in config order, then one processor per
 * output. buildPredicate matches events on server, db, schema and table. Each processor is
 * assembled from functions, evaluators, key selectors and TTL suppliers made by the helpers below,
 * which all share the builder's connection suppliers, DLQ tag and counters key. The builder keeps
 * no per-job state in its final fields, so one instance can build several jobs in turn.
 */
package com.redis.rdi.builders;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.redis.rdi.appliers.RedisCommandApplierFactory;
import com.redis.rdi.clients.redis.JedisClient;
import com.redis.rdi.commands.RedisCommand;
import com.redis.rdi.common.CacheSupplier;
import com.redis.rdi.common.InstanceRegistry;
import com.redis.rdi.config.models.AddFieldConfig;
import com.redis.rdi.config.models.CacheConfig;
import com.redis.rdi.config.models.DataType;
import com.redis.rdi.config.models.DynamicExpireConfig;
import com.redis.rdi.config.models.ExpireConfig;
import com.redis.rdi.config.models.ExpressionConfig;
import com.redis.rdi.config.models.FilterConfig;
import com.redis.rdi.config.models.JobConfig;
import com.redis.rdi.config.models.JsonUpdateStrategy;
import com.redis.rdi.config.models.KeyConfig;
import com.redis.rdi.config.models.Language;
import com.redis.rdi.config.models.MapConfig;
import com.redis.rdi.config.models.MapExpressionConfig;
import com.redis.rdi.config.models.MetadataType;
import com.redis.rdi.config.models.NestConfig;
import com.redis.rdi.config.models.OutputConfig;
import com.redis.rdi.config.models.RedisLookupConfig;
import com.redis.rdi.config.models.RedisWriteConfig;
import com.redis.rdi.config.models.RemoveFieldConfig;
import com.redis.rdi.config.models.RenameFieldConfig;
import com.redis.rdi.config.models.RowFormat;
import com.redis.rdi.config.models.SourceConfig;
import com.redis.rdi.config.models.SqlConfig;
import com.redis.rdi.config.models.StaticExpireConfig;
import com.redis.rdi.config.models.StringExpressionConfig;
import com.redis.rdi.config.models.TransformConfig;
import com.redis.rdi.config.models.WhenConfig;
import com.redis.rdi.dlq.DlqErrorHandler;
import com.redis.rdi.evaluators.CachingEvaluator;
import com.redis.rdi.evaluators.Evaluator;
import com.redis.rdi.evaluators.JmesPathEvaluator;
import com.redis.rdi.evaluators.MapEvaluator;
import com.redis.rdi.evaluators.SqliteSqlEvaluator;
import com.redis.rdi.evaluators.ValuesProvidingEvaluator;
import com.redis.rdi.functions.AddFieldFunction;
import com.redis.rdi.functions.ChangeEventFromRowFunction;
import com.redis.rdi.functions.ChangeEventToRowFunction;
import com.redis.rdi.functions.ErrorHandler;
import com.redis.rdi.functions.FilterFunction;
import com.redis.rdi.functions.IdentityFunction;
import com.redis.rdi.functions.MapFunction;
import com.redis.rdi.functions.NamedProcessFunction;
import com.redis.rdi.functions.RedisChildJsonFunction;
import com.redis.rdi.functions.RedisHashFunction;
import com.redis.rdi.functions.RedisJsonFunction;
import com.redis.rdi.functions.RedisLookupFunction;
import com.redis.rdi.functions.RedisSetFunction;
import com.redis.rdi.functions.RedisSortedSetFunction;
import com.redis.rdi.functions.RedisStreamFunction;
import com.redis.rdi.functions.RedisStringFunction;
import com.redis.rdi.functions.RemoveFieldFunction;
import com.redis.rdi.functions.RenameFieldFunction;
import com.redis.rdi.keyselectors.DefaultKeySelector;
import com.redis.rdi.keyselectors.EvaluatorKeySelector;
import com.redis.rdi.keyselectors.ParentKeySelector;
import com.redis.rdi.models.ChangeEvent;
import com.redis.rdi.models.DlqMessage;
import com.redis.rdi.operators.CountAndTimerBundleTrigger;
import com.redis.rdi.operators.ListBundleOperator;
import com.redis.rdi.predicates.SourcePredicate;
import com.redis.rdi.transformers.FunctionProcessor;
import com.redis.rdi.transformers.Job;
import com.redis.rdi.transformers.OperatorProcessor;
import com.redis.rdi.transformers.Processor;
import com.redis.rdi.transformers.SqlProcessor;
import com.redis.rdi.transformers.Transformer;
import com.redis.rdi.ttlsuppliers.EvaluatorTtlSupplier;
import com.redis.rdi.ttlsuppliers.StaticTtlSupplier;
import com.redis.rdi.ttlsuppliers.TtlSupplier;
import com.redis.rdi.utils.EnhancedParameterTool;
import com.redis.rdi.utils.matchers.Matchers;

import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.ToString;
import lombok.extern.slf4j.Slf4j;

import org.apache.flink.api.common.typeinfo.TypeInformation;
import org.apache.flink.api.java.functions.KeySelector;
import org.apache.flink.table.api.bridge.java.StreamTableEnvironment;
import org.apache.flink.util.OutputTag;

@Slf4j
@Getter
@ToString
@AllArgsConstructor
@Builder
public class JobBuilder {

	/**
	 * Connection suppliers keyed by connection name; the key "metrics" supplies the metrics client
	 * handed to most functions, and a missing key yields null through Map.get.
	 */
	private final Map<String, Supplier<JedisClient>> jedisClientSuppliers;
	private final StreamTableEnvironment tableEnv;
	/**
	 * Used when a redis write output gives no data type, so such outputs are written as hashes
	 * unless the builder overrides this.
	 */
	@Builder.Default
	private final DataType defaultDataType = DataType.HASH;
	/**
	 * Used only when lobEnabled is false and the output sets no on-update strategy.
	 */
	@Builder.Default
	private final JsonUpdateStrategy defaultJsonUpdateStrategy = JsonUpdateStrategy.REPLACE;
	/**
	 * When false, createErrorHandler returns null, so functions are built without a DLQ error
	 * handler.
	 */
	@Builder.Default
	private final boolean dlqEnabled = true;
	/**
	 * Passed to every processor and to each DlqErrorHandler, so failed events from all stages land
	 * on the same side output.
	 */
	private final OutputTag<DlqMessage> dlqOutputTag;
	/**
	 * Only consulted for MERGE strategies; when false, supportsJsonMerge is never called and
	 * merges always use the fallback.
	 */
	@Builder.Default
	private final boolean useNativeJsonMerge = true;
	/**
	 * When true, every JSON write uses MERGE whatever the output config says (see
	 * getUpdateStrategy).
	 */
	@Builder.Default
	private final boolean lobEnabled = false;
	/**
	 * Passed to filter, map, lookup and every redis write function.
	 */
	private final String countersKey;

	/**
	 * Transformer and predicate are built independently; a null predicate in the Result means the
	 * job's source is the default one.
	 */
	public Result buildFromConfig(JobConfig config, String sourceName, String sinkName) {
		Result result = Result.builder().transformer(buildTransformer(config, sourceName, sinkName))
				.predicate(buildPredicate(config.getSource())).build();
		log.info("Built result {} for job {}", result, config.getName());
		return result;
	}

	private Transformer<ChangeEvent, RedisCommand<?>, DlqMessage> buildTransformer(JobConfig config, String sourceName,
			String sinkName) {
		log.debug("Building transformer for job {}", config);
		// A default source job is named "*"; any other job uses its configured name.
		String name = config.getSource().isDefault() ? "*" : config.getName();
		// A single input named after sourceName; its identity processor passes events through
		// unchanged, with errors routed to the DLQ tag.
		List<Job.Input<ChangeEvent, ChangeEvent, DlqMessage>> inputs = List
				.of(Job.Input.<ChangeEvent, ChangeEvent, DlqMessage>builder().name(sourceName)
						.processor(createInputProcessor(config)).build());
		// Transforms keep their config order, which is the order events pass through them.
		List<Processor<ChangeEvent, ChangeEvent, DlqMessage>> transformations = config.getTransforms().stream()
				.map(transformConfig -> createTransformProcessor(config, transformConfig)).collect(Collectors.toList());
		// Every output shares sinkName as its name; each one gets its own processor built from its
		// own config.
		List<Job.Output<ChangeEvent, RedisCommand<?>, DlqMessage>> outputs = config.getOutputs().stream()
				.map(outputConfig -> Job.Output.<ChangeEvent, RedisCommand<?>, DlqMessage>builder().name(sinkName)
						.processor(createOutputProcessor(config, outputConfig)).build())
				.collect(Collectors.toList());
		return Job.<ChangeEvent, ChangeEvent, RedisCommand<?>, DlqMessage>builder().name(name).inputs(inputs)
				.transformations(transformations).outputs(outputs).build();
	}

	/**
	 * Returns null for the default source, so no filtering predicate is attached for it.
	 */
	private Predicate<ChangeEvent> buildPredicate(SourceConfig source) {
		if (source.isDefault()) {
			return null;
		}
		log.debug("Building predicate for source {}", source);
		// Matching is case-insensitive unless the flag is explicitly FALSE; null and TRUE both
		// give case-insensitive matching.
		boolean caseInsensitive = source.getCaseInsensitive() != Boolean.FALSE;
		return SourcePredicate.builder().serverName(Matchers.of(source.getServerName(), caseInsensitive))
				.db(Matchers.of(source.getDb(), caseInsensitive))
				.schema(Matchers.of(source.getSchema(), caseInsensitive))
				.table(Matchers.of(source.getTable(), caseInsensitive)).build();
	}

	/**
	 * The identity function is named "<job>:Identity", giving the input stage a named function
	 * that can route failures to the DLQ.
	 */
	private Processor<ChangeEvent, ChangeEvent, DlqMessage> createInputProcessor(JobConfig jobConfig) {
		return FunctionProcessor.<ChangeEvent, ChangeEvent, DlqMessage>builder()
				.function(IdentityFunction.<ChangeEvent>builder().name(jobConfig.getName() + ":Identity").build())
				.errorOutputTag(dlqOutputTag).build();
	}

	private Processor<ChangeEvent, ChangeEvent, DlqMessage> createTransformProcessor(JobConfig jobConfig,
			TransformConfig config) {
		// SQL and REDIS_LOOKUP need their own processor types, so only the remaining types reach
		// createTransformFunction.
		return switch (config.getType()) {
		case SQL -> createSqlProcessor(jobConfig, (SqlConfig) config);
		case REDIS_LOOKUP -> createRedisLookupProcessor(jobConfig, (RedisLookupConfig) config);
		default -> FunctionProcessor.<ChangeEvent, ChangeEvent, DlqMessage>builder()
				.function(createTransformFunction(jobConfig, config)).errorOutputTag(dlqOutputTag).build();
		};
	}

	/**
	 * Lookups run in batches: the bundle operator collects events until batch.size events arrive
	 * or batch.timeoutMs passes, then applies the lookup function to the whole list.
	 */
	private Processor<ChangeEvent, ChangeEvent, DlqMessage> createRedisLookupProcessor(JobConfig jobConfig,
			RedisLookupConfig config) {
		RedisLookupConfig.BatchConfig batch = config.getParams().getBatch();
		return OperatorProcessor.<ChangeEvent, ChangeEvent, DlqMessage>builder()
				.name(jobConfig.getName() + ":RedisLookup:" + config.getParams().getField())
				.operator(ListBundleOperator.<ChangeEvent, ChangeEvent, DlqMessage>builder()
						.function(createRedisLookupFunction(jobConfig, config))
						.bundleTrigger(CountAndTimerBundleTrigger.builder().maxCount(batch.getSize())
								.timeoutMs(batch.getTimeoutMs()).build())
						.build())
				.outputType(TypeInformation.of(ChangeEvent.class)).errorOutputTag(dlqOutputTag).build();
	}

	/**
	 * Builds a processor that turns events into rows of a table named after the job, runs the
	 * configured query, and turns result rows back into events.
	 */
	private SqlProcessor<ChangeEvent, ChangeEvent, DlqMessage> createSqlProcessor(JobConfig jobConfig,
			SqlConfig config) {
		log.debug("Creating SqlProcessor with config {}", config);
		// Column order follows the iteration order of the configured columns map and is shared by
		// the processor and the ToRow function.
		List<String> columnNames = new ArrayList<>(config.getParams().getColumns().keySet());
		boolean keyMetadata = config.getParams().getMetadataType() == MetadataType.KEY;
		// The same registry instance, keyed by the job name, goes to both the ToRow and FromRow
		// functions, so events cached on the way in can be found on the way out.
		InstanceRegistry<Cache<String, ChangeEvent>> eventsRegistry = InstanceRegistry
				.<Cache<String, ChangeEvent>>builder().id(jobConfig.getName())
				.supplier(new InstanceRegistryCacheSupplier<>()).build();
		// The table name is backtick-quoted, so a job name such as my`job becomes `my``job` and
		// stays one identifier.
		return SqlProcessor.<ChangeEvent, ChangeEvent, DlqMessage>builder().name(jobConfig.getName() + ":SQL")
				.query(config.getParams().getQuery()).tableName(quoteSqlIdentifier(jobConfig.getName()))
				.columnNames(columnNames).columnTypes(config.getParams().getColumns())
				.keyNames(config.getParams().getKeys())
				.lookupTables(config.getParams().getTables().entrySet().stream()
						.map(e -> SqlProcessor.LookupTable.builder().tableName(e.getKey())
								.columnNames(new ArrayList<String>(e.getValue().getColumns().keySet()))
								.columnTypes(e.getValue().getColumns()).keyNames(e.getValue().getKeys())
								.properties(EnhancedParameterTool.fromMap(e.getValue().getProperties()).toMap())
								.build())
						.collect(Collectors.toList()))
				.inputFunction(ChangeEventToRowFunction.builder().name(jobConfig.getName() + ":ToRow")
						.columnNames(columnNames).keyMetadata(keyMetadata).eventsRegistry(eventsRegistry).build())
				.outputFunction(ChangeEventFromRowFunction.builder().name(jobConfig.getName() + ":FromRow")
						.replaceMode(!config.getParams().getQuery().contains("*")).keyMetadata(keyMetadata)
						.eventsRegistry(eventsRegistry).build())
				.keyMetadata(keyMetadata).tableEnv(tableEnv).build();
	}

	/**
	 * Only the transform types that run as a plain process function are handled; SQL and
	 * REDIS_LOOKUP are caught earlier by createTransformProcessor, and any other type throws
	 * UnsupportedOperationException.
	 */
	private NamedProcessFunction<ChangeEvent, ChangeEvent> createTransformFunction(JobConfig jobConfig,
			TransformConfig config) {
		return switch (config.getType()) {
		case ADD_FIELD -> createAddFieldFunction(jobConfig, (AddFieldConfig) config);
		case REMOVE_FIELD -> createRemoveFieldFunction(jobConfig, (RemoveFieldConfig) config);
		case RENAME_FIELD -> createRenameFieldFunction(jobConfig, (RenameFieldConfig) config);
		case FILTER -> createFilterFunction(jobConfig, (FilterConfig) config);
		case MAP -> createMapFunction(jobConfig, (MapConfig) config);
		default -> throw new UnsupportedOperationException("Unsupported transform type " + config.getType());
		};
	}

	/**
	 * Each field path is split on every dot, escaped or not, so "a.b" targets nested field b
	 * inside a.
	 */
	private AddFieldFunction createAddFieldFunction(JobConfig jobConfig, AddFieldConfig config) {
		log.debug("Creating AddFieldFunction with config {}", config);
		List<AddFieldConfig.FieldConfig> fieldConfigs = config.getParams().getFieldConfigs();
		List<AddFieldFunction.FieldSpec> fieldSpecs = fieldConfigs.stream()
				.map(cfg -> AddFieldFunction.FieldSpec.builder().fieldPath(cfg.getField().split("\\."))
						.evaluator(createEvaluator(cfg.getExpression(), cfg.getLanguage(), cfg.getCache())).build())
				.toList();
		// The function name uses the first field only, so at least one field config is needed; an
		// empty list makes get(0) throw IndexOutOfBoundsException.
		return AddFieldFunction.builder().name(jobConfig.getName() + ":AddField:" + fieldConfigs.get(0).getField())
				.fieldSpecs(fieldSpecs).fullFormat(jobConfig.getSource().getRowFormat() == RowFormat.FULL)
				.errorHandler(createErrorHandler()).metricsJedisClientSupplier(jedisClientSuppliers.get("metrics"))
				.build();
	}

	/**
	 * Same structure as the add-field builder, with path-only specs and no evaluators.
	 */
	private RemoveFieldFunction createRemoveFieldFunction(JobConfig jobConfig, RemoveFieldConfig config) {
		log.debug("Creating RemoveFieldFunction with config {}", config);
		List<RemoveFieldConfig.FieldConfig> fieldConfigs = config.getParams().getFieldConfigs();
		List<RemoveFieldFunction.FieldSpec> fieldSpecs = fieldConfigs.stream()
				.map(cfg -> RemoveFieldFunction.FieldSpec.builder().fieldPath(cfg.getField().split("\\.")).build())
				.toList();
		// As with add-field, the name is taken from the first field, so an empty field list throws
		// here.
		return RemoveFieldFunction.builder()
				.name(jobConfig.getName() + ":RemoveField:" + fieldConfigs.get(0).getField()).fieldSpecs(fieldSpecs)
				.fullFormat(jobConfig.getSource().getRowFormat() == RowFormat.FULL)
				.errorHandler(createErrorHandler()).metricsJedisClientSupplier(jedisClientSuppliers.get("metrics"))
				.build();
	}

	/**
	 * Both from and to paths are split on every dot, so a rename can move a value between nesting
	 * levels, e.g. "a.x" to "b.y".
	 */
	private RenameFieldFunction createRenameFieldFunction(JobConfig jobConfig, RenameFieldConfig config) {
		log.debug("Creating RenameFieldFunction with config {}", config);
		List<RenameFieldConfig.FieldConfig> fieldConfigs = config.getParams().getFieldConfigs();
		List<RenameFieldFunction.FieldSpec> fieldSpecs = fieldConfigs.stream()
				.map(cfg -> RenameFieldFunction.FieldSpec.builder().fromPath(cfg.getFromField().split("\\."))
						.toPath(cfg.getToField().split("\\.")).build())
				.toList();
		return RenameFieldFunction.builder()
				.name(jobConfig.getName() + ":RenameField:" + fieldConfigs.get(0).getFromField())
				.fieldSpecs(fieldSpecs).fullFormat(jobConfig.getSource().getRowFormat() == RowFormat.FULL)
				.errorHandler(createErrorHandler()).metricsJedisClientSupplier(jedisClientSuppliers.get("metrics"))
				.build();
	}

	/**
	 * A single evaluator built from the filter expression, with caching if enabled, is shared by
	 * the function.
	 */
	private FilterFunction createFilterFunction(JobConfig jobConfig, FilterConfig config) {
		log.debug("Creating FilterFunction with config {}", config);
		FilterConfig.FilterParams params = config.getParams();
		Evaluator evaluator = createEvaluator(params.getExpression(), params.getLanguage(), params.getCache());
		return FilterFunction.builder().name(jobConfig.getName() + ":Filter").evaluator(evaluator)
				.fullFormat(jobConfig.getSource().getRowFormat() == RowFormat.FULL)
				.errorHandler(createErrorHandler()).metricsJedisClientSupplier(jedisClientSuppliers.get("metrics"))
				.countersKey(countersKey).build();
	}

	/**
	 * Like the filter builder, but the evaluator result is used by MapFunction instead of a
	 * pass/skip decision.
	 */
	private MapFunction createMapFunction(JobConfig jobConfig, MapConfig config) {
		log.debug("Creating MapFunction with config {}", config);
		MapConfig.MapParams params = config.getParams();
		Evaluator evaluator = createEvaluator(params.getExpression(), params.getLanguage(), params.getCache());
		return MapFunction.builder().name(jobConfig.getName() + ":Map").evaluator(evaluator)
				.fullFormat(jobConfig.getSource().getRowFormat() == RowFormat.FULL)
				.errorHandler(createErrorHandler()).metricsJedisClientSupplier(jedisClientSuppliers.get("metrics"))
				.countersKey(countersKey).build();
	}

	/**
	 * Builds the per-batch lookup: each configured arg becomes an evaluator, and the command is
	 * sent over the connection named in params.
	 */
	private RedisLookupFunction createRedisLookupFunction(JobConfig jobConfig, RedisLookupConfig config) {
		log.debug("Creating RedisLookupFunction with config {}", config);
		RedisLookupConfig.RedisLookupParams params = config.getParams();
		List<Evaluator> argEvaluators = params.getArgs().stream()
				.map(arg -> createEvaluator(arg, params.getLanguage(), params.getCache())).collect(Collectors.toList());
		// Stays null when the lookup cache is disabled, so RedisLookupFunction gets no result
		// cache.
		Supplier<Cache<@NotNull List<Object>, Object>> cacheSupplier = null;
		CacheConfig lookupCache = params.getLookupCache();
		if (lookupCache.isEnabled()) {
			cacheSupplier = createCacheSupplier(lookupCache);
		}
		// The when condition is optional; unlike the other evaluators it is built without caching,
		// so it is validated here explicitly.
		Evaluator whenEvaluator = null;
		WhenConfig when = params.getWhen();
		if (when != null) {
			whenEvaluator = createEvaluator(when.getExpression(), when.getLanguage());
			whenEvaluator.validate();
		}
		// A connection name missing from jedisClientSuppliers passes a null supplier to the
		// function.
		return RedisLookupFunction.builder().name(jobConfig.getName() + ":RedisLookup:" + params.getField())
				.jedisClientSupplier(jedisClientSuppliers.get(params.getConnection()))
				.metricsJedisClientSupplier(jedisClientSuppliers.get("metrics")).countersKey(countersKey)
				.applierFactory(new RedisCommandApplierFactory()).cmd(params.getCmd()).argEvaluators(argEvaluators)
				.fieldPath(params.getField().split("\\.")).fullFormat(jobConfig.getSource().getRowFormat() == RowFormat.FULL)
				.whenEvaluator(whenEvaluator).cacheSupplier(cacheSupplier).cacheStatsInterval(lookupCache.getStatsInterval())
				.errorHandler(createErrorHandler()).build();
	}

	/**
	 * Wraps the output function so its failures go to the shared DLQ output tag.
	 */
	private Processor<ChangeEvent, RedisCommand<?>, DlqMessage> createOutputProcessor(JobConfig jobConfig,
			OutputConfig config) {
		return FunctionProcessor.<ChangeEvent, RedisCommand<?>, DlqMessage>builder()
				.function(createOutputFunction(jobConfig, config)).errorOutputTag(dlqOutputTag).build();
	}

	private NamedProcessFunction<ChangeEvent, RedisCommand<?>> createOutputFunction(JobConfig jobConfig,
			OutputConfig config) {
		// Only REDIS_WRITE outputs are supported; any other type throws
		// UnsupportedOperationException while the job is built.
		return switch (config.getType()) {
		case REDIS_WRITE -> createRedisWriteFunction(jobConfig, (RedisWriteConfig) config);
		default -> throw new UnsupportedOperationException("Unsupported output type " + config.getType());
		};
	}

	private NamedProcessFunction<ChangeEvent, RedisCommand<?>> createRedisWriteFunction(JobConfig jobConfig,
			RedisWriteConfig config) {
		RedisWriteConfig.RedisWriteParams params = config.getParams();
		// A null data type falls back to defaultDataType (HASH unless overridden).
		DataType dataType = params.getDataType() != null ? params.getDataType() : defaultDataType;
		return switch (dataType) {
		case HASH -> createRedisHashFunction(jobConfig, config);
		// JSON outputs with a nest section write into a parent document rather than their own key.
		case JSON ->
			params.getNest() != null ? createRedisChildJsonFunction(jobConfig, config) : createRedisJsonFunction(jobConfig, config);
		case STRING -> createRedisStringFunction(jobConfig, config);
		case SET -> createRedisSetFunction(jobConfig, config);
		case SORTED_SET -> createRedisSortedSetFunction(jobConfig, config);
		case STREAM -> createRedisStreamFunction(jobConfig, config);
		};
	}

	/**
	 * Hash fields are mapped without splitting targets (nested=false), so a target such as "a.b"
	 * stays a single field name.
	 */
	private RedisHashFunction createRedisHashFunction(JobConfig jobConfig, RedisWriteConfig config) {
		log.debug("Creating RedisHashFunction with config {}", config);
		RedisWriteConfig.RedisWriteParams params = config.getParams();
		boolean fullFormat = jobConfig.getSource().getRowFormat() == RowFormat.FULL;
		return RedisHashFunction.builder().name(jobConfig.getName() + ":RedisHash").errorHandler(createErrorHandler())
				.keySelector(getKeySelector(params, fullFormat))
				.oldKeySelector(getOldKeySelector(params, fullFormat))
				.mapping(parseMappings(params.getMappings(), false))
				.ttlSupplier(createTtlSupplier(params.getExpire(), fullFormat))
				.metricsJedisClientSupplier(jedisClientSuppliers.get("metrics")).countersKey(countersKey).build();
	}

	/**
	 * JSON targets are split into nested paths, and the update strategy may open a connection to
	 * probe for JSON.MERGE.
	 */
	private RedisJsonFunction createRedisJsonFunction(JobConfig jobConfig, RedisWriteConfig config) {
		log.debug("Creating RedisJsonFunction with config {}", config);
		RedisWriteConfig.RedisWriteParams params = config.getParams();
		boolean fullFormat = jobConfig.getSource().getRowFormat() == RowFormat.FULL;
		return RedisJsonFunction.builder().name(jobConfig.getName() + ":RedisJson").errorHandler(createErrorHandler())
				.keySelector(getKeySelector(params, fullFormat))
				.oldKeySelector(getOldKeySelector(params, fullFormat))
				.updateStrategy(getUpdateStrategy(params.getOnUpdate(), params.getConnection()))
				.mapping(parseMappings(params.getMappings(), true))
				.ttlSupplier(createTtlSupplier(params.getExpire(), fullFormat))
				.metricsJedisClientSupplier(jedisClientSuppliers.get("metrics")).countersKey(countersKey).build();
	}

	/**
	 * Writes each child row into its parent's JSON document, so both key selectors are built from
	 * the parent table and parent key rather than from params.key.
	 */
	private RedisChildJsonFunction createRedisChildJsonFunction(JobConfig jobConfig, RedisWriteConfig config) {
		log.debug("Creating RedisChildJsonFunction with config {}", config);
		RedisWriteConfig.RedisWriteParams params = config.getParams();
		boolean fullFormat = jobConfig.getSource().getRowFormat() == RowFormat.FULL;
		NestConfig nest = params.getNest();
		// The key prefix is the lowercased parent table plus ":" plus the parent key, e.g. table
		// "Orders" and parent key "id" give "orders:id".
		String keyPrefix = nest.getParent().getTable().toLowerCase() + ":" + nest.getParentKey();
		String parentKey = nest.getEffectiveParentKey();
		// The old key selector reads the before image (useBefore=true), so a child whose parent
		// key changed can be handled at its previous parent.
		return RedisChildJsonFunction.builder().name(jobConfig.getName() + ":RedisChildJson")
				.errorHandler(createErrorHandler())
				.keySelector(getParentKeySelector(keyPrefix, parentKey, false))
				.oldKeySelector(getParentKeySelector(keyPrefix, parentKey, true))
				.nestingKey(nest.getNestingKey()).path(parsePath(nest.getPath()))
				.updateStrategy(getUpdateStrategy(JsonUpdateStrategy.MERGE, params.getConnection()))
				.mapping(parseMappings(params.getMappings(), true))
				.ttlSupplier(createTtlSupplier(params.getExpire(), fullFormat))
				.metricsJedisClientSupplier(jedisClientSuppliers.get("metrics")).countersKey(countersKey).build();
	}

	private RedisStringFunction createRedisStringFunction(JobConfig jobConfig, RedisWriteConfig config) {
		log.debug("Creating RedisStringFunction with config {}", config);
		RedisWriteConfig.RedisWriteParams params = config.getParams();
		boolean fullFormat = jobConfig.getSource().getRowFormat() == RowFormat.FULL;
		// The value field may contain escaped dots; "a\.b.c" becomes the path [a.b, c].
		String[] valueField = splitOnUnescapedDots(params.getArgs().getValue());
		return RedisStringFunction.builder().name(jobConfig.getName() + ":RedisString")
				.errorHandler(createErrorHandler()).keySelector(getKeySelector(params, fullFormat))
				.oldKeySelector(getOldKeySelector(params, fullFormat))
				.valueField(valueField)
				.ttlSupplier(createTtlSupplier(params.getExpire(), fullFormat))
				.metricsJedisClientSupplier(jedisClientSuppliers.get("metrics")).countersKey(countersKey).build();
	}

	private RedisSetFunction createRedisSetFunction(JobConfig jobConfig, RedisWriteConfig config) {
		log.debug("Creating RedisSetFunction with config {}", config);
		RedisWriteConfig.RedisWriteParams params = config.getParams();
		boolean fullFormat = jobConfig.getSource().getRowFormat() == RowFormat.FULL;
		// The member field is split on unescaped dots, like the value field of string outputs.
		return RedisSetFunction.builder().name(jobConfig.getName() + ":RedisSet").errorHandler(createErrorHandler())
				.keySelector(getKeySelector(params, fullFormat))
				.oldKeySelector(getOldKeySelector(params, fullFormat))
				.memberField(splitOnUnescapedDots(params.getArgs().getMember()))
				.ttlSupplier(createTtlSupplier(params.getExpire(), fullFormat))
				.metricsJedisClientSupplier(jedisClientSuppliers.get("metrics")).countersKey(countersKey).build();
	}

	private RedisSortedSetFunction createRedisSortedSetFunction(JobConfig jobConfig, RedisWriteConfig config) {
		log.debug("Creating RedisSortedSetFunction with config {}", config);
		RedisWriteConfig.RedisWriteParams params = config.getParams();
		boolean fullFormat = jobConfig.getSource().getRowFormat() == RowFormat.FULL;
		// Member and score are read from separate paths, each split on unescaped dots.
		return RedisSortedSetFunction.builder().name(jobConfig.getName() + ":RedisSortedSet")
				.errorHandler(createErrorHandler()).keySelector(getKeySelector(params, fullFormat))
				.oldKeySelector(getOldKeySelector(params, fullFormat))
				.memberField(splitOnUnescapedDots(params.getArgs().getMember()))
				.scoreField(splitOnUnescapedDots(params.getArgs().getScore()))
				.ttlSupplier(createTtlSupplier(params.getExpire(), fullFormat))
				.metricsJedisClientSupplier(jedisClientSuppliers.get("metrics")).countersKey(countersKey).build();
	}

	/**
	 * Stream outputs get no old key selector, so only the current key of each event is used.
	 */
	private RedisStreamFunction createRedisStreamFunction(JobConfig jobConfig, RedisWriteConfig config) {
		log.debug("Creating RedisStreamFunction with config {}", config);
		RedisWriteConfig.RedisWriteParams params = config.getParams();
		boolean fullFormat = jobConfig.getSource().getRowFormat() == RowFormat.FULL;
		return RedisStreamFunction.builder().name(jobConfig.getName() + ":RedisStream")
				.errorHandler(createErrorHandler()).keySelector(getKeySelector(params, fullFormat))
				.mapping(parseMappings(params.getMappings(), false))
				.ttlSupplier(createTtlSupplier(params.getExpire(), fullFormat))
				.metricsJedisClientSupplier(jedisClientSuppliers.get("metrics")).countersKey(countersKey).build();
	}

	/**
	 * Resolution order: lobEnabled forces MERGE; otherwise the given strategy, or
	 * defaultJsonUpdateStrategy when it is null. MERGE then becomes NATIVE_MERGE only if
	 * useNativeJsonMerge is set and the connection reports support, and FALLBACK_MERGE otherwise;
	 * anything else becomes REPLACE.
	 */
	private RedisJsonFunction.UpdateStrategy getUpdateStrategy(JsonUpdateStrategy strategy, String connection) {
		JsonUpdateStrategy effectiveStrategy = lobEnabled ? JsonUpdateStrategy.MERGE
				: strategy != null ? strategy : defaultJsonUpdateStrategy;
		return effectiveStrategy == JsonUpdateStrategy.MERGE
				? useNativeJsonMerge && supportsJsonMerge(connection) ? RedisJsonFunction.UpdateStrategy.NATIVE_MERGE
						: RedisJsonFunction.UpdateStrategy.FALLBACK_MERGE
				: RedisJsonFunction.UpdateStrategy.REPLACE;
	}

	/**
	 * Probes the named connection once per call; a missing supplier or any exception from getting
	 * or querying the client counts as unsupported.
	 */
	private boolean supportsJsonMerge(String connection) {
		boolean result = false;
		Supplier<JedisClient> supplier = jedisClientSuppliers.get(connection);
		if (supplier != null) {
			// try-with-resources closes the probe client after the check, including when
			// supportsJsonMerge throws.
			try (JedisClient client = supplier.get()) {
				result = client.supportsJsonMerge();
			} catch (Exception e) {
				log.warn("Failed to check JSON.MERGE support for connection '{}'", connection, e);
			}
		} else {
			log.warn("Connection '{}' not configured, assuming JSON.MERGE is not supported", connection);
		}
		if (!result) {
			log.warn("Native JSON merge not supported, falling back to custom JSON merge.");
		}
		return result;
	}

	/**
	 * Without a key section the default selector is used; otherwise the key expression is
	 * evaluated against each event, with the row format passed along.
	 */
	private KeySelector<ChangeEvent, String> getKeySelector(RedisWriteConfig.RedisWriteParams params,
			boolean fullFormat) {
		KeyConfig keyConfig = params.getKey();
		if (keyConfig == null) {
			return DefaultKeySelector.builder().build();
		}
		Evaluator evaluator = createEvaluator(keyConfig.getExpression(), keyConfig.getLanguage(), keyConfig.getCache());
		return EvaluatorKeySelector.builder().evaluator(evaluator).fullFormat(fullFormat).build();
	}

	/**
	 * Returns null when no key expression is configured or rows are in full format; otherwise the
	 * same key expression is evaluated against the before image.
	 */
	private KeySelector<ChangeEvent, String> getOldKeySelector(RedisWriteConfig.RedisWriteParams params,
			boolean fullFormat) {
		KeyConfig keyConfig = params.getKey();
		if (keyConfig == null || fullFormat) {
			return null;
		}
		Evaluator evaluator = createEvaluator(keyConfig.getExpression(), keyConfig.getLanguage(), keyConfig.getCache());
		return EvaluatorKeySelector.builder().evaluator(evaluator).useBefore(true).build();
	}

	private ParentKeySelector getParentKeySelector(String keyPrefix, String parentKey, boolean useBefore) {
		return ParentKeySelector.builder().keyPrefix(keyPrefix).parentKey(parentKey).useBefore(useBefore).build();
	}

	/**
	 * Builds the raw evaluator, optionally wraps it in a cache, then validates the final
	 * evaluator, so a bad expression fails while the job is built rather than per event.
	 */
	private Evaluator createEvaluator(String expression, Language language, CacheConfig cacheConfig) {
		log.debug("Creating Evaluator for expression '{}' with language {}", expression, language);
		Evaluator evaluator = createEvaluator(expression, language);
		// Only evaluators that provide their input values can be cached; others are used unwrapped
		// even when caching is enabled, and cacheConfig must not be null because isEnabled is
		// called on it.
		if (cacheConfig.isEnabled() && evaluator instanceof ValuesProvidingEvaluator) {
			log.debug("Enabling evaluator caching with config {}", cacheConfig);
			evaluator = CachingEvaluator.builder().delegate((ValuesProvidingEvaluator) evaluator)
					.cacheSupplier(createCacheSupplier(cacheConfig))
					.cacheStatsInterval(cacheConfig.getStatsInterval())
					.build();
		}
		evaluator.validate();
		return evaluator;
	}

	/**
	 * Does no caching and no validation; callers that use it directly, such as the lookup's when
	 * condition, must validate it themselves. A null language makes the switch throw
	 * NullPointerException.
	 */
	private Evaluator createEvaluator(String expression, Language language) {
		return switch (language) {
		case JMESPATH -> JmesPathEvaluator.builder().expression(expression).build();
		case SQL -> SqliteSqlEvaluator.builder().expression(expression).build();
		};
	}

	/**
	 * Handles string and map expressions: a map expression builds one evaluator per entry,
	 * recursively, each with its own cache and validation.
	 */
	private Evaluator createEvaluator(ExpressionConfig expressionConfig, Language language,
			CacheConfig cacheConfig) {
		log.debug("Creating Evaluator with config '{}' and language {}", expressionConfig, language);
		return switch (expressionConfig) {
		case StringExpressionConfig sec -> createEvaluator(sec.getValue(), language, cacheConfig);
		case MapExpressionConfig mec -> {
			// LinkedHashMap keeps the entries in config order for MapEvaluator.
			Map<String, Evaluator> evaluators = new LinkedHashMap<>();
			for (Map.Entry<String, ExpressionConfig> entry : mec.getExpressions().entrySet()) {
				evaluators.put(entry.getKey(), createEvaluator(entry.getValue(), language, cacheConfig));
			}
			yield MapEvaluator.builder().evaluators(evaluators).build();
		}
		};
	}

	/**
	 * One cache factory shape for both evaluator caching and lookup caching: size-bounded,
	 * expiring after ttlSeconds, with statistics only when stats are enabled.
	 */
	private Supplier<Cache<@NotNull List<Object>, Object>> createCacheSupplier(CacheConfig cacheConfig) {
		return CacheSupplier.<List<Object>, Object>builder().maximumSize(cacheConfig.getMaxSize())
				.ttlSeconds(cacheConfig.getTtlSeconds())
				.recordStats(cacheConfig.getStats().isEnabled()).build();
	}

	/**
	 * Builds a new handler for each call, and returns null when the DLQ is disabled.
	 */
	private ErrorHandler<ChangeEvent> createErrorHandler() {
		return dlqEnabled ? DlqErrorHandler.builder().dlqOutputTag(dlqOutputTag).build()
				: null;
	}

	/**
	 * Returns null when no expire section is configured, so the write function gets no TTL
	 * supplier.
	 */
	@Nullable
	private TtlSupplier createTtlSupplier(ExpireConfig expireConfig, boolean fullFormat) {
		return switch (expireConfig) {
		case null -> null;
		// A static expire uses a fixed number of seconds for every key.
		case StaticExpireConfig sec -> StaticTtlSupplier.builder().ttlSeconds(sec.getValue()).build();
		// A dynamic expire evaluates an expression per event, with caching and validation as in
		// createEvaluator.
		case DynamicExpireConfig dec -> EvaluatorTtlSupplier.builder()
				.evaluator(createEvaluator(dec.getExpression(), dec.getLanguage(), dec.getCache())).fullFormat(fullFormat)
				.build();
		};
	}

	/**
	 * Matches a dot only when the preceding character is not a backslash (negative lookbehind).
	 */
	private static final Pattern DOT_SPLIT_PATTERN = Pattern.compile("(?<!\\\\)\\.");

	/**
	 * Splits a dot-delimited path string into segments, to support keys
	 * or field names that contain escaped dots and must not be split.
	 * <p>
	 * A dot preceded by a backslash is treated as a literal dot and is not a
	 * separator. The returned segments have the leading backslash of each escaped
	 * dot removed.
	 *
	 * @param path dot-delimited path string, possibly containing escaped dots
	 * @return array of path segments with escaped dots unescaped
	 */
	private static String[] splitOnUnescapedDots(String path) {
		// Pattern.split drops trailing empty strings, so "a." gives [a]; each escaped "\." in a
		// segment is then turned into a plain dot.
		return Arrays.stream(DOT_SPLIT_PATTERN.split(path)).map(s -> s.replace("\\.", ".")).toArray(String[]::new);
	}

	/**
	 * Converts raw mappings from the user configuration into source field
	 * names mapped to target field paths. When {@code nested} is set, each
	 * target is split on unescaped dots so that field names may contain
	 * escaped dots (e.g {@code \\.}).
	 *
	 * @param mappings raw mapping entries: plain {@link String}s (identity
	 *                 mapping, e.g {@code name}) and {@link Map}s
	 *                 (source-to-target rename, e.g {@code -ownerName:
	 *                 fullName}).
	 * @param nested   whether targets are split into nested paths
	 * @return an ordered map of source field names to target field paths, or
	 *         {@code null} if {@code mappings} is {@code null} or empty or no
	 *         mapping was added
	 */
	@SuppressWarnings("unchecked")
	private static Map<String, String[]> parseMappings(List<Object> mappings, boolean nested) {
		if (mappings == null || mappings.isEmpty()) {
			return null;
		}
		Map<String, String[]> result = new LinkedHashMap<>();
		for (Object mapping : mappings) {
			// A plain string maps a field to itself, e.g. "name" gives name -> [name].
			if (mapping instanceof String fieldName) {
				result.put(fieldName, new String[] { fieldName });
			} else if (mapping instanceof Map) {
				// A map entry renames source to target; a later duplicate source key overwrites
				// the earlier target but keeps the first position in the LinkedHashMap.
				for (Map.Entry<String, Object> e : ((Map<String, Object>) mapping).entrySet()) {
					if (nested) {
						String[] targetPath = splitOnUnescapedDots(String.valueOf(e.getValue()));
						result.put(e.getKey(), targetPath);
					} else {
						// Without nesting the target stays whole even if it contains dots, and
						// non-string values go through String.valueOf.
						result.put(e.getKey(), new String[] {String.valueOf(e.getValue())});
					}
				}
			}
		}
		// Entries that are neither strings nor maps are skipped, so a list of only such entries
		// also yields null.
		return result.isEmpty() ? null : result;
	}

	private static String[] parsePath(String path) {
		// "$" means the document root (no segments); otherwise the first two characters are
		// dropped and the rest is split on dots, e.g. "$.items.list" gives [items, list].
		return path.equals("$") ? new String[0] : path.substring(2).split("\\.");
	}

	private static String quoteSqlIdentifier(String identifier) {
		// Doubling each backtick and wrapping in backticks keeps any job name a single SQL
		// identifier.
		return "`" + identifier.replace("`", "``") + "`";
	}

	/**
	 * Value returned by buildFromConfig; predicate is null for a default source job.
	 */
	@Data
	@AllArgsConstructor
	@Builder
	public static class Result {
		private final Transformer<ChangeEvent, RedisCommand<?>, DlqMessage> transformer;
		@Nullable
		private final Predicate<ChangeEvent> predicate;
	}

	/**
	 * Supplies the event caches held in the SQL processor's InstanceRegistry; it implements
	 * Serializable so the supplier itself can be serialized with objects that hold it.
	 */
	private static class InstanceRegistryCacheSupplier<K, V> implements Supplier<Cache<K, V>>, Serializable {

		private static final long serialVersionUID = 1L;

		@Override
		public Cache<K, V> get() {
			// Each call builds a fresh cache holding at most 20000 events, each expiring 30
			// seconds after it is written.
			return CacheBuilder.newBuilder().maximumSize(20000L).expireAfterWrite(30L, TimeUnit.SECONDS).build();
		}

	}

}
