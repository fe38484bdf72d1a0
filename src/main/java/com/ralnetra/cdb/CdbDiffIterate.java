package com.ralnetra.cdb;

import com.ralnetra.conf.ConfIterate;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.DiffIterateOperFlag;
import com.ralnetra.conf.DiffIterateResultFlag;

/**
 * Callback trough this interface is used by the CDB Session subscriptionPoint
 */
public interface CdbDiffIterate extends ConfIterate {

    /**
     * The user must implement this method and that method will be 
     * called once for every node that has changed
     * @param keyPath - the node that was changed
     * @param operFlag - the operation of the node that was changed
     * @param oldValues The old values for a list node
     * @param newValue The new value for leaf nodes and create lists operations
     * @param initstate - The state that was supplied at instancation
     * @return The CDB subscription iteration flag, i.e. do the iteration 
     *         continue from this point on or if the iteration should stop
     */
    abstract public DiffIterateResultFlag iterate( ConfObject[] keyPath, 
                                                   DiffIterateOperFlag operFlag, 
                                                   ConfObject oldValues, 
                                                   ConfObject newValue, 
                                                   Object initstate);
  
}
