package com.ralnetra.navu.traversal;

import com.ralnetra.navu.NavuException;
import com.ralnetra.navu.NavuNode;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The {@link NavuTraversalMean} that implements depth-first search(DFS)
 * algorithm for traversing through tree, i.e. it starts at the given node
 * and walks down each subtree in turn until there are no children left.<br>
 * <br>
 * There are three important methods in the class, the first one is
 * {@link #traverse(NavuNode, List)} which is the public method
 * that initializes the recursion. The other two do the actual work,<br>
 * 1. {@link #dfs(NavuNode)} takes the root node and initializes a set for all
 * nodes that have been visited during the search, which is returned, and<br>
 * 2. {@link #doDfs(NavuNode, Set)} is the method that recursively walks through
 * the whole tree, adding visited nodes to the set and invoking filters for each
 * node.
 * 
 */
public class NavuTraversalDfsMean implements NavuTraversalMean {

    private List<TraversalFilter> filters;

    public NavuTraversalDfsMean() {
    }

    @Override
    public Set<String> traverse(final NavuNode root, 
            final List<TraversalFilter> filters) throws NavuException {
        this.filters = filters;

        Set<String> visited = dfs(root);

        return visited;
    }

    protected Set<String> dfs(final NavuNode root) throws NavuException {
        Set<String> visited = new HashSet<>();

        doDfs(root, visited);

        return visited;
    }

    protected void doDfs(final NavuNode root, final Set<String> visited) 
            throws NavuException {
        // The node is marked before its children are walked, so a child repeating an ancestor's
        // key path cannot recurse endlessly.
        visited.add(root.getKeyPath());
        // Filters run pre-order: a parent is filtered before any of its descendants.
        invokeFilters(root);

        Collection<NavuNode> children = root.children();

        for (NavuNode child : children) {
            if (!visited.contains(child.getKeyPath())) {
                // Recursion depth equals tree depth, so a very deep tree can exhaust the call
                // stack.
                doDfs(child, visited);
            }
        }
    }

    private void invokeFilters(final NavuNode node) throws NavuException {
        for (TraversalFilter filter : filters) {
            filter.currentNode(node);
        }
    }

}
