package com.ralnetra.navu;

/**
 * This interface shall be used when implementing
 * a callback that iterates over a set of Navu nodes.
 *
 */

public interface NavuNodeSetIterate {

    /**
     * The method to implement by the callback.
     * A call is performed for each Navu instance in the NavuNode set.
     * The NavuXPathContext is a valid dataset for the current node matched by
     * the related XPATH expression.
     *
     * @param context Iteration context
     */
    void iterate(NavuXPathContext context);

}
