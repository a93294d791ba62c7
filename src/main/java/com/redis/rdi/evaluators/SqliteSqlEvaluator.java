/*
 * Evaluates an SQL expression inside an in-memory SQLite database, using values taken from a
 * nested input map. On first use the expression is parsed to find its column references, and each
 * one is split on dots into a path. getValues reads those paths from the input, and evaluate binds
 * the values in that order as parameters of a one-row WITH query that wraps the expression. The
 * connection, the parsed columns and the prepared statement are built lazily and cleared by close,
 * so the evaluator rebuilds them after closing or deserialization.
 */
package com.redis.rdi.evaluators;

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
import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExpressionVisitorAdapter;
import net.sf.jsqlparser.expression.JsonFunction;
import net.sf.jsqlparser.expression.JsonKeyValuePair;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;

import org.apache.flink.annotation.VisibleForTesting;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Evaluates SQLite SQL expressions against Map<String, Object> data.
 *
 * <p>This implementation uses an SQLite in-memory database with JDBC.
 *
 * <p>Example expressions:
 *
 * <ul>
 *   <li>{@code upper(`after.name`)}
 *   <li>{@code `after.price` * 1.1}
 * </ul>
 *
 * Nested maps can be accessed via dot-delineated back ticked paths
 *
 * <p>For example, if the input map is
 *
 * <pre>
 *   { "after": { "id" : "id1"} }
 * </pre>
 *
 * Then the expression <code>"upper(`after.id`)"</code> will evaluate to "ID1".
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Builder
@Getter
@ToString
public class SqliteSqlEvaluator implements ValuesProvidingEvaluator, Serializable, AutoCloseable {

  private static final long serialVersionUID = 1L;
  private static final Logger LOG = LoggerFactory.getLogger(SqliteSqlEvaluator.class);

  /**
   * The expression is the only serialized state; every transient field below is rebuilt from it on
   * demand.
   */
  private final String expression;

  @VisibleForTesting
  @Getter(AccessLevel.PACKAGE)
  private transient Connection connection;

  private transient PreparedStatement preparedStatement;
  /**
   * Unique column references in first-seen order; index i here matches index i of the values list
   * and JDBC parameter i + 1.
   */
  private transient List<String> columnNames;
  /**
   * Each column name split on dots, so "after.id" becomes ["after", "id"] for reading nested maps.
   */
  private transient List<String[]> columnPaths;

  /**
   * Creates a SqliteSqlEvaluator with the specified expression.
   *
   * <p>The expression is wrapped in a full SELECT statement. It can reference columns from the
   * input data using dot-delineated back ticked paths.
   *
   * @param expression SQL expression string
   */
  public SqliteSqlEvaluator(String expression) {
    this.expression = expression;
  }

  @Override
  public Object evaluate(Map<String, Object> inputMap) throws Exception {
    // Routing through getValues keeps both evaluate methods on the same column order.
    List<Object> values = getValues(inputMap);
    return evaluate(values);
  }

  @Override
  public Object evaluate(List<Object> values) throws Exception {
    // The connection must exist first because it also fills columnNames, which the loop below
    // indexes.
    ensureConnection();
    Map<String, Object> dataMap = new HashMap<>();
    // The values list must be in columnNames order and no longer than it; a null list leaves every
    // parameter bound to null.
    if (values != null) {
      for (int i = 0; i < values.size(); i++) {
        dataMap.put(columnNames.get(i), values.get(i));
      }
    }
    // The statement is prepared once and reused, so later calls only rebind parameters.
    ensurePreparedStatement();
    return executePreparedStatement(dataMap);
  }

  @Override
  public List<Object> getValues(Map<String, Object> inputMap) throws Exception {
    ensureConnection();
    return EvaluatorUtils.extractValuesFromPaths(inputMap, columnPaths);
  }

  @Override
  public void validate() throws ValidationException {
    try {
      // This only checks that the driver loads and that JSqlParser accepts the expression; the SQL
      // statement itself is not prepared here.
      ensureConnection();
    } catch (SQLException e) {
      throw new ValidationException("Invalid SQL expression " + expression, e);
    } finally {
      try {
        // Always closing afterwards means a later evaluate opens a fresh connection, and a failure
        // to close is logged so it cannot hide the validation result.
        ensureClosed();
      } catch (SQLException e) {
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
      try {
        Class.forName("org.sqlite.JDBC");
      } catch (ClassNotFoundException e) {
        throw new SQLException("SQLite JDBC driver not found", e);
      }
      // Each evaluator gets its own private in-memory database, which is discarded when the
      // connection closes.
      connection = DriverManager.getConnection("jdbc:sqlite::memory:");
      try {
        columnNames = extractColumnNames();
        columnPaths = columnNames.stream().map(c -> c.split("\\.")).toList();
        LOG.debug("Discovered column names {}", columnNames);
      } catch (JSQLParserException e) {
        // The connection is closed, so the next call parses again and reports the same error.
        ensureConnectionClosed();
        throw new SQLException("Failed to parse SQL expression " + expression, e);
      }
    }
  }

  private ArrayList<String> extractColumnNames() throws JSQLParserException {
    // A LinkedHashSet drops repeated references, so "`a.x` + `a.x` * 2" yields the single column
    // "a.x".
    Expression expr = CCJSqlParserUtil.parseExpression(expression);
    Set<String> columnNames = new LinkedHashSet<>();
    expr.accept(
        new ExpressionVisitorAdapter<Void>() {
          @Override
          public <S> Void visit(Column column, S parameters) {
            String columnName = column.getColumnName();
            // Remove surrounding backticks or double quotes from column names
            if ((columnName.startsWith("`") && columnName.endsWith("`"))
                || (columnName.startsWith("\"") && columnName.endsWith("\""))) {
              // Strips the quoting, so "`after.id`" becomes "after.id"; names that are blank after
              // this are skipped.
              columnName = columnName.substring(1, columnName.length() - 1);
            }
            if (!columnName.trim().isEmpty()) {
              columnNames.add(columnName);
            }
            return null;
          }

          @Override
          public <S> Void visit(JsonFunction jsonFunction, S parameters) {
            // Values of JSON key-value pairs that are expressions are visited with this same
            // visitor, so column references inside them are collected too.
            List<JsonKeyValuePair> keyValuePairs = jsonFunction.getKeyValuePairs();
            if (keyValuePairs != null) {
              for (JsonKeyValuePair kvp : keyValuePairs) {
                Object value = kvp.getValue();
                if (value instanceof Expression) {
                  ((Expression) value).accept(this, parameters);
                }
              }
            }
            return null;
          }
        },
        null);
    return new ArrayList<>(columnNames);
  }

  private void ensurePreparedStatement() throws SQLException {
    if (preparedStatement == null) {
      prepareStatement();
    }
  }

  private void prepareStatement() throws SQLException {
    // Without columns the query is just, for example, "SELECT upper('a') AS `result`", with no
    // parameters.
    if (columnNames.isEmpty()) {
      // No column references, just execute the expression directly
      String sql = "SELECT " + expression + " AS `result`";
      LOG.debug("Preparing statement '{}'", sql);
      preparedStatement = connection.prepareStatement(sql);
    } else {
      // For the columns after.id and after.price this builds "WITH data(`after.id`, `after.price`)
      // AS (SELECT ?, ?) SELECT <expression> AS `result` FROM data", so backticked paths in the
      // expression resolve to the CTE columns.
      StringBuilder sql = new StringBuilder("WITH data(");
      for (int i = 0; i < columnNames.size(); i++) {
        if (i > 0) {
          sql.append(", ");
        }
        sql.append("`").append(columnNames.get(i)).append("`");
      }
      sql.append(") AS (SELECT ");
      for (int i = 0; i < columnNames.size(); i++) {
        if (i > 0) {
          sql.append(", ");
        }
        sql.append("?");
      }
      sql.append(") SELECT ");
      sql.append(expression);
      sql.append(" AS `result` FROM data");
      LOG.debug("Preparing statement '{}'", sql.toString());
      preparedStatement = connection.prepareStatement(sql.toString());
    }
  }

  private Object executePreparedStatement(Map<String, Object> dataMap) throws SQLException {
    for (int i = 0; i < columnNames.size(); i++) {
      // JDBC parameters are 1-based, and a column missing from dataMap is bound as null.
      preparedStatement.setObject(i + 1, dataMap.get(columnNames.get(i)));
    }

    try (ResultSet rs = preparedStatement.executeQuery()) {
      // The CTE yields a single row, so only the first row is read; if there is none, null is
      // returned.
      if (rs.next()) {
        return rs.getObject("result");
      } else {
        return null;
      }
    }
  }

  private void ensureClosed() throws SQLException {
    try {
      // The statement is closed before the connection, and the finally block still closes the
      // connection if closing the statement throws.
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
        // The field is cleared even when close fails, so the next use prepares a new statement
        // instead of reusing a broken one.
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
}
