package com.redis.rdi.common;

import org.apache.flink.util.ExceptionUtils;
import org.apache.flink.util.IOUtils;

/**
 * Closes resources one by one and goes on past failures. The first failure is thrown from
 * {@link #close()}, with the later ones suppressed in it. Null resources are skipped.
 */
public class CloseableCloser implements AutoCloseable {

    private Exception failure;

    public void close(AutoCloseable closeable) {
        try {
            IOUtils.closeAll(closeable);
        } catch (Exception e) {
            failure = ExceptionUtils.firstOrSuppressed(e, failure);
        }
    }

    @Override
    public void close() throws Exception {
        if (failure != null) {
            Exception first = failure;
            failure = null;
            throw first;
        }
    }
}
