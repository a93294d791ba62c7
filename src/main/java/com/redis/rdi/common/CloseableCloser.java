package com.redis.rdi.common;

import java.util.ArrayList;
import java.util.List;

import org.apache.flink.util.IOUtils;

/**
 * Closes resources one by one and goes on past failures. The first failure is thrown from
 * {@link #close()}, with the later ones suppressed in it. Null resources are skipped.
 */
public class CloseableCloser implements AutoCloseable {

    private final List<Exception> failures = new ArrayList<>();

    public void close(AutoCloseable closeable) {
        try {
            IOUtils.closeAll(closeable);
        } catch (Exception e) {
            failures.add(e);
        }
    }

    @Override
    public void close() throws Exception {
        if (failures.isEmpty()) {
            return;
        }
        Exception first = failures.get(0);
        failures.subList(1, failures.size()).forEach(first::addSuppressed);
        failures.clear();
        throw first;
    }
}
