package com.ralnetra.maapi;

import com.ralnetra.conf.ConfIterate;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.DiffIterateOperFlag;
import com.ralnetra.conf.DiffIterateResultFlag;

/**
 * Receives the changes of a transaction from Maapi.diffIterate().
 */
public interface MaapiDiffIterate extends ConfIterate {

    /**
     * Called once for each change.
     *
     * @param kp keypath of the changed node
     * @param op the kind of change
     * @param oldValue value before the change, or null
     * @param newValue value after the change, or null
     * @param initstate the initstate given to diffIterate()
     * @return ITER_RECURSE, ITER_CONTINUE (skip children) or ITER_STOP
     */
    DiffIterateResultFlag iterate(ConfObject[] kp, DiffIterateOperFlag op,
                                  ConfObject oldValue, ConfObject newValue,
                                  Object initstate);
}
