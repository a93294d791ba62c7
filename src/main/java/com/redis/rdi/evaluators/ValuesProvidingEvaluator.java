/*
 * Splits evaluation into extracting input values and then evaluating those values.
 */
package com.redis.rdi.evaluators;

import java.util.List;
import java.util.Map;

public interface ValuesProvidingEvaluator extends Evaluator {
  List<Object> getValues(Map<String, Object> inputMap) throws Exception;

  Object evaluate(List<Object> values) throws Exception;
}
