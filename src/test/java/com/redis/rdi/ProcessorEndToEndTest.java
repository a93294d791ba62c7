/*
 * Runs the whole processor as a separate JVM against the test Redis and checks what change events
 * do there. startProcessor empties Redis, packages target/classes into a jar, starts Flink's
 * command line on it in local mode and waits until a probe event has been written. Each test then
 * adds events to source streams with addEvent and polls Redis with await until the expected keys,
 * fields, dead letters or counters show up before asserting on them. All tests share the one Redis
 * connection and the one processor process, and stopProcessor ends both.
 */
package com.redis.rdi;

import static com.redis.rdi.TestRedis.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.StreamEntryID;
import redis.clients.jedis.resps.StreamEntry;

/**
 * Starts the processor as the README does: the packaged job run by Flink's command line in local
 * mode, with the example's Flink configuration and properties and the job files of
 * src/test/resources/e2e/jobs. Change events go into source streams; results are read back.
 */
class ProcessorEndToEndTest {

    /**
     * Source block of an event: the first placeholder takes the server name, the second the table.
     */
    private static final String SOURCE = "\"source\":{\"connector\":\"postgresql\",\"name\":\"%s\",\"db\":\"shop\","
            + "\"schema\":\"public\",\"table\":\"%s\"}";

    private static Jedis redis;
    private static Process processor;

    @BeforeAll
    static void startProcessor() throws Exception {
        redis = TestRedis.connect();
        // flushAll empties every database of the server, so data left by earlier runs cannot
        // satisfy an await.
        redis.flushAll();
        Path dir = Files.createTempDirectory("rdi-e2e");
        // Entries ending in "classes", such as target/classes and target/test-classes, are
        // dropped, so the child loads the job's classes only from the packaged jar while
        // dependency jars stay.
        String classpath = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
                .filter(entry -> !entry.endsWith("classes"))
                .collect(Collectors.joining(File.pathSeparator));
        // The --add-opens flags open java.util and java.lang to unnamed modules in the child JVM;
        // the arguments after the jar path are handed to the job's main method.
        ProcessBuilder builder = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-opens", "java.base/java.util=ALL-UNNAMED", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "-cp", classpath, "org.apache.flink.client.cli.CliFrontend",
                "run", "-t", "local", packageJar(dir).toString(),
                "--config", "example/processor.properties", "--jobs", "src/test/resources/e2e/jobs");
        // FLINK_CONF_DIR points Flink's command line at the example configuration directory.
        builder.environment().put("FLINK_CONF_DIR", "example/flink");
        // Passes the test server's port to the child through its environment.
        builder.environment().put("REDIS_PORT", String.valueOf(TestRedis.PORT));
        // All child output goes to target/processor.log, the file the startup await points to;
        // writing to a file also keeps the child from blocking on a full pipe.
        processor = builder.redirectErrorStream(true).redirectOutput(Path.of("target", "processor.log").toFile()).start();

        // Probe row with id 0; its hash probe:id:0 appearing is the only sign used that the job is
        // running.
        addEvent("probe", "c", "{\"id\":0}", null, "{\"id\":0}");
        // Tests start only after this await succeeds; if the key never shows up within 120
        // seconds, startup fails.
        await("the processor to start (see target/processor.log)", () -> redis.exists("probe:id:0"),
                Duration.ofSeconds(120));
    }

    @AfterAll
    static void stopProcessor() throws Exception {
        // Waiting for the child to exit before closing the connection keeps the processor from
        // writing while the test JVM shuts down.
        processor.destroy();
        processor.waitFor();
        redis.close();
    }

    /** The classes as the packaged jar holds them, with the job as its main class. */
    private static Path packageJar(Path dir) throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        // With Main-Class set, Flink's run command can start the jar without being told the entry
        // class.
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, RdiProcessorJob.class.getName());
        Path classes = Path.of("target", "classes");
        Path jar = dir.resolve("rdi-processor.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest);
                Stream<Path> files = Files.walk(classes)) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                // Entry names are relative to target/classes and use '/' as jar entries require,
                // e.g. com/redis/rdi/RdiProcessorJob.class.
                out.putNextEntry(new JarEntry(classes.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, out);
                out.closeEntry();
            }
        }
        return jar;
    }

    /**
     * Shorthand for an event from server "shop" with no extra fields.
     */
    private static void addEvent(String table, String op, String key, String before, String after) {
        addEvent("shop", table, op, key, before, after, "");
    }

    private static void addEvent(String server, String table, String op, String key, String before, String after,
            String extra) {
        // before and after are inserted as raw JSON text, so a null argument becomes JSON null,
        // and extra must begin with its own comma: addEvent("customers", "c", key, null,
        // "{\"id\":1}") gives {"before":null,"after":{"id":1},"source":{...},"op":"c"}.
        String value = "{\"before\":%s,\"after\":%s,%s,\"op\":\"%s\"%s}"
                .formatted(before, after, SOURCE.formatted(server, table), op, extra);
        // The stream is always data:shop.public plus the table, whatever the server; only the
        // source block carries the server name.
        redis.xadd("data:shop.public." + table, StreamEntryID.NEW_ENTRY, Map.of("key", key, "value", value));
    }

    private static JsonNode json(String text) throws Exception {
        return new ObjectMapper().readTree(text);
    }

    /**
     * Counters are fields of the one hash rdi:counters, named by source stream and counter, e.g.
     * data:shop.public.customers:inserted.
     */
    private static String counter(String table, String name) {
        return redis.hget("rdi:counters", "data:shop.public." + table + ":" + name);
    }

    @Test
    void defaultJobWritesHashesCountsAndAcknowledges() throws Exception {
        // Each event waits for its effect before the next is added, so create, update and delete
        // are applied in order.
        addEvent("customers", "c", "{\"id\":1}", null, "{\"id\":1,\"name\":\"Ada\"}");
        await("the hash", () -> "Ada".equals(redis.hget("customers:id:1", "name")));
        addEvent("customers", "u", "{\"id\":1}", "{\"id\":1,\"name\":\"Ada\"}", "{\"id\":1,\"name\":\"Bea\"}");
        await("the update", () -> "Bea".equals(redis.hget("customers:id:1", "name")));
        addEvent("customers", "d", "{\"id\":1}", "{\"id\":1,\"name\":\"Bea\"}", null);
        await("the delete", () -> !redis.exists("customers:id:1"));

        // Three events give incoming 3 and one count for each operation; the stream length of 0
        // shows the entries were acknowledged and removed.
        await("the deleted counter", () -> "1".equals(counter("customers", "deleted")));
        await("the incoming counter", () -> "3".equals(counter("customers", "incoming")));
        await("the inserted counter", () -> "1".equals(counter("customers", "inserted")));
        await("the updated counter", () -> "1".equals(counter("customers", "updated")));
        await("the source entries to be acknowledged and deleted",
                () -> redis.xlen("data:shop.public.customers") == 0);
    }

    @Test
    void unreadableEntryGoesToTheDeadLetterStream() throws Exception {
        // An entry with only a value field of "{}" is expected to fail deserialization and land in
        // a stream named dlq: plus the source stream, keeping the value as it was.
        redis.xadd("data:shop.public.broken", StreamEntryID.NEW_ENTRY, Map.of("value", "{}"));
        await("the dead letter", () -> redis.exists("dlq:data:shop.public.broken"));
        StreamEntry entry = redis.xrange("dlq:data:shop.public.broken", (StreamEntryID) null, null).get(0);
        assertEquals("Failed to deserialize stream entry", entry.getFields().get("reason_rejected"));
        assertEquals("{}", entry.getFields().get("value"));
        await("the rejected counter", () -> "1".equals(counter("broken", "rejected")));
    }

    @Test
    void addRemoveAndRenameFields() throws Exception {
        // The exact map check means fname must be renamed, secret dropped and the two derived
        // fields added, with every value read back as a string.
        addEvent("people", "c", "{\"id\":1}", null, "{\"id\":1,\"fname\":\"Ada\",\"lname\":\"Lovelace\",\"secret\":\"s\"}");
        await("the hash", () -> redis.exists("people:id:1"));
        assertEquals(Map.of("id", "1", "first_name", "Ada", "lname", "Lovelace", "full_name", "Ada Lovelace",
                "name_len", "8"), redis.hgetAll("people:id:1"));
        // A TTL above 0 shows an expiry was set; Redis returns -1 for a key without one.
        assertTrue(redis.ttl("people:id:1") > 0);
    }

    @Test
    void filterDropsAndCountsEvents() throws Exception {
        // The event to be dropped is added first; the absence check runs only after the kept event
        // and the filtered counter are seen.
        addEvent("accounts", "c", "{\"id\":2}", null, "{\"id\":2,\"status\":\"CLOSED\"}");
        addEvent("accounts", "c", "{\"id\":1}", null, "{\"id\":1,\"status\":\"ACTIVE\"}");
        await("the kept event", () -> redis.exists("accounts:id:1"));
        await("the filtered counter", () -> "1".equals(counter("accounts", "filtered")));
        assertFalse(redis.exists("accounts:id:2"));
    }

    @Test
    void mapReplacesTheValueInObjectAndStringForm() throws Exception {
        // Two tables cover the object and the string form of the map; the extra field x must be
        // gone from both hashes, and 2.5 is read back as "2.5".
        addEvent("items", "c", "{\"id\":1}", null, "{\"id\":1,\"name\":\"pen\",\"x\":1}");
        addEvent("parts", "c", "{\"id\":1}", null, "{\"id\":1,\"price\":2.5,\"x\":1}");
        await("the object form", () -> redis.exists("items:id:1"));
        await("the string form", () -> redis.exists("parts:id:1"));
        assertEquals(Map.of("id", "1", "label", "PEN"), redis.hgetAll("items:id:1"));
        assertEquals(Map.of("id", "1", "total", "2.5"), redis.hgetAll("parts:id:1"));
    }

    @Test
    void redisLookupStoresTheReplyWhenTheConditionHolds() throws Exception {
        // Seeds the hash the lookup is expected to read; the second purchase has a null
        // customer_id, and its hash must then hold only the id.
        redis.hset("customer:5", "email", "ada@example.com");
        addEvent("purchases", "c", "{\"id\":1}", null, "{\"id\":1,\"customer_id\":5}");
        addEvent("purchases", "c", "{\"id\":2}", null, "{\"id\":2,\"customer_id\":null}");
        await("the lookups", () -> redis.exists("purchases:id:1") && redis.exists("purchases:id:2"));
        assertEquals("ada@example.com", redis.hget("purchases:id:1", "email"));
        assertEquals(Map.of("id", "2"), redis.hgetAll("purchases:id:2"));
    }

    @Test
    void sqlTransformJoinsTheJobTableWithALookupTable() throws Exception {
        // The query result hash must hold exactly sku, name and code; only the length of code is
        // checked, not its value.
        addEvent("products", "c", "{\"sku\":\"A\"}", null, "{\"sku\":\"A\",\"name\":\"pen\",\"code_id\":2,\"x\":1}");
        await("the query result", () -> redis.exists("product:A"));
        Map<String, String> product = redis.hgetAll("product:A");
        assertEquals(java.util.Set.of("sku", "name", "code"), product.keySet());
        assertEquals("PEN", product.get("name"));
        assertEquals(6, product.get("code").length(), "the lookup table's joined column");
    }

    @Test
    void sourceSettingsRouteEventsToTheirJob() throws Exception {
        // The seven-argument form sets the server: server "shop" with table INV_2024 is expected
        // to reach the invoice job, and server "other" the default job.
        addEvent("shop", "INV_2024", "c", "{\"id\":4}", null, "{\"id\":4,\"total\":9}", "");
        addEvent("other", "inv_2025", "c", "{\"id\":5}", null, "{\"id\":5}", "");
        await("the matching job", () -> redis.exists("invoice:4"));
        await("the default job", () -> redis.exists("inv_2025:id:5"));
        // The key the default job would use is checked absent, so the INV_2024 event did not also
        // go to the default job.
        assertFalse(redis.exists("inv_2024:id:4"));
        assertEquals(Map.of("number", "4"), redis.hgetAll("invoice:4"));
    }

    @Test
    void jsonOutputsReplaceMergeAndReportWrongTypes() throws Exception {
        // The users job must write one JSON document without x and with city nested under address.
        addEvent("users", "c", "{\"id\":1}", null,
                "{\"id\":1,\"name\":\"Bo\",\"email\":\"bo@example.com\",\"city\":\"Oslo\",\"x\":9}");
        await("the document", () -> redis.exists("user:1"));
        assertEquals(json("{\"id\":1,\"name\":\"Bo\",\"email\":\"bo@example.com\",\"address\":{\"city\":\"Oslo\"}}"),
                json(redis.get("user:1")));
        // removedFields, appended through extra, must remove name in the merge while email stays
        // and the city changes.
        addEvent("shop", "users", "u", "{\"id\":1}", "{\"id\":1}", "{\"id\":1,\"city\":\"Rome\"}",
                ",\"updateDescription\":{\"removedFields\":[\"name\"]}");
        await("the merge", () -> redis.get("user:1").contains("Rome"));
        assertEquals(json("{\"id\":1,\"email\":\"bo@example.com\",\"address\":{\"city\":\"Rome\"}}"),
                json(redis.get("user:1")));

        addEvent("books", "c", "{\"id\":1}", null, "{\"id\":1,\"tags\":[\"a\"]}");
        await("the replaced document", () -> redis.exists("books:id:1"));
        assertEquals("{\"id\":1,\"tags\":[\"a\"]}", redis.get("books:id:1"));
        // For books the update replaces the whole document, so tags disappears.
        addEvent("books", "u", "{\"id\":1}", "{\"id\":1,\"tags\":[\"a\"]}", "{\"id\":1,\"title\":\"T\"}");
        await("the replacing update", () -> redis.get("books:id:1").contains("title"));
        assertEquals(json("{\"id\":1,\"title\":\"T\"}"), json(redis.get("books:id:1")));

        // A plain string at the target key makes the JSON write fail; the dead letter must carry
        // Redis's WRONGTYPE error in its cause.
        redis.set("books:id:2", "not a document");
        addEvent("books", "c", "{\"id\":2}", null, "{\"id\":2}");
        await("the dead letter", () -> redis.exists("dlq:data:shop.public.books"));
        Map<String, String> fields = redis.xrange("dlq:data:shop.public.books", (StreamEntryID) null, null).get(0)
                .getFields();
        assertEquals("Failed to write element", fields.get("reason_rejected"));
        assertTrue(fields.get("cause").contains("WRONGTYPE"));
    }

    @Test
    void nestWritesChildRowsIntoTheParentDocument() throws Exception {
        // The child row must be stored under lines by its line_id in the document of invoice 7;
        // deleting it leaves an empty lines object.
        addEvent("invoice_lines", "c", "{\"line_id\":3}", null, "{\"line_id\":3,\"invoice_id\":7,\"qty\":2}");
        await("the parent document", () -> redis.exists("invoices:id:7"));
        assertEquals("{\"lines\":{\"3\":{\"line_id\":3,\"invoice_id\":7,\"qty\":2}}}", redis.get("invoices:id:7"));
        addEvent("invoice_lines", "d", "{\"line_id\":3}", "{\"line_id\":3,\"invoice_id\":7,\"qty\":2}", null);
        await("the removed child", () -> redis.get("invoices:id:7").equals("{\"lines\":{}}"));
    }

    @Test
    void stringSetSortedSetAndStreamOutputs() throws Exception {
        addEvent("skus", "c", "{\"sku\":\"S1\"}", null,
                "{\"sku\":\"S1\",\"description\":\"Red pen\",\"category\":\"pens\",\"price\":3,\"ttl\":100}");
        // exists with four keys returns how many exist, so 4 means every output was written.
        await("the four outputs",
                () -> redis.exists("sku:S1", "category:pens", "top-skus", "sku-events:pens") == 4);
        assertEquals("Red pen", redis.get("sku:S1"));
        assertTrue(redis.ttl("sku:S1") > 0);
        assertEquals(java.util.Set.of("S1"), redis.smembers("category:pens"));
        // Price 3 is stored as score 3.0 in the sorted set and read back as "3" from the stream
        // entry.
        assertEquals(3.0, redis.zscore("top-skus", "S1"));
        List<StreamEntry> entries = new ArrayList<>(redis.xrange("sku-events:pens", (StreamEntryID) null, null));
        assertEquals(Map.of("sku", "S1", "price", "3", "op_code", "c"), entries.get(0).getFields());
    }

    @Test
    void eventRejectedByAnOutputGoesToTheDeadLetterStream() throws Exception {
        // A non-numeric price is expected to be rejected by the sorted-set output alone; the dead
        // letter names that output as its source and keeps the after image.
        addEvent("skus", "c", "{\"sku\":\"S2\"}", null,
                "{\"sku\":\"S2\",\"description\":\"Pen\",\"category\":\"markers\",\"price\":\"cheap\",\"ttl\":100}");
        await("the dead letter", () -> redis.exists("dlq:data:shop.public.skus"));
        Map<String, String> fields = redis.xrange("dlq:data:shop.public.skus", (StreamEntryID) null, null).get(0)
                .getFields();
        assertEquals("skus:RedisSortedSet:0", fields.get("source"));
        assertTrue(fields.get("reason_rejected").contains("cheap"), fields.get("reason_rejected"));
        assertTrue(fields.get("after").contains("\"sku\":\"S2\""), fields.get("after"));
        await("the rejected counter", () -> "1".equals(counter("skus", "rejected")));
    }
}
