/*
 * Exercises the expression evaluators against one sample row: JMESPath with project functions, SQL
 * run by a SQLite-backed evaluator, validation failures, the shared truthiness rule and a caching
 * wrapper. Each helper builds a fresh evaluator for every call, so a result depends only on the
 * expression and the data. The SQL evaluator is closeable and is closed after each use.
 */
package com.redis.rdi.evaluators;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.redis.rdi.common.CacheSupplier;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class EvaluatorsTest {

    /**
     * Mixed value types let the tests check string joins, double-times-int arithmetic and a nested
     * "after" map reached by a path.
     */
    private static final Map<String, Object> ROW = Map.of("first", "ada", "last", "lovelace", "price", 2.5,
            "qty", 3, "after", Map.of("id", 7));

    private static Object jmespath(String expression, Map<String, Object> data) throws Exception {
        return JmesPathEvaluator.builder().expression(expression).build().evaluate(data);
    }

    private static Object sql(String expression, Map<String, Object> data) throws Exception {
        // try-with-resources closes the evaluator right after its single evaluation, since
        // SqliteSqlEvaluator is AutoCloseable.
        try (SqliteSqlEvaluator evaluator = SqliteSqlEvaluator.builder().expression(expression).build()) {
            return evaluator.evaluate(data);
        }
    }

    @Test
    void jmespathWithTheProjectFunctions() throws Exception {
        assertEquals("Ada Lovelace", jmespath("capitalize(concat([first, ' ', last]))", ROW));
        // Numbers are joined as text, so 2.5 and 3 give "2.5 x 3".
        assertEquals("2.5 x 3", jmespath("concat([price, ' x ', qty])", ROW));
        assertEquals(List.of("a", "b"), jmespath("split('a,b', ',')", ROW));
        assertEquals(true, jmespath("in(first, ['ada', 'bo'])", ROW));
        assertEquals(7, jmespath("after.id", ROW));
        // The large id must come back as an exact Long, not rounded through a double.
        assertEquals(9007199254740993L, jmespath("json_parse('{\"id\": 9007199254740993}').id", ROW));
        // This literal is larger than Long.MAX_VALUE, and parsing it is expected to throw.
        assertThrows(Exception.class, () -> jmespath("json_parse('{\"id\": 12345678901234567890}')", ROW));
    }

    @Test
    void sqlExpressionsReadColumnsAndNestedPaths() throws Exception {
        // Backticks quote column names taken from the row's keys.
        assertEquals("ada-lovelace", sql("`first` || '-' || `last`", ROW));
        assertEquals(7.5, ((Number) sql("`price` * `qty`", ROW)).doubleValue());
        // A dotted name inside backticks reads the nested value, so `after.id` is 7 and the sum is
        // 8.
        assertEquals(8, ((Number) sql("`after.id` + 1", ROW)).intValue());
        // With qty 3, "> 2" must give a truthy result and "> 3" a falsy one, whatever type SQLite
        // returns for the comparison.
        assertTrue(EvaluatorUtils.isTruthy(sql("`qty` > 2", ROW)));
        assertFalse(EvaluatorUtils.isTruthy(sql("`qty` > 3", ROW)));
    }

    @Test
    void invalidExpressionsFailValidation() {
        // Both builders accept the broken expression, and the error is raised only by validate().
        assertThrows(Evaluator.ValidationException.class,
                () -> JmesPathEvaluator.builder().expression("concat([").build().validate());
        assertThrows(Evaluator.ValidationException.class,
                () -> SqliteSqlEvaluator.builder().expression("(`a` + ").build().validate());
    }

    @Test
    void truthiness() {
        // Zero, false, null, empty strings, empty lists and empty maps count as false, while a
        // non-empty string "0" or a collection holding a zero counts as true.
        for (Object value : new Object[] {null, false, 0, 0.0, "", List.of(), Map.of()}) {
            assertFalse(EvaluatorUtils.isTruthy(value), String.valueOf(value));
        }
        for (Object value : new Object[] {true, 1, -0.5, "0", List.of(0), Map.of("a", 0)}) {
            assertTrue(EvaluatorUtils.isTruthy(value), String.valueOf(value));
        }
    }

    @Test
    void cachingEvaluatorAnswersFromTheCacheForTheSameFieldValues() throws Exception {
        Evaluator evaluator = CachingEvaluator.builder()
                .delegate(JmesPathEvaluator.builder().expression("concat([first, uuid()])").build())
                .cacheSupplier(CacheSupplier.<List<Object>, Object>builder().maximumSize(10).ttlSeconds(60).build())
                .build();
        Object first = evaluator.evaluate(ROW);
        // The second row shares only "first" with ROW, yet the answer must match, so the cache
        // keys on the values of the fields the expression reads rather than on the whole row.
        assertEquals(first, evaluator.evaluate(Map.of("first", "ada", "other", 1)));
        assertNotEquals(first, evaluator.evaluate(Map.of("first", "bo")));
        // Uncached evaluations differ because uuid() changes each time, which shows the equal
        // result above came from the cache.
        assertNotEquals(jmespath("concat([first, uuid()])", ROW), jmespath("concat([first, uuid()])", ROW));
    }
}
