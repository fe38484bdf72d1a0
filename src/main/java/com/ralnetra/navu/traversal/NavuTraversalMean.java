package com.ralnetra.navu.traversal;

import com.ralnetra.navu.NavuException;
import com.ralnetra.navu.NavuNode;

import java.util.List;
import java.util.Set;

/**
 * This interface defines the methods that a class must implement to be
 * used as a traversal mean.
 * 
 */
public interface NavuTraversalMean {

    /**
     * Method that is invoked every time that a tree traversal is performed.
     * 
     * @param root
     *            the node to begin traversal at
     * @param filters
     *            the {@link TraversalFilter}s to invoke for the current node
     * @return New Set of Strings containing the key paths of the nodes visited.
     *         <p>
     *          If the root node provided is the top node of the tree, the
     *          returned set will contain all nodes in the tree!
     *         </p>
     * @throws NavuException
     *             if something goes wrong during the traversal
     */
    Set<String> traverse(NavuNode root, List<TraversalFilter> filters) 
            throws NavuException;

}
