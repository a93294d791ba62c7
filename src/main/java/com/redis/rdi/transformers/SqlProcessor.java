package com.redis.rdi.transformers;

import com.redis.rdi.functions.NamedProcessFunction;
import com.redis.rdi.models.ChangeEvent;
import com.redis.rdi.models.serializers.AbstractRecordSerializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

import org.apache.flink.streaming.api.datastream.DataStream;
import org.apache.flink.table.api.DataTypes;
import org.apache.flink.table.api.Schema;
import org.apache.flink.table.api.Table;
import org.apache.flink.table.api.TableDescriptor;
import org.apache.flink.table.api.bridge.java.StreamTableEnvironment;
import org.apache.flink.table.runtime.typeutils.ExternalTypeInfo;
import org.apache.flink.table.types.DataType;
import org.apache.flink.table.types.logical.utils.LogicalTypeParser;
import org.apache.flink.table.types.utils.TypeConversions;
import org.apache.flink.types.Row;

/**
 * Runs a Flink SQL query over a stream. The input function turns each element into changelog rows
 * of the configured columns plus a trailing {@code __metadata} column; the rows become the table
 * {@code tableName}, the lookup tables are registered beside it, and the query's result rows go
 * through the output function.
 */
@Builder
@Getter
@ToString
@AllArgsConstructor
public class SqlProcessor<I, O, E> implements Processor<I, O, E> {

    public static final String METADATA_FIELD = "__metadata";
    public static final Set<String> SPECIAL_FIELDS = Set.of(METADATA_FIELD);

    private final String name;
    private final String query;
    private final String tableName;
    private final List<String> columnNames;
    private final Map<String, String> columnTypes;
    private final List<String> keyNames;
    private final List<LookupTable> lookupTables;
    private final NamedProcessFunction<I, Row> inputFunction;
    private final NamedProcessFunction<Row, O> outputFunction;
    /**
     * With key metadata, {@code __metadata} holds the event key as a string; otherwise the event.
     */
    private final boolean keyMetadata;
    @ToString.Exclude
    private final transient StreamTableEnvironment tableEnv;

    @Override
    public Result<O, E> process(DataStream<I> inputStream) {
        List<DataTypes.Field> fields = new ArrayList<>();
        for (String column : columnNames) {
            fields.add(DataTypes.FIELD(column, columnType(columnTypes.get(column), keyNames.contains(column))));
        }
        fields.add(DataTypes.FIELD(METADATA_FIELD, keyMetadata
                ? DataTypes.STRING()
                : DataTypes.RAW(ChangeEvent.class, new AbstractRecordSerializer<>(ChangeEvent.class))));
        DataType rowType = DataTypes.ROW(fields);

        DataStream<Row> rows = inputStream
                .process(inputFunction, ExternalTypeInfo.of(rowType))
                .name(inputFunction.getName());
        Schema.Builder schema = Schema.newBuilder().fromRowDataType(rowType);
        if (!keyNames.isEmpty()) {
            schema.primaryKey(keyNames);
        }
        tableEnv.createTemporaryView(tableName, tableEnv.fromChangelogStream(rows, schema.build()));

        for (LookupTable lookupTable : lookupTables) {
            tableEnv.createTemporaryTable(lookupTable.getTableName(), lookupTable.toDescriptor());
        }

        Table result = tableEnv.sqlQuery(query);
        DataStream<O> mainStream = tableEnv.toChangelogStream(result)
                .process(outputFunction)
                .name(outputFunction.getName());
        // The row functions report no errors of their own.
        return new Result<>(mainStream, null);
    }

    /**
     * The column's type; a key column is NOT NULL, as a primary key needs.
     */
    private static DataType columnType(String sqlType, boolean key) {
        DataType type = TypeConversions.fromLogicalToDataType(
                LogicalTypeParser.parse(sqlType, SqlProcessor.class.getClassLoader()));
        return key ? type.notNull() : type;
    }

    /**
     * A table the query may join, read through the connector its properties name.
     */
    @Builder
    @Getter
    @ToString
    @AllArgsConstructor
    public static class LookupTable {
        private final String tableName;
        private final List<String> columnNames;
        private final Map<String, String> columnTypes;
        private final List<String> keyNames;
        /**
         * Connector options, {@code connector} among them.
         */
        @ToString.Exclude
        private final Map<String, String> properties;

        TableDescriptor toDescriptor() {
            Schema.Builder schema = Schema.newBuilder();
            columnNames.forEach(column -> schema.column(column,
                    columnType(columnTypes.get(column), keyNames != null && keyNames.contains(column))));
            if (keyNames != null && !keyNames.isEmpty()) {
                schema.primaryKey(keyNames);
            }
            TableDescriptor.Builder descriptor = TableDescriptor.forConnector(properties.get("connector"))
                    .schema(schema.build());
            properties.forEach((key, value) -> {
                if (!key.equals("connector")) {
                    descriptor.option(key, value);
                }
            });
            return descriptor.build();
        }
    }
}
