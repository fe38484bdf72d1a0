/*
 * Walks the tree depth-first with an explicit stack. Each next call pops a node and pushes those
 * of its children that pass the checks, so a parent is returned before its children.
 */
package com.ralnetra.navu.traversal;

import com.ralnetra.navu.NavuException;
import com.ralnetra.navu.NavuNode;

import java.util.EmptyStackException;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Default enumerator for iterating the tree.
 * 
 */
class TreeIterator implements Iterator<NavuNode> {
    private static Logger log = LogManager.getLogger(TreeIterator.class);
    private Stack<NavuNode> stack = new Stack<>();
    private NavuNode currentNode;

    /**
     * Start nodes are pushed in list order, so the last one is returned first; an empty list
     * leaves hasNext false.
     */
    public TreeIterator(final List<NavuNode> startNodes) {
        for (NavuNode start : startNodes) {
            stack.push(start);
        }
        currentNode = stack.isEmpty() ? null : stack.peek();
    }

    public TreeIterator(final NavuNode startNode) {
        stack.push(startNode);
        currentNode = startNode;
    }

    @Override
    public NavuNode next() {
        NavuNode val = stack.pop();

        // Must run before the peek below, while currentNode still points at val, the node just
        // popped.
        addChildren();
        try {
            // If the stack is now empty, peek throws and currentNode keeps val; a further next
            // call then fails inside pop.
            currentNode = stack.peek();
        } catch (EmptyStackException e) {
            // done
            if (log.isDebugEnabled()) {
                log.debug("last node " + val);
            }
        }
        return val;
    }

    @Override
    public boolean hasNext() {
        return !stack.isEmpty();
    }

    @Override
    public void remove() {
    }

    private void addChildren() {

        try {
            for (NavuNode child : currentNode.children()) {

                // CDB nodes outside maapi are only added when they exist
                if (!child.context().isMaapi() && child.getInfo().isCdb()) {
                    if (child.exists() && 
                            child.context().exists(
                                    child.getInfo(),
                                    child.getKeyPath(), new Object[0])) {
                        stack.push(child);
                    }
                } else {
                    // Children in a non-maapi context that are not CDB nodes are never pushed.
                    if (child.context().isMaapi()) {
                        stack.push(child);
                    }
                }
            }
        } catch (NavuException e) {
            // A failure ends the loop, and children pushed before it stay on the stack.
            log.error("child could not be added to stack adding null", e);
        }
    }

}
