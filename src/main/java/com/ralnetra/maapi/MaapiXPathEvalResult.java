package com.ralnetra.maapi;

import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfValue;

/**
 * Receives the nodes that Maapi.xpathEval() selects.
 */
public interface MaapiXPathEvalResult {

    /**
     * Called once for each selected node.
     *
     * @param kp keypath of the node
     * @param value value of the node if it is a leaf, else null
     * @param state the initstate given to xpathEval()
     * @return ITER_CONTINUE to get the next node, ITER_STOP to stop
     */
    XPathNodeIterateResultFlag result(ConfObject[] kp, ConfValue value,
                                      Object state);
}
