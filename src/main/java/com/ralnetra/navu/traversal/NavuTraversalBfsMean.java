package com.ralnetra.navu.traversal;

import com.ralnetra.navu.NavuException;
import com.ralnetra.navu.NavuNode;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The {@link NavuTraversalMean} that implements breadth-first search(BFS)
 * algorithm for traversing through tree.<br>
 * <br>
 * The class maintains a {@link Queue} called <i>queue</i>, where all
 * unvisited children of the current node are stored. The method removes
 * the first element in <i>queue</i>, invokes the registered
 * {@link TraversalFilter}s for it and adds all unvisited children to the
 * end of <i>queue</i>.<br>
 * 
 * {@link #bfs(NavuNode)} holds the algorithm and begins traversal at a given
 * node. A {@link Set} called <i>visited</i> holds the key paths of the nodes
 * that have been seen. The process is repeated until <i>queue</i> is empty.
 * 
 */
public class NavuTraversalBfsMean implements NavuTraversalMean {
    private static Logger LOGGER = LogManager.
            getLogger(NavuTraversalBfsMean.class);

    private List<TraversalFilter> filters;

    public NavuTraversalBfsMean() {
    }

    @Override
    public Set<String> traverse(final NavuNode root, 
            final List<TraversalFilter> filters) throws NavuException {
        // Filters are kept in a field, so concurrent traversals sharing one instance would
        // overwrite each other's filters.
        this.filters = filters;

        Set<String> visited = bfs(root);
        return visited;
    }

    private Set<String> bfs(final NavuNode root) throws NavuException {
        Queue<NavuNode> queue = new LinkedList<>();
        Set<String> visited = new HashSet<>();

        // The root is marked before it is queued, so a child that repeats the root's key path is
        // never queued again.
        visited.add(root.getKeyPath());
        queue.offer(root);

        while (!queue.isEmpty()) {
            NavuNode next = queue.poll();

            // Filters run in dequeue order, level by level. An exception from any filter ends the
            // traversal.
            invokeFilters(next);

            Collection<NavuNode> children = next.children();
            for (NavuNode node : children) {
                // Nodes are deduplicated by key path, not identity. Marking at enqueue time keeps
                // a node reached from several parents in the queue only once.
                if (visited.contains(node.getKeyPath())) {
                    continue;
                }
                visited.add(node.getKeyPath());
                queue.offer(node);
            }

        }

        return visited;
    }

    private void invokeFilters(final NavuNode current) throws NavuException {
        for (TraversalFilter filter : filters) {
            filter.currentNode(current);
        }
    }

}
