/*
 * Collects, during a Maapi diff iteration, the nodes whose keypaths share a prefix with a given
 * node's keypath. The constructor reverses that keypath once. Each iterate call reverses the
 * change's keypath the same way, skips paths that differ, resolves the rest to a NavuNode through
 * KeyPath2NavuNode, stamps the operation on it, and appends it when the operation is one
 * requested. Deletes resolve against the NavuContext passed as initstate, other operations against
 * the constructor's context.
 */
package com.ralnetra.navu;

import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.DiffIterateOperFlag;
import com.ralnetra.conf.DiffIterateResultFlag;
import com.ralnetra.maapi.MaapiDiffIterate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements the MaapiDiffIterate interface to collect the NavuNodes
 * that were changed.
 * 
 * Changes outside the path of the given node are skipped. Every other
 * changed node is marked with its DiffIterateOperFlag and added to the
 * change set if the operation is one of the requested ones.
 */
public final class NavuChangeDiffIterate implements MaapiDiffIterate {
    
    private static Logger LOGGER = 
        LogManager.getLogger(NavuChangeDiffIterate.class);
   
    private NavuNode node;
    private NavuContext context;
    private ConfObject[] nodeKP;
    private boolean emitSubtree = true;
    private DiffIterateOperFlag[] forOps;
    private List<NavuNode> changeSet = new ArrayList<NavuNode>();
    
    protected NavuChangeDiffIterate(NavuNode node, NavuContext context)
        throws NavuException, ConfException {
        // Default: recurse into subtrees and record deletes, creates, modifications and value
        // sets.
        this(node, context, true,
             new DiffIterateOperFlag[] {
                 DiffIterateOperFlag.MOP_DELETED,
                 DiffIterateOperFlag.MOP_CREATED,
                 DiffIterateOperFlag.MOP_MODIFIED,
                 DiffIterateOperFlag.MOP_VALUE_SET
             }
        );
    }
    
    protected NavuChangeDiffIterate(NavuNode node,
                                    NavuContext context,
                                    boolean emitSubtree,
                                    DiffIterateOperFlag ... forOps) 
        throws NavuException, ConfException {
        this.node = node;
        this.context = context;
        this.forOps = forOps;  
        this.emitSubtree = emitSubtree;
        
        ConfPath cp = node.getConfPath();
        if (cp == null) {
            nodeKP = null;
        } else {
            nodeKP = cp.getKP();
            // Reversed in place through the list view, so both keypaths are compared position by
            // position from the end getKP returns last. A node with no ConfPath leaves nodeKP
            // null, which disables filtering.
            Collections.reverse(Arrays.asList(nodeKP));
        }
    }
    
    /**
     * Returns the live list, which later iterate calls keep appending to.
     */
    protected List<NavuNode> getChangeSet() {
        return this.changeSet;
    }
    
    public DiffIterateResultFlag iterate(ConfObject[] kp, DiffIterateOperFlag op,
            ConfObject old_value, ConfObject new_value, Object initstate) {

        try {
            
            ConfPath currentPath = new ConfPath(kp);
            ConfObject[] currentKP = currentPath.getKP();
            Collections.reverse(Arrays.asList(currentKP));
            
            if (nodeKP != null) {
                // filter, return early
                int len = Math.min(currentKP.length, nodeKP.length);
                for (int i = 0; i < len; i++) {
                    ConfObject c = currentKP[i];
                    ConfObject n = nodeKP[i];
                    if (!c.equals(n)) {
                        // A mismatch returns CONTINUE whatever emitSubtree says, so the subtree
                        // below a non-matching path is not visited.
                        return DiffIterateResultFlag.ITER_CONTINUE;
                    }
                }
            }

            NavuNode change = null;
            if (op == DiffIterateOperFlag.MOP_DELETED) {
                if (initstate == null || !(initstate instanceof NavuContext)) {
                    throw new NavuException(
                        "Found delete but no NavuContext for delete. " + 
                        "Not able to create NavuChange representation for " +
                        Arrays.toString(kp)
                    );
                }
                NavuContext delContext = (NavuContext) initstate;
                change = KeyPath2NavuNode.getNode(kp, delContext);
            } else {
                change = KeyPath2NavuNode.getNode(kp, context);

            }
            
            
            NavuNodeInfo info = change.getInfo();
            if (info.isLeaf()) {
                // initstate is cast here, so for leaves it must be null or a NavuContext;
                // otherwise the exception is logged below and the leaf is not recorded. An old
                // value that is not a ConfValue is passed as null.
                change.setChange(null, op, old_value instanceof com.ralnetra.conf.ConfValue
                                 ? (com.ralnetra.conf.ConfValue) old_value : null, (NavuContext) initstate);
            } else if (info.isListEntry()) {
                ((NavuListEntry) change).change = op;
            } else if (info.isList()) {
                ((NavuList) change).change = op;
            } else if (info.isContainer()) {
                ((NavuContainer) change).change = op;
            } 
            
            if(LOGGER.isDebugEnabled()) {
                LOGGER.debug(change.getConfPath() + " --> " + op);
            }
            
            if (this.forOps != null) {
                // The node is added once per matching entry, so a repeated operation in forOps
                // adds it twice. An empty forOps records nothing, and a null one records
                // everything.
                for (DiffIterateOperFlag forOp : forOps) {
                    if (forOp == op) {
                        changeSet.add(change);
                    }
                }
            } else {
                changeSet.add(change);
            }
            
        } catch (Exception e) {
            // Any failure, including a missing delete context, is only logged, and the iteration
            // goes on with the result chosen below.
            LOGGER.error("", e);
        }

        if (this.emitSubtree) {
            return DiffIterateResultFlag.ITER_RECURSE;
        } else {
            return DiffIterateResultFlag.ITER_CONTINUE;
        }
    }

}
