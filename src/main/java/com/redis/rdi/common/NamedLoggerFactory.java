/*
 * Wraps the SLF4J logger of the given class in a NamedLogger, from a static-only holder class.
 */
package com.redis.rdi.common;

import org.slf4j.LoggerFactory;

/**
 * Creates {@link NamedLogger}s.
 */
public final class NamedLoggerFactory {

    private NamedLoggerFactory() {
    }

    public static NamedLogger getLogger(Class<?> clazz) {
        return new NamedLogger(LoggerFactory.getLogger(clazz));
    }
}
