package com.redis.rdi.evaluators;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.redis.rdi.utils.MapUtils;

import io.burt.jmespath.Expression;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * Evaluates JMESPath expressions.
 *
 * <p>Supports:
 *
 * <ul>
 *   <li>Basic field access: {@code id}, {@code user.name}, {@code orders[0]}
 *   <li>Built-in JMESPath operators
 *   <li>Custom functions
 * </ul>
 */
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Builder
@Getter
@ToString
public class JmesPathEvaluator implements ValuesProvidingEvaluator, Serializable {

  private static final long serialVersionUID = 1L;

  private final String expression;
  /**
   * These fields are transient, so they are null after deserialization and ensureInitialized
   * rebuilds them from expression on first use.
   */
  private transient ObjectMapper objectMapper;
  private transient Expression<JsonNode> compiledExpression;
  private transient List<String[]> columnPaths;

  /**
   * Creates a JmesPathEvaluator with the specified expression.
   *
   * @param expression JMESPath expression string
   */
  public JmesPathEvaluator(String expression) {
    this.expression = expression;
  }

  @Override
  public Object evaluate(Map<String, Object> inputMap) throws Exception {
    ensureInitialized();
    return searchTreeValue(inputMap);
  }

  @Override
  public Object evaluate(List<Object> values) {
    // Builds a nested map from positional values: value i goes to columnPaths.get(i), so values
    // must follow the order getValues returns. Nulls are skipped, so their paths stay absent.
    ensureInitialized();
    Map<String, Object> inputMap = new HashMap<>();
    for (int i = 0; i < values.size(); i++) {
      if (values.get(i) != null) {
        MapUtils.setFieldValue(inputMap, columnPaths.get(i), values.get(i));
      }
    }
    return searchTreeValue(inputMap);
  }

  @Override
  public List<Object> getValues(Map<String, Object> inputMap) {
    ensureInitialized();
    return EvaluatorUtils.extractValuesFromPaths(inputMap, columnPaths);
  }

  @Override
  public void validate() throws ValidationException {
    try {
      ensureInitialized();
    } catch (Exception e) {
      throw new ValidationException("Invalid JMESPath expression " + expression, e);
    }
  }

  private void ensureInitialized() {
    // A null compiled expression means nothing has been built yet, as on first use or after
    // deserialization, or that the last compile failed.
    if (compiledExpression == null) {
      // Initialize ObjectMapper
      objectMapper = new ObjectMapper();

      // Create Jackson JMESPath runtime with our custom functions
      FieldTrackingJacksonRuntime runtime = JacksonRuntimeFactory.create();
      compiledExpression = runtime.compile(expression);
      // Read after compile. getValues and evaluate(List) share this list, so its order defines the
      // positional value layout.
      columnPaths = runtime.getFieldPaths();
    }
  }

  private Object searchTreeValue(Map<String, Object> inputMap) {
    // The search runs on a Jackson tree; the result is converted back to plain Java maps, lists,
    // strings, numbers or null.
    JsonNode tree = objectMapper.valueToTree(inputMap);
    JsonNode result = compiledExpression.search(tree);
    return objectMapper.convertValue(result, Object.class);
  }
}
