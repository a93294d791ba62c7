/*
 * Swaps a JMESPath Jackson runtime's node factory for one that records the field paths an
 * expression reads. The single factory instance serves every compilation, so paths from all
 * expressions compiled with this runtime accumulate in it.
 */
package com.redis.rdi.evaluators;

import com.fasterxml.jackson.databind.JsonNode;

import io.burt.jmespath.RuntimeConfiguration;
import io.burt.jmespath.jackson.JacksonRuntime;
import io.burt.jmespath.node.NodeFactory;

import java.util.List;

/**
 * Extended JacksonRuntime that tracks simple field paths during parsing.
 */
class FieldTrackingJacksonRuntime extends JacksonRuntime {

    private final FieldTrackingNodeFactory<JsonNode> trackingFactory;

    FieldTrackingJacksonRuntime(RuntimeConfiguration configuration) {
        super(configuration);
        trackingFactory = new FieldTrackingNodeFactory<>(this);
    }

    @Override
    public NodeFactory<JsonNode> nodeFactory() {
        return trackingFactory;
    }

    public List<String[]> getFieldPaths() {
        return trackingFactory.getFieldPaths();
    }

}
