package com.redis.rdi.deserializers;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Base64;
import java.util.Map;
import java.util.Optional;

/**
 * Converters for the schema field types whose JSON value encodes the real value: Kafka Connect's
 * Decimal (base64 two's-complement bytes, scale in the parameters) and Debezium's
 * VariableScaleDecimal (a struct of scale and base64 bytes). Both become BigDecimal. Other types
 * keep their JSON value.
 */
public final class Converters {

    /** Returned by a converter to drop the field. */
    public static final Object REMOVAL = new Object();

    static final String DECIMAL = "org.apache.kafka.connect.data.Decimal";
    static final String VARIABLE_SCALE_DECIMAL = "io.debezium.data.VariableScaleDecimal";

    private Converters() {
    }

    public static Optional<Converter> createConverter(String type, Map<String, String> parameters) {
        return switch (type) {
            case DECIMAL -> {
                int scale = Integer.parseInt(parameters != null ? parameters.getOrDefault("scale", "0") : "0");
                yield Optional.of(value -> decimal((String) value, scale));
            }
            case VARIABLE_SCALE_DECIMAL -> Optional.of(value -> {
                Map<?, ?> struct = (Map<?, ?>) value;
                return decimal((String) struct.get("value"), ((Number) struct.get("scale")).intValue());
            });
            default -> Optional.empty();
        };
    }

    private static BigDecimal decimal(String base64, int scale) {
        return new BigDecimal(new BigInteger(Base64.getDecoder().decode(base64)), scale);
    }
}
