/*
 * Derives a record's key by passing a map view of the event's data to an Evaluator and converting
 * the result to a string. The fullFormat and useBefore flags pick which view the evaluator
 * receives. Closing the selector closes the evaluator when it supports closing.
 */
package com.redis.rdi.keyselectors;

import com.redis.rdi.evaluators.Evaluator;
import com.redis.rdi.models.ChangeEvent;
import com.redis.rdi.utils.StringUtils;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.ToString;

import org.apache.flink.api.java.functions.KeySelector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Builder
@AllArgsConstructor
@ToString
@Getter
public class EvaluatorKeySelector implements KeySelector<ChangeEvent, String>, AutoCloseable {

    private static final long serialVersionUID = 1L;

    private static final Logger LOG = LoggerFactory.getLogger(EvaluatorKeySelector.class);

    private final Evaluator evaluator;

    @Builder.Default
    private final boolean fullFormat = false;

    @Builder.Default
    private final boolean useBefore = false;

    @Override
    public String getKey(ChangeEvent event) throws Exception {

        if (event == null) {
            throw new IllegalArgumentException("event cannot be null");
        }

        Map<String, Object> data = event.getValue(this.fullFormat, this.useBefore);
        LOG.trace("Evaluating key from event data {}", data);
        Object keyValue = this.evaluator.evaluate(data);

        // A null result from the evaluator returns a null key rather than the text "null".
        return keyValue != null ? StringUtils.valueOf(keyValue) : null;
    }

    /**
     * This does nothing when the evaluator does not implement AutoCloseable.
     */
    @Override
    public void close() throws Exception {

        if (this.evaluator instanceof AutoCloseable) {
            ((AutoCloseable) this.evaluator).close();
        }
    }
}
