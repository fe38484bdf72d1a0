package com.ralnetra.navu.traversal;

import com.ralnetra.navu.NavuException;
import com.ralnetra.navu.NavuNode;

/**
 * This interface defines the methods that a class must implement to be
 * considered as a {@link TraversalFilter}-object.<br>
 * <br>
 * When creating a {@link TraversalFilter}-object it should be responsible to
 * talk with the end-user of the object if certain things are to be done, or if
 * it should do that filtering itself. If this approach is used it is also
 * important that the object itself handles the data that already has been
 * retrieved.
 * 
 */
public interface TraversalFilter {

    /**
     * This is the filter method that will be invoked for each {@link NavuNode}
     * visited during the traversal(s).
     * 
     * @param current
     *            the current {@link NavuNode}-object which is to be filtered by
     *            the implementing class
     * @throws NavuException
     *             if something goes wrong during the traversal
     */
    void currentNode(NavuNode current) throws NavuException;

}
