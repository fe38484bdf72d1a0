package com.ralnetra.navu;

import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfKey;
import com.ralnetra.conf.ConfList;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfValue;
import com.ralnetra.conf.ErrorCode;
import com.ralnetra.maapi.Maapi;
import com.ralnetra.maapi.MaapiException;
import com.ralnetra.maapi.MaapiSchemas;
import com.ralnetra.maapi.MoveWhereFlag;
import com.ralnetra.util.ArrayTool;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A leaf-list node in the Navu tree.
 */
public class NavuLeafList extends NavuLeaf implements Iterable<ConfValue> {

    private static Logger log = LogManager.getLogger(NavuLeafList.class);

    private MaapiSchemas sch;

    /**
     * Where to move an entry.
     */
    public enum WhereTo {
        /**
         * Move the leaf list entry first.
         */
        FIRST,
        /**
         * Move the leaf list entry last.
         */
        LAST,
        /**
         * Move the leaf list entry before a certain existing value.
         */
        BEFORE,
        /**
         * Move the leaf list entry after a certain existing value.
         */
        AFTER,
    }

    /**
     * Main constructor from inside Maapi.
     *
     * @param m         Maapi library
     * @param th        Maapi transaction handle
     * @param sch       Maapi schema information
     * @param node      Schema information
     * @param parent    Parent node
     * @param fmt       KeyPath format string
     * @param arguments to the format string
     */
    protected NavuLeafList(Maapi m, int th,
                           MaapiSchemas sch, MaapiSchemas.CSNode node, NavuNode parent,
                           String fmt, Object... arguments) {
        super(m, th, sch, node, parent, fmt, arguments);
        this.sch = sch;
    }

    /**
     * Constructor using a NavuContext.
     *
     * @param c         Navu context
     * @param sch       Maapi schema information
     * @param node      Schema information
     * @param parent    Parent node
     * @param fmt       KeyPath format string
     * @param arguments to the format string
     */
    protected NavuLeafList(NavuContext c,
                           MaapiSchemas sch, MaapiSchemas.CSNode node, NavuNode parent,
                           String fmt, Object... arguments) {
        super(c, sch, node, parent, fmt, arguments);
        this.sch = sch;
    }

    /**
     * Constructor using a NavuContext.
     *
     * @param c      Navu context
     * @param sch    Maapi schema information
     * @param node   Schema information
     * @param parent Parent node
     * @param fs     KeyPath2NavuNode.Formats
     */
    protected NavuLeafList(NavuContext c,
                           MaapiSchemas sch, MaapiSchemas.CSNode node, NavuNode parent,
                           KeyPath2NavuNode.Formats fs) {
        super(c, sch, node, parent, fs);
        this.sch = sch;
    }

    /**
     * Lazily creates the cached element list on first use, so callers never see null. The cast
     * assumes the inherited value field holds a ConfList whenever it is set.
     */
    private ConfList val() {
        if (this.val == null) {
            val = new ConfList();
        }
        return (ConfList) val;
    }

    /**
     * Check if this instance's list contains the specified instance.
     *
     * @param elem key specified in the instance
     * @return true if the instance is included
     * @throws NavuException Throws exception if a error occurs during encoding
     */
    public boolean containsNode(ConfValue elem)
            throws NavuException {
        // The cache may not hold this value yet. refreshElem asks the store and caches the value
        // if it exists, so a stored but uncached value still reports true.
        refreshElem(elem);
        return val().isMember(elem);
    }

    /**
     * Check if this instance's list contains the specified instance.
     *
     * @param elemStr key specified in the instance converted into a string
     * @return true if the instance is included
     * @throws NavuException thrown if any error occurs
     */
    public boolean containsNode(String elemStr)
            throws NavuException {
        try {
            ConfValue obj = strToValue(elemStr);
            refreshElem(obj);
            return val().isMember(obj);
        } catch (MaapiException e) {
            // A string that cannot be converted to the element type counts as "not contained"
            // rather than an error. An empty string still throws NavuException from strToValue.
            return false;
        }
    }

    /**
     * Create a new instance of this leaf list.
     *
     * @param elem this value will be applied as a key
     * @throws NavuException Throws exception if a error occurs during creation
     */
    public void create(ConfValue elem)
            throws NavuException {
        doCreate(elem, 0);
    }

    /**
     * Create a new instance of this leaf list.
     *
     * @param elemStr this value converted into a string will be used as a key
     * @throws NavuException Throws exception if a error occurs
     */
    public void create(String elemStr)
            throws NavuException {
        try {
            doCreate(strToValue(elemStr), 0);
        } catch (MaapiException e) {
            log.error("", e);
            throw new NavuException(e);
        }
    }
    
    /**
     * Create a new instance of this leaf list.
     *
     * @param elem this value will be applied as a key
     * @throws NavuException Throws exception if a error occurs during creation
     */
    public void safeCreate(ConfValue elem)
            throws NavuException {
        doCreate(elem, 1);
    }

    /**
     * Create a new instance of this leaf list.
     *
     * @param elemStr this value converted into a string will be used as a key
     * @throws NavuException Throws exception if a error occurs
     */
    public void safeCreate(String elemStr)
            throws NavuException {
        try {
            doCreate(strToValue(elemStr), 1);
        } catch (MaapiException e) {
            log.error("", e);
            throw new NavuException(e);
        }
    }
    
    /**
     * Create a new instance of this leaf list.
     *
     * @param elem this value will be applied as a key
     * @throws NavuException Throws exception if a error occurs during creation
     */
    public void sharedCreate(ConfValue elem)
            throws NavuException {
        doCreate(elem, 2);
    }

    /**
     * Create a new instance of this leaf list.
     *
     * @param elemStr this value converted into a string will be used as a key
     * @throws NavuException Throws exception if a error occurs
     */
    public void sharedCreate(String elemStr)
            throws NavuException {
        try {
            doCreate(strToValue(elemStr), 2);
        } catch (MaapiException e) {
            log.error("", e);
            throw new NavuException(e);
        }
    }

    /**
     * how selects the create variant handed to the context: 0 comes from create, 1 from safeCreate
     * and 2 from sharedCreate.
     */
    private void doCreate(ConfValue obj, int how)
            throws NavuException {
        // Action, action parameter, action result and notification nodes are rejected before
        // anything reaches the store.
        if (isNodeNavuLocal()) {
            throw new NavuException("Trying to create a " + node.printNodeType() + " node",
                    ErrorCode.ERR_NOTCREATABLE, new IllegalStateException());
        }
        // The entry path is the list path plus one key placeholder. For example, fmt "/a/b"
        // becomes "/a/b{%x}", and the element, wrapped in a ConfKey, is appended as the last
        // format argument.
        String tmpFmt = fmt + "{%x}";
        Object[] tmpArgs = ArrayTool.concatArrays(arguments, new ConfKey(obj));
        // The store is written first. If context.create throws, the cached list is left unchanged.
        context.create(this, how, tmpFmt, tmpArgs);
        val().addElem(obj);
        // The parent is told only when the cached list goes from empty to one element. This counts
        // cached elements, not entries in the store.
        if (val().length() == 1) {
            parent.valueUpdateInd(this);
        }
    }

    /**
     * Delete the list entry specified by elem.
     *
     * @param elem value holding list entry in the leaf list.
     * @throws NavuException Throws exception if a error occurs during deletion
     */
    public void delete(ConfValue elem)
            throws NavuException {
        if (isNodeNavuLocal()) {
            throw new NavuException("Trying to delete a " + node.printNodeType() + " node",
                    ErrorCode.ERR_NOTDELETABLE, new IllegalStateException());
        }
        // Makes sure an existing stored value is in the cache before the store delete, so the
        // cache delete below finds it.
        refreshElem(elem);
        String tmpFmt = fmt + "{%x}";
        Object[] tmpArgs = ArrayTool.concatArrays(arguments, new ConfKey(elem));
        context.delete(this, tmpFmt, tmpArgs);
        // The cache is updated only after the store delete has returned without throwing.
        val().delete(elem);
    }

    /**
     * Delete the list entry specified by elem.
     *
     * @param elemStr value converted into a string holding list entry in the leaf list.
     * @throws NavuException throws exception if a error occurs during deletion
     */
    public void delete(String elemStr)
            throws NavuException {
        try {
            delete(strToValue(elemStr));
        } catch (MaapiException e) {
            log.error("", e);
            throw new NavuException(e);
        }
    }

    /**
     * List all instances of the leaf list.
     *
     * @return a list of all list entries present in the leaf-list.
     * @throws NavuException throws exception if a error occurs
     */
    public Collection<ConfValue> elements()
            throws NavuException {
        // Reloads the cached list first. The returned ArrayList is a new list, so changing it does
        // not change the cache.
        refresh();
        ConfObject[] objArray = val().elements();
        // Arrays.copyOf with ConfValue[].class throws ArrayStoreException if a cached element is
        // not a ConfValue.
        ConfValue[] valueArray = Arrays.copyOf(objArray, objArray.length, ConfValue[].class);
        return new ArrayList<ConfValue>(Arrays.asList(valueArray));
    }

    /**
     * Check if this instance's list is empty.
     *
     * @return true if the list is empty.
     * @throws NavuException throws exception if a error occurs
     */
    public boolean isEmpty()
            throws NavuException {
        // Uses size(), which asks the context rather than the cache.
        return 0 == size();
    }

    /*
     * check to see if this leaf-list-instance exists/is in cache.
     * will refresh from cdb and add this leaf-list-instance in cache if so.
     */
    private void refreshElem(ConfValue value)
            throws NavuException {
        // Only values missing from the cache are checked against the store. A value that is
        // already cached is never checked again here.
        if (!val().isMember(value)) {
            String tmpFmt = fmt + "{%x}";
            Object[] tmpArgs = ArrayTool.concatArrays(arguments, new ConfKey(value));
            if (context.exists(node, tmpFmt, tmpArgs)) {
                val().addElem(value);
            }
        }
    }

    /**
     * Get the size of the leaf-list
     *
     * @return number of entries in the list
     * @throws NavuException throws exception if a error occurs
     */
    public int size()
            throws NavuException {
        // Counts instances through the context, not through the cached list.
        return context.numOfInstances(this);
    }

    /**
     * This function will convert a string to the corresponding value
     * of the element type of this leaf-list.
     *
     * @param str the string representation of the value in this list.
     * @return a ConfValue corresponding to the string representation.
     * @throws MaapiException throws exception if a error occurs
     * @throws NavuException
     */
    private ConfValue strToValue(String str)
            throws MaapiException, NavuException {
        // Null is rejected here with a bare NullPointerException. An empty string gets a
        // NavuException that names this node's path.
        if (str == null) {
            throw new NullPointerException();
        }
        if (str.length() == 0) {
            throw new NavuException("Element cannot be empty in " + getKeyPath());
        }
        // Conversion uses the element type of the leaf-list (getListType), not the type of the
        // leaf-list node itself.
        MaapiSchemas.CSType baseType = node.getCSNode().getNodeInfo().getType().getListType();
        return sch.stringToValue(baseType, str);
    }

    /**
     * Move a list element specified by a String
     *
     * @param elemStr Element to move represented as a String
     * @param whereTo One of FIRST, LAST, BEFORE, AFTER
     * @param toStr   If BEFORE, or AFTER then specify the key of the position to
     *                use (converted into a String).
     * @throws NavuException
     */
    public void move(String elemStr, WhereTo whereTo, String toStr)
            throws NavuException {
        // toStr is converted before elemStr. A null string stays null, and a null elem then fails
        // in move(ConfValue, ...).
        ConfValue to = null, elem = null;
        try {
            if (toStr != null) {
                to = strToValue(toStr);
            }
            if (elemStr != null) {
                elem = strToValue(elemStr);
            }
        } catch (MaapiException e) {
            throw new NavuException(e);
        }
        move(elem, whereTo, to);
    }

    /**
     * Move a list element specified by an ConfValue
     *
     * @param elem    Element to move represented as a ConfValue
     * @param whereTo One of FIRST, LAST, BEFORE, AFTER
     * @param to      If BEFORE, or AFTER then specify the key of the position to use
     * @throws NavuException
     */
    public void move(ConfValue elem, WhereTo whereTo, ConfValue to)
            throws NavuException {
        // MOVE_LAST is the default and covers LAST. A null whereTo throws NullPointerException
        // from the switch.
        MoveWhereFlag maapiWhereTo = MoveWhereFlag.MOVE_LAST;
        if (elem == null) {
            throw new NullPointerException();
        }
        switch (whereTo) {
            case FIRST:
                maapiWhereTo = MoveWhereFlag.MOVE_FIRST;
                break;
            case BEFORE:
                maapiWhereTo = MoveWhereFlag.MOVE_BEFORE;
                break;
            case AFTER:
                maapiWhereTo = MoveWhereFlag.MOVE_AFTER;
                break;
            default:
                break;
        }
        String tmpFmt = fmt + "{%x}";
        Object[] tmpArgs = ArrayTool.concatArrays(arguments, new ConfKey(elem));
        ConfKey toKey = null;

        // to may be null for FIRST and LAST, which take no anchor.
        if (to != null) {
            toKey = new ConfKey(to);
        }
        // The store is moved first. The cache is reordered only when it is fully loaded
        // (isRefreshed), so a partial cache is never reordered.
        context.moveOrdered(this, maapiWhereTo, toKey, tmpFmt, tmpArgs);
        // update cache, if any
        if (isRefreshed) {
            ConfList.WhereTo whereToConfList = ConfList.WhereTo.LAST;
            switch (whereTo) {
                case FIRST:
                    whereToConfList = ConfList.WhereTo.FIRST;
                    break;
                case BEFORE:
                    whereToConfList = ConfList.WhereTo.BEFORE;
                    break;
                case AFTER:
                    whereToConfList = ConfList.WhereTo.AFTER;
                    break;
                default:
                    break;
            }
            try {
                val().move(elem, whereToConfList, to);
            } catch (ConfException e) {
                // By this point the store move has already happened. Only the cache reorder
                // failed.
                throw new NavuException(e);
            }
        }
    }

    @Override
    public Iterator<ConfValue> iterator() {
        // Iterable.iterator cannot throw checked exceptions, so a NavuException is rethrown
        // unchecked.
        try {
            return context.getLeafListIterator(this);
        } catch (NavuException e) {
            throw new RuntimeException("", e);
        }
    }

    /**
     * True for nodes that create and delete refuse: actions, action parameters, action results and
     * notifications.
     */
    public boolean isNodeNavuLocal(){
        return (node.isAction() ||
                node.isActionParam() ||
                node.isActionResult() ||
                node.isNotif());
    }
}
