package com.ralnetra.navu;

import com.ralnetra.maapi.MaapiSchemas;

/**
 * Thrown when a keypath names a node directly below a list, without the
 * key of a list entry between them.
 */
public class IllegalParentNavuNodeException extends NavuException {

    private static final long serialVersionUID = 6187441522311946617L;

    /**
     * Instances come only from mk(), which builds the message.
     */
    private IllegalParentNavuNodeException(String msg) {
        super(msg);
    }

    /**
     * Creates the exception for a node whose parent is a list.
     *
     * @param path the keypath that was resolved
     * @param node the schema node below the list
     * @param parent the list that was found as parent
     * @return the exception
     */
    static IllegalParentNavuNodeException mk(String path,
                                             MaapiSchemas.CSNode node,
                                             NavuList parent) {
        // A null node or parent shows as "?", so building the error never fails on those
        // arguments.
        String tag = (node == null) ? "?" : node.getTag();
        String listPath = (parent == null) ? "?" : parent.getKeyPath();
        return new IllegalParentNavuNodeException(
            "Illegal parent for \"" + tag + "\" in " + path
            + ": parent " + listPath + " is a list, a list entry key is missing");
    }
}
