/*
 * Derives an expiry value for each change event by passing the event's map form to the Evaluator
 * and checking what comes back. A null result becomes 0, a non-negative Number is returned as a
 * long, and anything else raises TtlSupplierException. close forwards to the evaluator only when
 * it is AutoCloseable.
 */
package com.redis.rdi.ttlsuppliers;

import com.redis.rdi.evaluators.Evaluator;
import com.redis.rdi.models.ChangeEvent;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Builder
@Getter
@ToString
@AllArgsConstructor
public class EvaluatorTtlSupplier implements TtlSupplier, AutoCloseable {
    private static final long serialVersionUID = 1L;

    private static final Logger LOG = LoggerFactory.getLogger(EvaluatorTtlSupplier.class);

    private final Evaluator evaluator;

    @Builder.Default private final boolean fullFormat = false;

    @Override
    public long getTtl(ChangeEvent event) throws Exception {
        if (event == null) {
            throw new IllegalArgumentException("event cannot be null");
        }

        Map<String, Object> data = event.getValue(fullFormat);
        LOG.trace("Evaluating TTL from event data {}", data);
        Object result = evaluator.evaluate(data);

        if (result == null) {
            return 0L;
        }

        // longValue truncates, so a Double 3.7 yields 3, while a String such as "60" is not a
        // Number and falls through to the exception.
        if (result instanceof Number number && number.longValue() >= 0L) {
            return number.longValue();
        }

        throw new TtlSupplierException("Expire value must be a non-negative integer");
    }

    @Override
    public void close() throws Exception {
        if (evaluator instanceof AutoCloseable closeableEvaluator) {
            closeableEvaluator.close();
        }
    }
}
