package com.redis.rdi.evaluators;

import java.util.Map;

/**
 * An evaluator evaluates an expression against input data and outputs a single
 * result.
 *
 * If the expression is invalid, then validate() must throw a
 * ValidationException.
 */
public interface Evaluator {

    Object evaluate(Map<String, Object> data) throws Exception;

    void validate() throws ValidationException;

    /**
     * Unchecked, so callers of validate are not forced to catch it.
     */
    static class ValidationException extends RuntimeException {

        public ValidationException(String message, Throwable cause) {
            super(message, cause);
        }

    }

}
