/*
 * Implements the JMESPath function hash, which digests any JMESPath value with a MessageDigest
 * algorithm and returns the digest as lowercase hex. Strings are hashed as their raw UTF-8 bytes
 * and null as zero bytes. Every other value is first converted by toJavaObject into plain Java
 * maps, lists, numbers and booleans. That result is serialized to compact JSON with map keys
 * sorted and floating-point numbers written through PythonFormatter. An optional second argument
 * picks the algorithm by short name, which is mapped to a Java name or else upper-cased.
 */
package com.redis.rdi.evaluators.functions;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.redis.rdi.formatters.PythonFormatter;

import io.burt.jmespath.Adapter;
import io.burt.jmespath.JmesPathType;
import io.burt.jmespath.function.ArgumentConstraints;
import io.burt.jmespath.function.BaseFunction;
import io.burt.jmespath.function.FunctionArgument;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Computes a cryptographic hash (SHA-1, SHA-256, MD5, etc.) of a JMESPath value.
 *
 * <p><strong>Usage:</strong> {@code hash(field)} or {@code hash(field, 'algorithm')}
 * <em>Supported:</em> sha1, sha256, md5, sha384, sha512, sha224, etc.
 * <p>Objects and arrays are serialized to compact JSON with keys sorted lexicographically.
 */
public class HashFunction extends BaseFunction {
    /**
     * HexFormat.of() formats with lowercase digits and no delimiter.
     */
    private static final HexFormat HEX = HexFormat.of();
    /**
     * Used when there is no second argument, or when the second argument is not a string.
     */
    private static final String DEFAULT_ALGORITHM = "sha1";

    /**
     * Built once and shared by every call. Sorting map keys makes objects with the same members
     * hash alike whatever their property order. For example, {"b": "x", "a": "y"} and {"a": "y",
     * "b": "x"} both serialize to {"a":"y","b":"x"}.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper()
            .configure(SerializationFeature.ORDER_MAP_ENTRIES_BY_KEYS, true)
            .registerModule(new SimpleModule()
                    .addSerializer(Double.class, new PythonCompatibleDoubleSerializer())
                    .addSerializer(Float.class, new PythonCompatibleFloatSerializer()));

    /**
     * Maps short names as written in expressions to MessageDigest names. The lookup is
     * case-sensitive, and a name not listed here is upper-cased and passed on directly, so
     * 'sha-512' becomes 'SHA-512'.
     */
    private static final Map<String, String> ALGORITHM_MAP = Map.ofEntries(
            Map.entry("sha1", "SHA-1"),
            Map.entry("sha256", "SHA-256"),
            Map.entry("md5", "MD5"),
            Map.entry("sha384", "SHA-384"),
            Map.entry("sha512", "SHA-512"),
            Map.entry("sha224", "SHA-224"),
            Map.entry("sha3_224", "SHA3-224"),
            Map.entry("sha3_256", "SHA3-256"),
            Map.entry("sha3_384", "SHA3-384"),
            Map.entry("sha3_512", "SHA3-512")
    );

    public HashFunction() {
        // Accepts one or two arguments of any type.
        super("hash", ArgumentConstraints.listOf(1, 2, ArgumentConstraints.anyValue()));
    }

    @Override
    protected <T> T callFunction(Adapter<T> adapter, List<FunctionArgument<T>> arguments) {
        T obj = arguments.get(0).value();
        String algorithmName = DEFAULT_ALGORITHM;

        // A second argument that is not a string is ignored, and the default stays in effect.
        if (arguments.size() > 1) {
            T algoArg = arguments.get(1).value();
            if (adapter.typeOf(algoArg) == JmesPathType.STRING) {
                algorithmName = adapter.toString(algoArg);
            }
        }

        // Bytes are prepared before the algorithm is resolved, so a serialization error is
        // reported even when the algorithm name is also invalid.
        byte[] data = prepareBytes(adapter, obj);
        String javaAlgorithm = ALGORITHM_MAP.getOrDefault(algorithmName, algorithmName.toUpperCase());

        try {
            // getInstance returns a new digest object on each call, so no digest state is shared
            // between calls.
            MessageDigest digest = MessageDigest.getInstance(javaAlgorithm);
            byte[] hashBytes = digest.digest(data);
            return adapter.createString(bytesToHex(hashBytes));
        } catch (NoSuchAlgorithmException e) {
            // The error names the algorithm as the caller wrote it, not the mapped or upper-cased
            // form.
            throw new IllegalArgumentException("Unsupported hash algorithm: " + algorithmName, e);
        }
    }

    /**
     * Null gives an empty array, so hash(null) equals hash(''). A string gives its UTF-8 bytes
     * without JSON quotes. Anything else gives JSON text.
     */
    private <T> byte[] prepareBytes(Adapter<T> adapter, T obj) {
        JmesPathType type = adapter.typeOf(obj);

        if (type == JmesPathType.NULL) {
            return new byte[0];
        }

        if (type == JmesPathType.STRING) {
            return adapter.toString(obj).getBytes(StandardCharsets.UTF_8);
        }

        // Top-level numbers and booleans also go through JSON here, so true is hashed as the four
        // bytes of "true".
        try {
            Object javaObj = toJavaObject(adapter, obj);
            String json = OBJECT_MAPPER.writeValueAsString(javaObj);
            return json.getBytes(StandardCharsets.UTF_8);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException("Cannot serialize value for hashing", e);
        }
    }

    /**
     * Recursively rebuilds the value as Java objects that Jackson can serialize. The registered
     * serializers then apply to any Double or Float that toNumber returns.
     */
    private <T> Object toJavaObject(Adapter<T> adapter, T obj) {
        JmesPathType type = adapter.typeOf(obj);

        return switch (type) {
            case STRING -> adapter.toString(obj);
            case NUMBER -> adapter.toNumber(obj);
            case BOOLEAN -> adapter.isTruthy(obj);
            case NULL -> null;
            // Array order is kept, because JSON arrays are order-sensitive. Only object keys are
            // reordered, and that happens when the mapper writes them.
            case ARRAY -> adapter.toList(obj).stream()
                    .map(item -> toJavaObject(adapter, item))
                    .toList();
            case OBJECT -> {
                // The insertion order of this map does not reach the JSON, because the mapper
                // sorts map entries by key.
                LinkedHashMap<String, Object> map = new LinkedHashMap<>();
                for (T key : adapter.getPropertyNames(obj)) {
                    // Keys become Java strings so that Jackson can sort them and write them as
                    // JSON field names.
                    String keyStr = adapter.toString(key);
                    map.put(keyStr, toJavaObject(adapter, adapter.getProperty(obj, key)));
                }
                yield map;
            }
        };
    }

    private String bytesToHex(byte[] bytes) {
        // Each byte becomes two hex characters, so a 20-byte SHA-1 digest yields 40 characters.
        return HEX.formatHex(bytes);
    }

    /**
     * Writes each Double as the raw number text produced by PythonFormatter.toPythonString. Hashes
     * of floating-point values therefore follow that formatter's spelling, not Double.toString.
     */
    private static final class PythonCompatibleDoubleSerializer extends JsonSerializer<Double> {
        @Override
        public void serialize(Double value, JsonGenerator gen, SerializerProvider serializers)
                throws IOException {
            // NaN and the infinities have no JSON number form, so they are refused instead of
            // being hashed.
            if (!Double.isFinite(value)) {
                throw new IllegalArgumentException("Cannot hash non-finite floating-point value: " + value);
            }
            gen.writeNumber(PythonFormatter.toPythonString(value));
        }
    }

    /**
     * Applies the same finite check and PythonFormatter spelling to Float values.
     */
    private static final class PythonCompatibleFloatSerializer extends JsonSerializer<Float> {
        @Override
        public void serialize(Float value, JsonGenerator gen, SerializerProvider serializers)
                throws IOException {
            if (!Float.isFinite(value)) {
                throw new IllegalArgumentException("Cannot hash non-finite floating-point value: " + value);
            }
            gen.writeNumber(PythonFormatter.toPythonString(value));
        }
    }
}
