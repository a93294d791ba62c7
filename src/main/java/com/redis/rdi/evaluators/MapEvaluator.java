package com.redis.rdi.evaluators;

import com.redis.rdi.common.CloseableCloser;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

/**
 * Evaluates a map of named expressions, returning a map with evaluated values.
 *
 * <p>Each key in a map evaluator configuration represents a series, and its evaluator calculates
 * the series value from the input.
 */
@AllArgsConstructor
@Builder
@Getter
@ToString
public class MapEvaluator implements Evaluator, Serializable, AutoCloseable {

  private static final long serialVersionUID = 1L;

  private final Map<String, Evaluator> evaluators;

  @Override
  public Object evaluate(Map<String, Object> inputMap) throws Exception {
    // The LinkedHashMap keeps result keys in the iteration order of evaluators. A null result is
    // stored under its key, and the first exception aborts the whole evaluation.
    Map<String, Object> result = new LinkedHashMap<>();

    for (Map.Entry<String, Evaluator> entry : evaluators.entrySet()) {
      Object value = entry.getValue().evaluate(inputMap);
      result.put(entry.getKey(), value);
    }

    return result;
  }

  @Override
  public void validate() throws ValidationException {
    for (Map.Entry<String, Evaluator> entry : evaluators.entrySet()) {
      try {
        entry.getValue().validate();
      } catch (ValidationException e) {
        // Stops at the first invalid entry and adds its key to the message.
        throw new ValidationException("Invalid expression for key " + entry.getKey(), e);
      }
    }
  }

  @Override
  public void close() throws Exception {
    try (CloseableCloser closer = new CloseableCloser()) {
      // Only AutoCloseable evaluators are handed to the closer, which is itself closed when the
      // loop ends.
      for (Evaluator v : evaluators.values()) {
        if (v instanceof AutoCloseable) {
          closer.close((AutoCloseable) v);
        }
      }
    }
  }
}
