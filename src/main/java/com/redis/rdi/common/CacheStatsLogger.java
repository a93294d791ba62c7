package com.redis.rdi.common;

import com.google.common.cache.Cache;

import java.time.Duration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs a cache's statistics at most once per interval; a zero interval logs nothing. Cheap to call
 * after every cache access.
 */
public class CacheStatsLogger {

    private final Cache<?, ?> cache;
    private final Logger logger;
    private final long intervalMs;
    private long lastLoggedMs = System.currentTimeMillis();

    public CacheStatsLogger(Cache<?, ?> cache, Class<?> owner, Duration interval) {
        this.cache = cache;
        this.logger = LoggerFactory.getLogger(owner);
        this.intervalMs = interval.toMillis();
    }

    public void logCacheStats() {
        if (intervalMs <= 0) {
            return;
        }
        long now = System.currentTimeMillis();
        if (now - lastLoggedMs >= intervalMs) {
            lastLoggedMs = now;
            logger.info("Cache size {}, stats {}", cache.size(), cache.stats());
        }
    }
}
