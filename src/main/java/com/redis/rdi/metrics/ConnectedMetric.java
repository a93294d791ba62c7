/*
 * Keeps a connection flag in an AtomicInteger that any thread can set or read, and exposes it as a
 * gauge named "connected" on the first register call.
 */
package com.redis.rdi.metrics;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.flink.metrics.MetricGroup;

/** Gauge metric reporting the connection state: 1 when connected, 0 when disconnected. */
public class ConnectedMetric implements Serializable {

    private static final long serialVersionUID = 1L;

    private volatile boolean initialized = false;
    private final AtomicInteger connected = new AtomicInteger(0);

    public int get() {
        return connected.get();
    }

    public void setConnected(int value) {
        connected.set(value);
    }

    public void setConnected() {
        connected.set(1);
    }

    public void setDisconnected() {
        connected.set(0);
    }

    /**
     * Synchronized together with the initialized check, so repeated or concurrent calls add the
     * gauge only once; a metric group passed in on a later call is ignored.
     */
    public synchronized void register(MetricGroup metricGroup) {
        if (!initialized) {
            metricGroup.gauge("connected", connected::get);
            initialized = true;
        }
    }
}
