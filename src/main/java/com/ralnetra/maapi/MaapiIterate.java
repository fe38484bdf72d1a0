package com.ralnetra.maapi;

import com.ralnetra.conf.ConfAttributeValue;
import com.ralnetra.conf.ConfIterate;
import com.ralnetra.conf.ConfIterateResultFlag;
import com.ralnetra.conf.ConfObject;

/**
 * Receives the nodes of a subtree from Maapi.iterate().
 */
public interface MaapiIterate extends ConfIterate {

    /**
     * Called once for each node.
     *
     * @param kp keypath of the node
     * @param value value of the node if it is a leaf, else null
     * @param attrs attributes of the node, or null
     * @param initstate the initstate given to iterate()
     * @return ITER_RECURSE, ITER_CONTINUE (skip children) or ITER_STOP
     */
    ConfIterateResultFlag iterate(ConfObject[] kp, ConfObject value,
                                  ConfAttributeValue[] attrs,
                                  Object initstate);
}
