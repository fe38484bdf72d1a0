package com.ralnetra.navu;

import com.ralnetra.cdb.CdbSession;
import com.ralnetra.conf.ConfEnumeration;
import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfKey;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.ConfValue;
import com.ralnetra.conf.ConfXMLParam;
import com.ralnetra.conf.DiffIterateOperFlag;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A list is an ordered sequence of {@code NavuContainer}s. In YANG terminology
 * a {@code NavuContainer} is referred to as a {@code list_entry}. A
 * {@code list_entry} is defined by a unique list key.
 * 
 * This class provides methods to create, delete and access the individual list
 * entries.
 */
public class NavuList extends NavuNode implements Iterable<NavuListEntry> {

    private static Logger log = LogManager.getLogger(NavuList.class);
    private MaapiSchemas sch;

    /**
     * The cache is keyed by list key. After refresh its insertion order follows the order in which
     * the cursor returned the keys.
     */
    private NavuLinkedHashMap<ConfKey, NavuListEntry> map = 
        new NavuLinkedHashMap<ConfKey, NavuListEntry>();
    private boolean isRefreshed; // true if all list cells of this list has been
                                 // created.
    private int maxListSize = 0; // the cached entry map's limit, 0 for none

    /**
     * Move directions defined for the ordered by user list.
     */
    public enum WhereTo {
        FIRST, LAST, BEFORE, AFTER
    };

    protected NavuList(Maapi m, int handle, MaapiSchemas sch,
            MaapiSchemas.CSNode node, NavuNode parent, String fmt,
            Object... arguments) {
        this.context = new NavuContext(m, handle);
        this.node = new NavuNodeInfo(node);
        this.fmt = fmt;
        this.arguments = arguments;
        this.sch = sch;
        this.parent = parent;
        isRefreshed = false;
    }
    
    protected NavuList(NavuContext context, MaapiSchemas sch,
            MaapiSchemas.CSNode node, NavuNode parent, String fmt,
            Object... arguments) {
        this.context = context;
        this.node = new NavuNodeInfo(node);
        this.fmt = fmt;
        this.arguments = arguments;
        this.sch = sch;
        this.parent = parent;
        isRefreshed = false;
    }
    
    protected NavuList(NavuContext context, MaapiSchemas sch,
            MaapiSchemas.CSNode node, NavuNode parent,
            KeyPath2NavuNode.Formats fs) {
        this.context = context;
        this.node = new NavuNodeInfo(node);
        this.fmt = fs.fmt;
        this.arguments = fs.arguments;
        this.sch = sch;
        this.parent = parent;
        isRefreshed = false;
    }
    


    /**
     * Verify if {@code key} is bound to a list config cell.
     * 
     * @param key
     * @return
     * @throws NavuException
     * @see #containsNode(String)
     */
    public boolean containsNode(ConfKey key) throws NavuException {
        // A key that is not cached is looked up in the store and cached if it exists.
        refreshElem(key);
        return map.containsKey(key);
    }

    /**
     * Verify if {@code node} is a bound protocol object. Please note that
     * elements within the read only list cells are not valid.
     * 
     * @param node
     * @return
     * @see #containsNode(ConfKey)
     */
    public boolean containsNode(NavuContainer node) {
        // refresh here since it may contain read only elements.
        try {
            // Loads every entry, so membership can be tested by value. If loading fails, the
            // answer is false.
            refresh();
        } catch (NavuException e) {
            return false;
        }
        return map.containsValue(node);
    }

    /**
     * Verify if {@code keyStr} is a bound protocol object(mounted list cell).
     * Please note that elements within the read only list cells are not valid.
     * 
     * @param keyStr
     * @return
     * @throws NullPointerException
     *             - if {@code keyStr} is {@code null}
     * @throws NavuException
     *             if {@code keyStr} has a zero length.
     */
    public boolean containsNode(String keyStr) throws NavuException {
        try {
            // keyStr is converted twice, once to load the entry and once for the lookup. A null
            // keyStr throws NullPointerException, and a conversion failure yields false.
            refreshElem(keyStrToKeyObj(keyStr));
            return map.containsKey(keyStrToKeyObj(keyStr));
        } catch (MaapiException e) {
            return false;
        }
    }

    /**
     * Verify if {@code keyArr} is a bound protocol object(mounted list cell).
     * Please note that elements within the read only list cells are not valid.
     * 
     * @param keyArr
     * @return
     * @throws NullPointerException
     *             - if {@code keyArr} is {@code null}
     */
    public boolean containsNode(String[] keyArr) throws NavuException {
        try {
            refreshElem(keyArrToKeyObj(keyArr));
            return map.containsKey(keyArrToKeyObj(keyArr));
        } catch (MaapiException e) {
            return false;
        }
    }

    /**
     * Creates a new mount point for the element to which the path refers. If a
     * list entry cell already exists with the given key, an attempt to create
     * another list entry cell fails. If a list entry cell with a specific key
     * has been deleted, a new list entry cell can be created.
     * 
     * @param key
     *            - The key which the path refers to
     * @return
     * @throws NavuException
     */
    public NavuContainer create(ConfKey key) throws NavuException {
        return doCreate(key, 0);
    }

    /**
     * Creates a new mount point for the element to which the path refers. If a
     * list entry cell already exists with the given value, an attempt to create
     * another list entry cell fails. If a list entry cell with a specific value
     * has been deleted, a new list entry cell can be created.
     * 
     * @param key
     *            - The value which the path refers to
     * @return
     * @throws NavuException
     * @see #create(String)
     */
    public NavuContainer create(ConfObject key) throws NavuException {
        // A single key value is wrapped into a one-element ConfKey.
        return doCreate(new ConfKey(new ConfObject[] { key }),
                0);
    }

    /**
     * Creates a new mount point for the element to which the path refers. If a
     * list entry cell already exists with the given key, an attempt to create
     * another list entry cell fails. If a list entry cell with a specific key
     * has been deleted, a new list entry cell can be created.
     * 
     * @param keyStr
     *            - The key which the path refers to
     * @return The new {@code NavuContainer}
     * @throws NavuException
     */
    public NavuContainer create(String keyStr) throws NavuException {
        try {
            ConfKey key = keyStrToKeyObj(keyStr);
            return doCreate(key, 0);
        } catch (MaapiException e) {
            log.error("", e);
            throw new NavuException(e);
        }
    }

    /**
     * Creates a new mount point for the element to which the path refers. If a
     * list entry cell already exists with the given key, an attempt to create
     * another list entry cell fails. If a list entry cell with a specific key
     * has been deleted, a new list entry cell can be created.
     * 
     * @param keyArr
     *            - The key which the path refers to
     * @return The new {@code NavuContainer}
     * @throws NavuException
     */
    public NavuContainer create(String[] keyArr) throws NavuException {
        try {
            return doCreate(keyArrToKeyObj(keyArr), 0);
        } catch (MaapiException e) {
            throw new NavuException(e);
        }
    }

    /**
     * Like {@link #create(ConfKey)}, but asks the context for a safe create.
     */
    public NavuContainer safeCreate(ConfKey key) throws NavuException {
        return doCreate(key, 1);
    }

    public NavuContainer safeCreate(ConfObject key) throws NavuException {
        return doCreate(new ConfKey(new ConfObject[] { key }),
                1);
    }

    /**
     * Like {@link #create(String)}, but asks the context for a safe create.
     */
    public NavuContainer safeCreate(String keyStr) throws NavuException {
        try {
            ConfKey key = keyStrToKeyObj(keyStr);
            return doCreate(key, 1);
        } catch (MaapiException e) {
            log.error("", e);
            throw new NavuException(e);
        }
    }

    /**
     * Like {@link #create(String[])}, but asks the context for a safe create.
     */
    public NavuContainer safeCreate(String[] keyArr) throws NavuException {
        try {
            return doCreate(keyArrToKeyObj(keyArr), 1);
        } catch (MaapiException e) {
            throw new NavuException(e);
        }
    }

    /**
     * Like {@link #create(ConfKey)}, but asks the context for a shared create.
     */
    public NavuContainer sharedCreate(ConfKey key) throws NavuException {
        return doCreate(key, 2);
    }

    /**
     * Like {@link #create(ConfObject)}, but asks the context for a shared
     * create.
     */
    public NavuContainer sharedCreate(ConfObject key) throws NavuException {
        return doCreate(new ConfKey(new ConfObject[] { key }),
                2);
    }

    /**
     * Like {@link #create(String)}, but asks the context for a shared create.
     */
    public NavuContainer sharedCreate(String keyStr) throws NavuException {
        try {
            ConfKey key = keyStrToKeyObj(keyStr);
            return doCreate(key, 2);
        } catch (MaapiException e) {
            log.error("", e);
            throw new NavuException(e);
        }
    }

    /**
     * Like {@link #create(String[])}, but asks the context for a shared
     * create.
     * 
     * @throws NavuException
     */
    public NavuContainer sharedCreate(String[] keyArr) throws NavuException {
        try {
            return doCreate(keyArrToKeyObj(keyArr), 2);
        } catch (MaapiException e) {
            throw new NavuException(e);
        }
    }

    /**
     * how selects the create variant: 0 plain, 1 safe, 2 shared.
     */
    private NavuContainer doCreate(ConfKey key, int how) throws NavuException {
        if (isNodeNavuLocal()) {
            throw new NavuException("Trying to create a "
                    + node.printNodeType() + " node",
                    ErrorCode.ERR_NOTCREATABLE, new IllegalStateException());
        }
        String tmpFmt = fmt + "{%x}";
        // The key's own elements are appended as format arguments for the "{%x}" placeholder.
        Object[] tmpArgs = ArrayTool.concatArrays(arguments, key);
        context.create(this, how, tmpFmt, tmpArgs);
        // Any cached entry with an equal key is replaced. Re-putting an existing key keeps its
        // position and does not cause an eviction, so the get below returns this entry.
        map.put(key, new NavuListEntry(context, node.getCsNode(), this, key, tmpFmt, tmpArgs));
        // The parent is told only when the cache goes from empty to one entry. This counts cached
        // entries, not entries in the store.
        if (map.size() == 1) {
            parent.valueUpdateInd(this);
        }
        return map.get(key);
    }

    /**
     * Delete the configuration identified by the mount point identified by the
     * given {@code key}.
     * 
     * @param key
     * @throws NavuException
     */
    public void delete(ConfKey key) throws NavuException {
        if (isNodeNavuLocal()) {
            throw new NavuException("Trying to delete a "
                    + node.printNodeType() + " node",
                    ErrorCode.ERR_NOTDELETABLE, new IllegalStateException());
        }
        refreshElem(key);
        String tmpFmt = fmt + "{%x}";
        Object[] tmpArgs = ArrayTool.concatArrays(arguments, key);
        // The cache entry is dropped before the store delete. If the delete throws, a later lookup
        // re-reads the entry from the store through refreshElem.
        if (map.containsKey(key)) {
            map.remove(key);
        }
        context.delete(this, tmpFmt, tmpArgs);
    }

    /**
     * Delete the complete list of elements defined by the invocation of
     * {@link NavuList#create(ConfKey)}.
     * 
     * @throws NavuException
     */
    public void deleteAll() throws NavuException {
        if (isNodeNavuLocal()) {
            throw new NavuException("Trying to delete a "
                    + node.printNodeType() + " node",
                    ErrorCode.ERR_NOTDELETABLE, new IllegalStateException());
        }
        // Deletes the list path itself, without a key, which removes all entries in one call.
        map.clear();
        context.delete(this, fmt, arguments);
    }

    /**
     * Delete the list entry cell identified by the mount point using key
     * {@code keyStr}.
     * 
     * @param keyStr
     * @throws NavuException
     */
    public void delete(String keyStr) throws NavuException {
        try {
            delete(keyStrToKeyObj(keyStr));
        } catch (MaapiException e) {
            log.error("", e);
            throw new NavuException(e);
        }
    }

    /**
     * Delete the list entry cell identified by the mount point using key
     * {@code keyArr}.
     * 
     * @param keyArr
     * @throws NavuException
     */
    public void delete(String[] keyArr) throws NavuException {
        try {
            delete(keyArrToKeyObj(keyArr));
        } catch (MaapiException e) {
            log.error("", e);
            throw new NavuException(e);
        }
    }

    /**
     * Insert a config cell following an existing config cell identified by its
     * key.
     * 
     * @throws NavuException
     */
    public NavuContainer insert(ConfKey key, boolean createBackpointer)
            throws NavuException {
        String tmpFmt = fmt + "{%x}";
        Object[] tmpArgs = ArrayTool.concatArrays(arguments, key);
        context.insert(this, createBackpointer, tmpFmt, tmpArgs);
        // Another entry may have been inserted around this key, so the whole cache is marked stale
        // and reloaded. Returns null if the key is not found after the reload.
        isRefreshed = false;
        refresh();
        if (map.size() == 1) {
            parent.valueUpdateInd(this);
        }
        return map.get(key);
    }

    /**
     * Access the elements of the collection as a {@code Map<ConfKey, Navu>}.
     * 
     * @param key
     *            - The key used for the index.
     * @see #elem(String)
     */
    public NavuListEntry elem(ConfKey key) throws NavuException {
        refreshElem(key);
        return map.get(key);
    }

    /**
     * Access the elements of the collection as a {@code Map<NavuContainer,
     * Navu> }.
     * 
     * @param keyStr
     *            - The keyStr used for the index.
     * @see #elem(ConfKey)
     */
    public NavuContainer elem(String keyStr) throws NavuException {
        try {
            return elem(keyStrToKeyObj(keyStr));
        } catch (MaapiException e) {
            return null;
        }
    }

    /**
     * Access the elements of the collection as a {@code Map<NavuContainer,
     * Navu> }.
     * @param keyArr
     *            - The keyArr used for the index.
     * @see #elem(ConfKey)
     */
    public NavuContainer elem(String[] keyArr) throws NavuException {
        try {
            return elem(keyArrToKeyObj(keyArr));
        } catch (MaapiException e) {
            return null;
        }
    }

   
    /**
     * Get a collection of the elements of the list, taken from a copy of the
     * current entries.
     * 
     * @return All list mount points.
     * @throws NavuException
     */
    public Collection<NavuContainer> elements() throws NavuException {
        refresh();
        // The clone is shallow. The returned collection is unaffected by later cache changes, but
        // the entries themselves are shared.
        return ((Map) map.clone()).values();
    }

    @Override
    public Collection<NavuNode> children() throws NavuException {
        refresh();
        Collection<NavuNode> elems = new ArrayList<NavuNode>();
        // Copies the entries so callers get a collection separate from the cache.
        elems.addAll(map.values());
        return elems;
    }

    private List<ConfXMLParam> encodeXML(boolean withValues)
        throws NavuException 
    {
        refresh();
        List<ConfXMLParam> result = new ArrayList<ConfXMLParam>();
        for (NavuNode child: map.values()) {
            // This test depends only on this list's node, so an action or action-parameter list
            // contributes nothing at all.
            if (!node.isAction() && !node.isActionParam()) {
                if (withValues) {
                    result.addAll(child.encodeValues());
                }
                else {
                    result.addAll(child.encodeXML());
                }
            }
        }
        return result;
    }

    @Override
    public List<ConfXMLParam> encodeXML() 
        throws NavuException {
        return encodeXML(false);
    }
    
    @Override
    public List<ConfXMLParam> encodeValues() 
        throws NavuException {
        return encodeXML(true);
    }
    
    /**
     * Returns a {@link java.util.Set} view of the mappings contained in the
     * collection. The Set is backed by the map so changes to the map are
     * reflected in the collection, and vice versa. If the map is modified while
     * an iteration over the collection is in progress (except through the
     * iterator's own {@code remove()} operation, or through
     * {@link java.util.Map.Entry#setValue(Object)} operation on a map entry
     * returned by the iterator) the results of the iteration are undefined.
     * 
     * @return
     * @throws NavuException
     */
    public Set<Map.Entry<ConfKey, NavuListEntry>> entrySet() throws NavuException {
        // This is a live view of the cache. Removing through it changes only the cache, not the
        // store.
        refresh();
        return map.entrySet();
    }

    /**
     * Indicates if the collection is empty.
     * 
     * @return {@code true} if the collection does no contain any elements.
     * @throws NavuException
     */
    public boolean isEmpty() throws NavuException {
        refresh();
        return map.isEmpty();
    }

    /**
     * Get a {@link java.util.Set} view of the keys contained in the collection.
     * The Set is backed by the collection, so changes to the collection are
     * reflected in the Set, and vice-versa. If the collection is modified while
     * an iteration over the Set is in progress (except through the iterator's
     * own {@code remove()} operation), the results of the iteration are
     * undefined. The Set supports element removal, which removes the
     * corresponding mapping from the collection, via {@code Iterator.remove},
     * {@code Set.remove}, {@code removeAll}, {@code retainAll}, and
     * {@code clear} operations. It does not support the {@code add} or
     * {@code addAll} operations.
     * 
     * @return
     * @throws NavuException
     */
    public Set<ConfKey> keySet() throws NavuException {
        // This is also a live view of the cache. Removals through it do not reach the store.
        refresh();
        return map.keySet();
    }

    /*
     * Refresh Container with the underlying system.
     * 
     * @see com.ralnetra.navu.NavuNode#refresh()
     */
    @Override
    protected void refresh() throws NavuException {
        // The full load happens once. Later calls do nothing until reset or insert clears
        // isRefreshed.
        if (isRefreshed) {
            return;
        }
        // Builds a new cache in cursor order. Entry objects already known are reused, so
        // references held by callers stay valid. Keys the cursor no longer returns are dropped.
        LinkedHashMap<ConfKey, NavuListEntry> oldMap = map;
        map = new NavuLinkedHashMap<ConfKey, NavuListEntry>();
        // The limit is applied while filling, so the last keys in cursor order survive. For
        // example, 10 keys with a limit of 4 leave keys 7 to 10 cached.
        map.setMaxSize(maxListSize);
        try {
            if (context.isMaapi()) {
                for (ConfKey key : new NavuCursor(context, this, fmt, arguments)
                        .getKeys()) {
                    adornKey(key);
                    if (oldMap.containsKey(key)) {
                        // If it already has an instance it come from maapi and
                        // has more updated informations
                        map.put(key, oldMap.get(key));
                        oldMap.remove(key);
                    } else {
                        refreshElem(key);
                    }
                }
            } else {
                CdbSession sess = null;
                // The CDB path reads operational data through the oper session and configuration
                // through the conf session.
                if (node.isOper()) {
                    sess = context.getReadOperSession();
                } else {
                    sess = context.getReadConfSession();
                }
                for (ConfKey key : new NavuCursor(sess, this, fmt, arguments)
                        .getKeys()) {
                    adornKey(key);
                    if (oldMap.containsKey(key)) {
                        // If it already has an instance then it's not
                        // dirty and we can reuse.
                        refreshElem(key);
                        map.put(key, oldMap.get(key));
                        oldMap.remove(key);
                    } else {
                        refreshElem(key);
                    }
                }
            }
        } catch (Throwable e) {
            // Any Throwable is wrapped. isRefreshed stays false, so the next call retries, and map
            // keeps whatever the new map held at that point.
            throw new NavuException(e);
        }
        isRefreshed = true;
    }

    /*
     * Adorn the key so that it has the correct type - for enums
     */

    private void adornKey(ConfKey key) {
        // Gives enumeration key values the schema type of their key leaf, matched by position:
        // element i uses key node i.
        if (key == null) {
            return;
        }
        List<MaapiSchemas.CSNode> keyNodes = null;
        if ((node != null) && (node.getCsNode() != null)) {
            keyNodes = node.getCsNode().getKeys();
        }
        if (keyNodes == null) {
            return;
        }
        ConfObject[] elems = key.elements();
        for (int i = 0; i < elems.length; i++) {
            if (elems[i] instanceof ConfEnumeration) {
                MaapiSchemas.CSNode csn = keyNodes.get(i);
                if (csn != null) {
                    ((ConfEnumeration) elems[i]).setCSType(csn.getType());
                }
            }
        }
    }

    private void refreshElem(ConfKey key) throws NavuException {
        // Only keys missing from the cache reach the store. Keys that are already cached are
        // returned as they are.
        if (!map.containsKey(key)) {
            String tmpFmt = fmt + "{%x}";
            Object[] tmpArgs = ArrayTool.concatArrays(arguments, key);
            if (context.exists(node, tmpFmt, tmpArgs)) {
                map.put(key, new NavuListEntry(context, node.getCsNode(),this, key, tmpFmt,
                        tmpArgs));
                map.get(key).setKey(key);
            }
        }
    }

    
    /*
     * Clears the cached entries so that they are read again on next access.
     * 
     * @see com.ralnetra.navu.NavuNode#reset()
     */
    @Override
    public void reset() {
        // Clears the cache and forces a full reload on the next refresh.
        map.clear();
        isRefreshed = false;
    }
    
    /**
     * Select descendants of this node from a list of path elements
     * 
     * @param path
     * Path elements, each matched as a regular expression
     * @throws NavuException
     * Error communicating with the device
     */
    @Override
    public Collection<NavuNode> select(List<String> path)
            throws NavuException {
        refresh();

        ArrayList<NavuNode> nodes = new ArrayList<NavuNode>();
        
        // path must have at least one element. The head is a regular expression that must match a
        // key's whole toString text.
        String head = path.get(0);
        List<String> tail = path.subList(1, path.size());
        Pattern p = Pattern.compile(head);
        if (tail.isEmpty()) {
            for (Object child: map.keySet()) {
                Matcher m = p.matcher(child.toString());
                if (m.matches()) {
                    nodes.add(map.get(child));
                }
            }
        }
        else {
            for (Object child: map.keySet()) {
                Matcher m = p.matcher(child.toString());
                if (m.matches()) {
                    // Matching entries continue the search with the rest of the path.
                    nodes.addAll(map.get(child).select(tail));
                }
            }
        }
        return nodes;
    }
    
    /**
     * Select descendants of this node from a KeyPath-like expression
     * 
     * The string is expected to be a valid KeyPath expression, and
     * contain leaf regular expessions syntactically compatible with
     * java.util.regex.Pattern
     * 
     * @param path
     * KeyPath-like expression
     * @throws NavuException
     * Error communicating with the device
     */
    @Override
    public Collection<NavuNode> select(String path) 
        throws NavuException 
    {
        
        // A blank path returns null, not an empty collection. A leading slash is dropped, so
        // "/a/b" splits into ["a", "b"], and split drops trailing empty parts.
        String pstr = path.trim();
        if (pstr.length() == 0) {
            return null;
        }
        if (pstr.charAt(0) == '/') {
            pstr = pstr.substring(1);
        }
        List<String> x = Arrays.asList(pstr.split("/"));
        return select(x.subList(0, x.size()));
    }
    
    /**
     * Returns the number of list entry cells in this list.
     * 
     * @return number of list entry cells.
     * @throws NavuException
     */
    public int size() throws NavuException {
        // Counts through the context. This can exceed the cache size when maxListSize evicts
        // entries.
        return context.numOfInstances(this);
    }

    /**
     * Sets the maximum size of the cached entry map.
     * @param maxSize The limit of map size
     */
    public void setMaxListSize(int maxSize) {
        // The new limit trims the current cache immediately and is kept for caches built later.
        maxListSize = maxSize;
        if (map != null) {
            map.setMaxSize(maxSize);
        }
    }

    @Override
    public String toString() {
        ConfPath tmpPath = null;
        // A path that cannot be built is printed as null instead of throwing.
        try {
            tmpPath = new ConfPath(context.getMountIdInterface(), fmt,
                    arguments);
        } catch (ConfException e) {
        }
        return getClass().getSimpleName() + "[" + node + ","
                + tmpPath + "]";
    }

    /*
     * Acknowledge from child that it has been updated. This method is called
     * within the generated code.
     * 
     * @see
     * com.ralnetra.navu.NavuNode#valueUpdateInd(com.ralnetra.navu.NavuContainer)
     */
    @Override
    public void valueUpdateInd(NavuNode child) throws NavuException {
        // An update to any entry is passed up as an update of this list.
        parent.valueUpdateInd(this);
    }

    @Override
    public NavuNode setChange(List<ConfObject> path, DiffIterateOperFlag op,
            ConfValue oldValue, NavuContext delContext) throws NavuException {
        // path is reversed: its last element is the key nearest this list. An empty path marks the
        // change on the list itself.
        if (path.isEmpty()) {
            change = op;
            return this;
        }
        // The head may be a full ConfKey or a single value, which is wrapped into a one-element
        // key.
        ConfObject head = path.get(path.size() - 1);
        ConfKey key = null;
        if (head instanceof ConfKey) {
            key = (ConfKey) head;
        } else {
            key = new ConfKey(new ConfObject[] { head });
        }
        refreshElem(key);

        List<ConfObject> tail = path.subList(0, path.size() - 1);
        if (tail.isEmpty()) {
            // A deleted entry no longer exists in the store, so refreshElem cannot find it. It is
            // rebuilt here in delContext and cached with the change flag set.
            if (op == DiffIterateOperFlag.MOP_DELETED) {
                // Must be careful since this node doesn't exist anymore in our
                // context.
                // (deleted operational data) so we recreate it.
                String tmpFmt = fmt + "{%x}";
                Object[] tmpArgs = ArrayTool.concatArrays(arguments, key);
                NavuListEntry lentry = new NavuListEntry(delContext,node.getCsNode(),
                        this, key, tmpFmt, tmpArgs);
                lentry.change = op;
                map.put(key, lentry);
                return map.get(key);
            }
            return map.get(key).setChange(tail, op, oldValue, delContext);
        } else {
            NavuNode child = map.get(key);
            return child.setChange(tail, op, oldValue, delContext);
        }
    }

    @Override
    public DiffIterateOperFlag getChangeFlag() {
        return change;
    }

    @Override
    public NavuNode getParent() {
        return parent;
    }
    
    /**
     * Select descendants of this node from KeyPath
     * 
     * @param kp
     * KeyPath. The key path is reversed, i.e. to access <b>this</b>
     * node, the path must be {/, /devices , /device{ce0}
     * 
     * @throws NavuException
     * Error communicating with the device
     */
    @Override
    public Collection<NavuNode> select(ConfObject[] kp)
            throws NavuException {
        String searchPath = "";
        // kp is reversed, so it is joined from the last element to the first. For example, kp {k,
        // b, a} gives "/a/b/k".
        for (int i = kp.length - 1; i >= 0; i--) {
            searchPath += "/" + kp[i].toString();
        }
        return select(searchPath);
    }
    
    /**
     * If true, this node represents a YANG action, action input parameters, action
     * output parameters or a notification.
     *
     * Otherwise return false.
     */

    public boolean isNodeNavuLocal() {
        return node.isAction()|| node.isActionParam() || node.isActionResult() || node.isNotif();
    }
    
    private ConfKey keyStrToKeyObj(String keyStr)
        throws MaapiException, NavuException
    {
        // A null keyStr throws NullPointerException here. An empty one gets a NavuException that
        // names this node's path.
        if (keyStr.length() == 0) {
            throw new NavuException("Key cannot be empty in " + 
                getKeyPath());
        }

        String tmpStr = keyStr;
        // One pair of outer braces is stripped, so "{ce0}" becomes "ce0". The whole string then
        // becomes a single key element.
        if (tmpStr.charAt(0) == '{'
                && tmpStr.charAt(tmpStr.length() - 1) == '}') {
            tmpStr = tmpStr.substring(1, tmpStr.length() - 1);
        }
        return keyArrToKeyObj(new String[] { tmpStr });
    }
    
    private ConfKey keyArrToKeyObj(String[] keyArr)
        throws MaapiException
    {
        // Each string is converted with the type of the key leaf at the same position. Returns
        // null when the schema reports no keys for this list.
        int[] keys = node.getCsNode().getNodeInfo().getKeys();
        if (keys != null) {
            ConfObject[] cbArr = new ConfObject[keyArr.length];
            for (int i = 0; i < keyArr.length; i++) {
                MaapiSchemas.CSNode ckeynode = sch.findCSNode(node.getCsNode(), node
                        .getCsNode().getNSHash(), keys[i]);
                cbArr[i] = sch.stringToValue(ckeynode.getNodeInfo()
                        .getType(), keyArr[i]);
            }
            return new ConfKey(cbArr);
        }
        return null;
    }


    /*
     * Set a value in a Navu.
     */
    @Deprecated 
    public void set(String xml) 
        throws NavuException
    {
        setValues(xml);
    }

    /**
     * Move the list cell identified by {@code keyStr} according to the
     * {@code whereTo} clause. {@code toStr} indicates the anchor cell in the
     * list that is interpreted when the {@code whereTo} clause is set to
     * {@code BEFORE} or {@code AFTER}.
     * 
     * @param keyStr
     *            - The key for the list cell to move.
     * @param whereTo
     *            - Specifies where to move the list cell.
     * @param toStr
     *            - The key for the anchor cell when using {@code BEFORE} or
     *            {@code AFTER}.
     * @throws NavuException
     */
    public void move(String keyStr, WhereTo whereTo, String toStr)
            throws NavuException {
        ConfKey to = null;
        ConfKey key = null;
        try {
            if (toStr != null) {
                to = keyStrToKeyObj(toStr);
            }
            if (keyStr != null) {
                key = keyStrToKeyObj(keyStr);
            }
        } catch (MaapiException e) {
            throw new NavuException(e);
        }
        move(key, whereTo, to);
    }

    /**
     * Move the list cell identified by {@code key} according to the
     * {@code whereTo} clause. {@code to} indicates the anchor cell in the list
     * that is interpreted when the {@code whereTo} clause is set to
     * {@code BEFORE} or {@code AFTER}.
     * 
     * @param key
     *            - The key for the list cell to move.
     * @param whereTo
     *            - Specifies where to move the list cell.
     * @param to
     *            - The key for the anchor cell when using {@code BEFORE} or
     *            {@code AFTER}.
     * @throws NavuException
     */
    public void move(ConfKey key, WhereTo whereTo, ConfKey to)
            throws NavuException {

        // All four directions are mapped. The MOVE_FIRST start value only matters for a null
        // whereTo, which throws NullPointerException at the switch.
        MoveWhereFlag maapiWhereTo = MoveWhereFlag.MOVE_FIRST;
        switch (whereTo) {
        case FIRST:
            maapiWhereTo = MoveWhereFlag.MOVE_FIRST;
            break;
        case LAST:
            maapiWhereTo = MoveWhereFlag.MOVE_LAST;
            break;
        case BEFORE:
            maapiWhereTo = MoveWhereFlag.MOVE_BEFORE;
            break;
        case AFTER:
            maapiWhereTo = MoveWhereFlag.MOVE_AFTER;
            break;
        }
        String tmpFmt = fmt + "{%x}";
        Object[] tmpArgs = ArrayTool.concatArrays(arguments, key);
        context.moveOrdered(this, maapiWhereTo, to, tmpFmt, tmpArgs);

        // The cache is reordered only when it is fully loaded, matching the store move above.
        if (isRefreshed) {
            if (whereTo == WhereTo.LAST) {
                NavuListEntry keyValue = map.get(key);
                // Removing and re-inserting puts the key at the end of the insertion order.
                map.remove(key);
                map.put(key, keyValue);
            } else if (whereTo == WhereTo.FIRST) {
                // FIRST is done as BEFORE the current first key. If the key is already first,
                // mapMove returns without changes.
                Iterator<Map.Entry<ConfKey, NavuListEntry>> it = 
                    map.entrySet().iterator();
                if (it.hasNext()) {
                    Map.Entry<ConfKey, NavuListEntry> entry = it.next();
                    to = entry.getKey();
                    mapMove(key, WhereTo.BEFORE, to);
                }
            } else {
                mapMove(key, whereTo, to);
            }
        }
    }

    private void mapMove(ConfKey key, WhereTo whereTo, ConfKey to) { 
        // Moving a key relative to itself changes nothing.
        if (key.equals(to)) {
            return;
        }
        // LinkedHashMap has no positional insert, so the order is rebuilt into a new map. For
        // example, [a, b, c] with c moved BEFORE a becomes [c, a, b].
        NavuLinkedHashMap<ConfKey, NavuListEntry> newMap = 
            new NavuLinkedHashMap<ConfKey, NavuListEntry>();
        newMap.setMaxSize(maxListSize);
        NavuListEntry keyValue = map.get(key);
        map.remove(key);
        for (Map.Entry<ConfKey, NavuListEntry> entry : map.entrySet()) {
            ConfKey aKey = entry.getKey();
            NavuListEntry aValue = entry.getValue();
            if (to.equals(aKey)) {
                if (whereTo == WhereTo.BEFORE) {
                    newMap.put(key, keyValue);
                    newMap.put(aKey, aValue);
                } else if (whereTo == WhereTo.AFTER) {
                    newMap.put(aKey, aValue);
                    newMap.put(key, keyValue);
                }
            } else {
                newMap.put(aKey, aValue);
            }
        }
        map = newMap;
    }
    
    @Override
    public Iterator<NavuListEntry> iterator() {
        return new NavuListEntryContext(this).iterator();
    }
    
    @Override 
    public boolean exists() throws NavuException {
        // Checks that the list path itself exists, not any particular entry.
        return this.context.exists(this.getInfo(),
                this.fmt, this.arguments);
    }
    
    @Override 
    public boolean equals(Object o) {
        
        if (o == this) {
            return true;
        }
        
        if (! (o instanceof NavuList)) {
            return false;
        }
        
        // Two lists are equal when their configuration paths are equal.
        return this.getConfPath().equals(((NavuList)o).getConfPath());
    }
}
