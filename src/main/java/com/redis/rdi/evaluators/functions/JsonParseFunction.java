/*
 * Implements the JMESPath function json_parse. It reads one string with Jackson into a JsonNode
 * tree and rebuilds that tree as adapter values. convertJsonNode recurses through arrays and
 * objects, keeping element and property order, and maps text, numbers, booleans and null to their
 * JMESPath counterparts. Empty input and malformed JSON both end in IllegalArgumentException.
 */
package com.redis.rdi.evaluators.functions;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.burt.jmespath.Adapter;
import io.burt.jmespath.JmesPathType;
import io.burt.jmespath.function.ArgumentConstraints;
import io.burt.jmespath.function.BaseFunction;
import io.burt.jmespath.function.FunctionArgument;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses a JSON string into JMESPath types.
 *
 * <p><strong>Usage:</strong> {@code json_parse('{"key": "value"}')} -&gt; object
 * {@code json_parse('[1, 2, 3]')} -&gt; array
 */
public class JsonParseFunction extends BaseFunction {
    /**
     * A mapper with default settings, shared by every call and used here only for reading.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    public JsonParseFunction() {
        super("json_parse", ArgumentConstraints.typeOf(JmesPathType.STRING));
    }

    @Override
    protected <T> T callFunction(Adapter<T> adapter, List<FunctionArgument<T>> arguments) {
        T arg = arguments.get(0).value();
        String jsonString = adapter.toString(arg);

        // Empty input is refused up front with its own message rather than being handed to
        // Jackson.
        if (jsonString == null || jsonString.isEmpty()) {
            throw new IllegalArgumentException("Empty JSON string");
        }

        try {
            JsonNode parsed = OBJECT_MAPPER.readTree(jsonString);
            return convertJsonNode(adapter, parsed);
        } catch (JsonProcessingException e) {
            // The message includes the entire input text.
            throw new IllegalArgumentException("Invalid JSON string " + jsonString, e);
        }
    }

    private <T> T convertJsonNode(Adapter<T> adapter, JsonNode node) {
        // A Java null node and a JSON null both become a JMESPath null.
        if (node == null || node.isNull()) {
            return adapter.createNull();
        }

        if (node.isTextual()) {
            return adapter.createString(node.asText());
        }

        if (node.isNumber()) {
            // Integral numbers stay integral, so "2" parses to 2 rather than 2.0; one outside the
            // long range fails instead of wrapping. Other numbers become doubles.
            if (node.isIntegralNumber()) {
                // longValueExact throws ArithmeticException, for example for 9223372036854775808.
                // The catch below does not handle that exception, so it escapes as is.
                return adapter.createNumber(node.bigIntegerValue().longValueExact());
            }
            // Decimals and exponent forms such as 1.5 or 1e3 become doubles, so any precision
            // beyond a double is lost.
            return adapter.createNumber(node.numberValue().doubleValue());
        }

        if (node.isBoolean()) {
            return adapter.createBoolean(node.asBoolean());
        }

        if (node.isArray()) {
            // Pre-sized to the node's element count.
            List<T> elements = new ArrayList<>(node.size());
            for (JsonNode element : node) {
                elements.add(convertJsonNode(adapter, element));
            }
            return adapter.createArray(elements);
        }

        if (node.isObject()) {
            Map<T, T> map = new LinkedHashMap<>();
            // Properties are copied in the order the Jackson object node holds them, and the
            // LinkedHashMap keeps that order.
            for (Map.Entry<String, JsonNode> entry : node.properties()) {
                T key = adapter.createString(entry.getKey());
                T value = convertJsonNode(adapter, entry.getValue());
                map.put(key, value);
            }
            return adapter.createObject(map);
        }

        // Reached by any node kind not handled above.
        throw new IllegalStateException("Unexpected JsonNode type " + node.getNodeType());
    }
}
