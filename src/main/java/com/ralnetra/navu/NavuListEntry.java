/*
 * Holds a list entry container together with the key it was created with, and flags its node info
 * as a list entry. Two entries are equal when their configuration paths match. delete() works
 * through the parent list, so that the list's cached map drops the key before this entry is marked
 * deleted.
 */
package com.ralnetra.navu;

import com.ralnetra.conf.ConfKey;
import com.ralnetra.conf.DiffIterateOperFlag;
import com.ralnetra.maapi.MaapiSchemas;

public class NavuListEntry extends NavuContainer {

    private ConfKey key;

    NavuListEntry(NavuContext context, MaapiSchemas.CSNode listCsNode, NavuNode parent, ConfKey key, String fmt, Object... arguments) {
        super(context, listCsNode, parent, fmt, arguments);
        this.key = key;
        this.node.isListEntry(true);
    }

    @Override
    public ConfKey getKey() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof NavuListEntry)){
            return false;
        }
        return getConfPath().equals(((NavuListEntry)o).getConfPath());
    }
    
    /*
     * Deletes this entry through its parent list and marks it as deleted.
     */
    @Override
    public NavuContainer delete() throws NavuException {
        // The cast assumes the parent is always a NavuList, as NavuList creates these entries.
        NavuList parentList = (NavuList)getParent();
        parentList.delete(getKey());
        change = DiffIterateOperFlag.MOP_DELETED;
        return this;
    }
}
