package com.ralnetra.maapi;

import com.ralnetra.conf.ConfPath;
import com.ralnetra.proto.ConfEObject;

/**
 * A cursor over the entries of a list or leaf-list in a transaction,
 * created by Maapi.newCursor() and read with Maapi.getNext().
 */
public class MaapiCursor {
    final int th;
    final ConfPath path;
    /** key term of the last entry returned, null before the first */
    ConfEObject prev;
    boolean done;

    /**
     * Package-private, so only code in this package creates cursors; prev starts null and done
     * false.
     */
    MaapiCursor(int th, ConfPath path) {
        this.th = th;
        this.path = path;
    }

    public String toString() {
        return "MaapiCursor{th=" + th + ", path=" + path + "}";
    }
}
