package com.redis.rdi.evaluators;

import io.burt.jmespath.Adapter;
import io.burt.jmespath.Expression;
import io.burt.jmespath.node.Node;
import io.burt.jmespath.node.PropertyNode;
import io.burt.jmespath.node.StandardNodeFactory;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * <p>
 * An extended StandardNodeFactory that tracks field paths created during
 * expression building. This allows us to determine which fields are actually
 * referenced in the expression before executing it.
 * </p>
 *
 * <p>
 * The JMESPath parser uses StandardNodeFactory to create Node objects for
 * different parts of the expression. By extending StandardNodeFactory, we can
 * override the methods that create nodes to track when property identifiers are
 * accessed. A unique identifier is added to PropertyNode objects so that
 * multiple property accesses to the same field are tracked separately.
 * </p>
 *
 * @see io.burt.jmespath.node.StandardNodeFactory
 */
class FieldTrackingNodeFactory<T> extends StandardNodeFactory<T> {

    private static class UniquePropertyNode<T> extends PropertyNode<T> {

        /**
         * A random id keeps two accesses to the same name as separate map keys. Without it, the
         * two "b" nodes in "a.b" and "c.b" would be equal, and one removal in createSequence would
         * drop the other path.
         */
        private final String uuid;
        private final String rawPropertyName;

        public UniquePropertyNode(Adapter<T> runtime, String rawPropertyName) {
            super(runtime, rawPropertyName);
            this.rawPropertyName = rawPropertyName;
            uuid = UUID.randomUUID().toString();
        }

        @Override
        protected boolean internalEquals(Object o) {
            UniquePropertyNode<T> other = (UniquePropertyNode<T>) o;
            return rawPropertyName.equals(other.rawPropertyName) && uuid.equals(other.uuid);
        }

        @Override
        protected int internalHashCode() {
            return Objects.hash(rawPropertyName, uuid);
        }

    }

    // Maps property nodes to their field paths for tracking
    private final Map<Node<T>, List<String>> nodePaths = new LinkedHashMap<>();
    // Set to true if the expression contains selection, projection or expression reference nodes.
    private boolean isComplexExpression = false;
    // Set to true if the expression uses the current node (@) reference
    private boolean usesCurrentNode = false;
    private final Adapter<T> runtime;

    FieldTrackingNodeFactory(Adapter<T> runtime) {
        super(runtime);
        this.runtime = runtime;
    }

    @Override
    public Node<T> createCurrent() {
        usesCurrentNode = true;
        return super.createCurrent();
    }

    @Override
    public Node<T> createProperty(String name) {
        // Create a new property node and track its field path
        UniquePropertyNode<T> node = new UniquePropertyNode<>(runtime, name);
        List<String> path = new ArrayList<>();
        path.add(name);
        // Every property starts as a one-element path; createSequence merges paths into longer
        // ones.
        nodePaths.put(node, path);
        return node;
    }

    @Override
    public Node<T> createSequence(List<Node<T>> nodes) {
        Node<T> seq = super.createSequence(nodes);
        // Only two-part sequences are combined. Other sizes leave their parts tracked as separate
        // entries.
        if (nodes.size() != 2) {
            return seq;
        }
        Node<T> left = nodes.get(0);
        Node<T> right = nodes.get(1);

        // remove and combine paths
        List<String> leftPath = nodePaths.remove(left);
        List<String> rightPath = nodePaths.remove(right);
        if (leftPath != null && rightPath != null) {
            // Both have paths - combine them
            List<String> combined = new ArrayList<>(leftPath);
            combined.addAll(rightPath);
            nodePaths.put(seq, combined);
        } else if (leftPath != null) {
            // Only left has a path
            nodePaths.put(seq, leftPath);
        }

        return seq;
    }

    @Override
    public Node<T> createExpressionReference(Expression<T> expression) {
        // Marking the expression complex makes getFieldPaths return null.
        isComplexExpression = true;
        return super.createExpressionReference(expression);
    }

    @Override
    public Node<T> createProjection(Expression<T> expression) {
        isComplexExpression = true;
        return super.createProjection(expression);
    }

    @Override
    public Node<T> createSelection(Expression<T> test) {
        isComplexExpression = true;
        return super.createSelection(test);
    }

    /**
     * Get the distinct field paths if the expression only contains simple field
     * accesses. If the expression contains any complex features, uses the current
     * node, or accesses both a field and one of its children, it returns null.
     */
    public List<String[]> getFieldPaths() {
        // With these features the fields read depend on runtime data, so null tells callers the
        // fields cannot be listed.
        if (isComplexExpression || usesCurrentNode) {
            return null;
        }
        List<List<String>> allPaths = new ArrayList<>(nodePaths.values());
        for (List<String> a : allPaths) {
            for (List<String> b : allPaths) {
                if (a == b) {
                    continue;
                }
                // A prefix match such as ["a"] with ["a", "b"] means both a field and its child
                // are read, so null is returned.
                if (a.size() < b.size() && b.subList(0, a.size()).equals(a)) {
                    // parent/child relationship found.
                    return null;
                }
            }
        }
        // all unique sibling or completely different paths.
        return allPaths.stream().distinct().map(path -> path.toArray(String[]::new)).collect(Collectors.toList());
    }

}
