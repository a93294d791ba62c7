package com.redis.rdi.common;

import lombok.AllArgsConstructor;

import org.slf4j.Logger;

/**
 * An SLF4J logger that puts the name of the logging instance in front of each message, e.g.
 * "[writer:2] ...". Arguments are SLF4J-style; a trailing Throwable is logged with its trace.
 */
@AllArgsConstructor
public class NamedLogger {

    private final Logger logger;

    public void trace(String name, String format, Object... args) {
        if (logger.isTraceEnabled()) {
            logger.trace(prefix(name, format), args);
        }
    }

    public void debug(String name, String format, Object... args) {
        if (logger.isDebugEnabled()) {
            logger.debug(prefix(name, format), args);
        }
    }

    public void info(String name, String format, Object... args) {
        logger.info(prefix(name, format), args);
    }

    public void warn(String name, String format, Object... args) {
        logger.warn(prefix(name, format), args);
    }

    public void error(String name, String format, Object... args) {
        logger.error(prefix(name, format), args);
    }

    private static String prefix(String name, String format) {
        return "[" + name + "] " + format;
    }
}
