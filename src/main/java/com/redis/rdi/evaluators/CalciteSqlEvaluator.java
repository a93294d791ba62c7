/*
 * Evaluates one SQL expression against a single-row table built from input values, using an
 * embedded Calcite JDBC connection. On first use it opens the connection and parses the expression
 * to find the simple identifiers it references, and splits each name on dots into a path for
 * reading nested input maps. Each evaluation puts those values into an in-memory table registered
 * as "data" and runs a reused prepared SELECT of the expression. The table's column types come
 * from the Java types of the values present when the statement is prepared. All connection state
 * is transient and rebuilt lazily, while close and validate release it.
 */
package com.redis.rdi.evaluators;

import java.io.Serial;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

import org.apache.calcite.DataContext;
import org.apache.calcite.config.Lex;
import org.apache.calcite.jdbc.CalciteConnection;
import org.apache.calcite.linq4j.Enumerable;
import org.apache.calcite.linq4j.Linq4j;
import org.apache.calcite.rel.type.RelDataType;
import org.apache.calcite.rel.type.RelDataTypeFactory;
import org.apache.calcite.runtime.CalciteException;
import org.apache.calcite.schema.ScannableTable;
import org.apache.calcite.schema.SchemaPlus;
import org.apache.calcite.schema.impl.AbstractTable;
import org.apache.calcite.sql.SqlCall;
import org.apache.calcite.sql.SqlIdentifier;
import org.apache.calcite.sql.SqlNode;
import org.apache.calcite.sql.parser.SqlParseException;
import org.apache.calcite.sql.parser.SqlParser;
import org.apache.calcite.sql.type.SqlTypeName;
import org.apache.calcite.sql.util.SqlBasicVisitor;
import org.apache.calcite.sql.validate.SqlConformanceEnum;
import org.apache.flink.annotation.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluates Calcite SQL expressions against Java maps.
 *
 * To limit the number of times a statement has to be prepared, the prepared
 * statement is kept and reused. The set of columns referenced in the provided
 * expression is inferred before the statement is prepared. However, if values
 * of a different type are provided at runtime for the inferred columns, then
 * the statement will be re-prepared with the SQL types of the current values.
 *
 * Extra function libraries are enabled through the connection's "fun"
 * property.
 */
@Getter
@Builder
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@ToString
public class CalciteSqlEvaluator implements ValuesProvidingEvaluator, Serializable, AutoCloseable {

    @Serial
    private static final long serialVersionUID = 1L;
    private static final Logger LOG = LoggerFactory.getLogger(CalciteSqlEvaluator.class);

    /**
     * Used as the single item of a SELECT list, wrapped in parentheses, both when parsed for
     * column names and when prepared.
     */
    private final String expression;
    @Builder.Default
    private final Lex lex = Lex.JAVA;
    @Builder.Default
    private final SqlConformanceEnum conformance = SqlConformanceEnum.LENIENT;
    @Builder.Default
    private final List<String> libraries = List.of("standard", "bigquery");

    /**
     * Null until the first ensureConnection and again after any close. A non-null connection also
     * means columnNames and columnPaths were computed, because a parse failure closes it.
     */
    @VisibleForTesting
    @Getter(AccessLevel.PACKAGE)
    private transient Connection connection;
    private transient PreparedStatement preparedStatement;
    /**
     * Distinct simple identifiers in first-seen order; position i of a values list belongs to
     * columnNames.get(i).
     */
    private transient List<String> columnNames;
    /**
     * Same order as columnNames, each split on dots, e.g. "user.id" becomes ["user", "id"].
     */
    private transient List<String[]> columnPaths;
    /**
     * Created with the statement after a fresh connection and kept across re-prepares; only its
     * values change between executions.
     */
    private transient DataTable dataTable;

    /**
     * Leaves all transient state null; nothing connects until evaluate, getValues or validate
     * runs.
     */
    public CalciteSqlEvaluator(String expression, Lex lex, SqlConformanceEnum conformance, List<String> libraries) {
        this.expression = expression;
        this.lex = lex;
        this.conformance = conformance;
        this.libraries = libraries;
    }

    @Override
    public Object evaluate(Map<String, Object> data) throws Exception {
        return evaluate(getValues(data));
    }

    @Override
    public Object evaluate(List<Object> values) throws Exception {
        ensureConnection();
        Map<String, Object> rowValues = new HashMap<>();
        // A null list gives an empty map, so every column is scanned as null, and is typed ANY if
        // the table is created now.
        if (values != null) {
            for (int i = 0; i < values.size(); i++) {
                // Values must be in columnNames order and no longer than it, as getValues produces
                // them.
                rowValues.put(columnNames.get(i), values.get(i));
            }
        }
        // Only the first call after connecting builds the table and statement, so that row's
        // values fix the column types.
        ensurePreparedStatement(rowValues);
        dataTable.setValues(rowValues);
        try {
            return executePreparedStatement();
        } catch (ClassCastException | CalciteException e) {
            LOG.debug("Schema change detected, re-preparing statement: {}", e.getMessage());
            ensurePreparedStatementClosed();
            prepareStatement();
            return executePreparedStatement();
        }
    }

    @Override
    public List<Object> getValues(Map<String, Object> data) throws Exception {
        ensureConnection();

        // Connecting first is required because columnPaths are computed there.
        return EvaluatorUtils.extractValuesFromPaths(data, columnPaths);
    }

    @Override
    public void validate() throws ValidationException {
        try {
            // Opening the connection parses the expression, and a parse failure arrives as the
            // SQLException wrapped below.
            ensureConnection();
        } catch (SQLException e) {
            throw new ValidationException("Invalid SQL expression " + expression, e);
        } finally {
            try {
                // The connection is always released, and a later evaluate reconnects; close errors
                // are logged so they cannot replace the validation result.
                ensureClosed();
            } catch (Exception e) {
                LOG.warn("Failed to close connection after validation", e);
            }
        }
    }

    @Override
    public void close() throws Exception {
        ensureClosed();
    }

    private void ensureConnection() throws SQLException {
        if (connection == null) {
            Properties info = new Properties();
            info.setProperty("lex", lex.name());
            info.setProperty("conformance", conformance.name());
            info.setProperty("fun", String.join(",", libraries));
            // With no model the root schema starts empty; the "data" table is added when the
            // statement is first prepared.
            connection = DriverManager.getConnection("jdbc:calcite:", info);
            try {
                columnNames = extractColumnNames();
                columnPaths = columnNames.stream().map(name -> name.split("\\.")).toList();
            } catch (SqlParseException e) {
                // Parse errors are rethrown as SQLException so validate reports them as
                // ValidationException. The connection is closed, so the next call parses again.
                ensureConnectionClosed();
                throw new SQLException("Failed to parse SQL expression " + expression, e);
            }
        }
    }

    private List<String> extractColumnNames() throws SqlParseException {
        // Same wrapping as the prepared statement, so the parser sees the expression in the same
        // position.
        String sql = "SELECT (" + expression + ")";
        SqlParser.Config config = SqlParser.config().withLex(lex).withConformance(conformance);
        SqlParser parser = SqlParser.create(sql, config);

        SqlNode query = parser.parseQuery();
        // Deduplicates repeated references while keeping first-seen order, e.g. "a + b * a" gives
        // [a, b].
        Set<String> columnNames = new LinkedHashSet<>();
        query.accept(new SqlBasicVisitor<Void>() {

            @Override
            public Void visit(SqlIdentifier identifier) {
                // Compound identifiers such as t.x and star references are not recorded as
                // columns.
                if (identifier.isSimple() && !identifier.isStar()) {
                    columnNames.add(identifier.getSimple());
                }
                return null;
            }

            @Override
            public Void visit(SqlCall call) {
                // Operands may be null and are skipped before recursing.
                for (SqlNode operand : call.getOperandList()) {
                    if (operand != null) {
                        operand.accept(this);
                    }
                }
                return null;
            }
        });

        return new ArrayList<>(columnNames);
    }

    private void ensurePreparedStatement(Map<String, Object> rowValues) throws SQLException {
        if (preparedStatement == null) {
            LOG.debug("Creating data table with column names {}", columnNames);
            dataTable = new DataTable(columnNames, rowValues);
            SchemaPlus rootSchema = connection.unwrap(CalciteConnection.class).getRootSchema();
            // The name must match the FROM clause built in prepareStatement.
            rootSchema.add("data", dataTable);
            prepareStatement();
        }
    }

    private void prepareStatement() throws SQLException {
        // The result is aliased so executePreparedStatement can read it by name; the table holds
        // one row anyway.
        String sql = "SELECT (" + expression + ") AS `result` FROM data LIMIT 1";
        LOG.debug("Preparing statement '{}'", sql);
        preparedStatement = connection.prepareStatement(sql);
    }

    private Object executePreparedStatement() throws SQLException {
        try (ResultSet rs = preparedStatement.executeQuery()) {
            // Returns null when the query yields no row.
            return rs.next() ? rs.getObject("result") : null;
        }
    }

    private void ensureClosed() throws SQLException {
        try {
            // The connection is closed even if closing the statement throws.
            ensurePreparedStatementClosed();
        } finally {
            ensureConnectionClosed();
        }
    }

    private void ensurePreparedStatementClosed() throws SQLException {
        if (preparedStatement != null) {
            try {
                preparedStatement.close();
            } finally {
                // Reset in finally so a failed close still lets the next call rebuild the
                // statement.
                preparedStatement = null;
            }
        }
    }

    private void ensureConnectionClosed() throws SQLException {
        if (connection != null) {
            try {
                connection.close();
            } finally {
                connection = null;
            }
        }
    }

    private static class DataTable extends AbstractTable implements ScannableTable {

        private final List<String> columnNames;
        /**
         * Volatile, so each write through setValues is seen by later reads on any thread.
         */
        private volatile Map<String, Object> values;

        public DataTable(List<String> columnNames, Map<String, Object> values) {
            this.columnNames = columnNames;
            this.values = values;
        }

        public void setValues(Map<String, Object> values) {
            this.values = values;
        }

        @Override
        public RelDataType getRowType(RelDataTypeFactory typeFactory) {
            RelDataTypeFactory.Builder builder = typeFactory.builder();
            for (String columnName : columnNames) {
                // Every column is nullable, and its type follows the value held now, so setting
                // values of other types changes the row type.
                RelDataType type = typeFactory.createSqlType(inferSqlType(values.get(columnName)));
                builder.add(columnName, typeFactory.createTypeWithNullability(type, true));
            }
            return builder.build();
        }

        @Override
        public Enumerable<Object[]> scan(DataContext dataContext) {
            // Row positions follow columnNames order; keys missing from the map become null.
            Object[] row = new Object[columnNames.size()];
            for (int i = 0; i < columnNames.size(); i++) {
                row[i] = values.get(columnNames.get(i));
            }
            return Linq4j.singletonEnumerable(row);
        }

        /**
         * Types not listed, such as BigDecimal or nested maps, fall to ANY, just like null.
         */
        private SqlTypeName inferSqlType(Object value) {
            return switch (value) {
            case null -> SqlTypeName.ANY;
            case String s -> SqlTypeName.VARCHAR;
            case Byte b -> SqlTypeName.TINYINT;
            case Short s -> SqlTypeName.SMALLINT;
            case Integer i -> SqlTypeName.INTEGER;
            case Long l -> SqlTypeName.BIGINT;
            case Double d -> SqlTypeName.DOUBLE;
            case Float f -> SqlTypeName.FLOAT;
            case Boolean b -> SqlTypeName.BOOLEAN;
            default -> SqlTypeName.ANY;
            };
        }

    }

}
