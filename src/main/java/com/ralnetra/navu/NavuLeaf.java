package com.ralnetra.navu;

import com.ralnetra.cdb.CdbDBType;
import com.ralnetra.cdb.CdbSession;
import com.ralnetra.conf.ConfBinary;
import com.ralnetra.conf.ConfBool;
import com.ralnetra.conf.ConfEnumeration;
import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfIdentityRef;
import com.ralnetra.conf.ConfKey;
import com.ralnetra.conf.ConfList;
import com.ralnetra.conf.ConfNamespace;
import com.ralnetra.conf.ConfNoExists;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.ConfValue;
import com.ralnetra.conf.ConfXMLParam;
import com.ralnetra.conf.ConfXMLParamLeaf;
import com.ralnetra.conf.ConfXMLParamValue;
import com.ralnetra.conf.DiffIterateOperFlag;
import com.ralnetra.conf.ErrorCode;
import com.ralnetra.maapi.Maapi;
import com.ralnetra.maapi.MaapiSchemas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A leaf node in the Navu tree.
 */
public class NavuLeaf extends NavuNode {

    private static final Logger log = LogManager.getLogger(NavuLeaf.class);


    /**
     * Cached Value of the leaf.
     */
    protected ConfValue val = null;

    /**
     * Set only by setChange; the locals named oldValue in the set methods are separate.
     */
    private ConfValue oldValue = null;

    private boolean isKey = false;

    protected boolean isRefreshed = false;


    /**
     * A leaf is a key only if its parent is a list entry, it is not a leaf-list, and its tag hash
     * is among the parent's key hashes. It reads parent and node, so constructors call it last.
     */
    private void setKey() {
        if (parent != null && parent.getInfo().isListEntry() && !getInfo().isLeafList()) {
            int key[] = parent.getInfo().getCsNode().getNodeInfo().getKeys();
            if (key == null) return;

            for (int k : key) {
                if (k == node.getCsNode().getTagHash()) {
                    isKey = true;
                    return;
                }
            }
        }
    }

    public boolean isKey() {
        return isKey;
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
    protected NavuLeaf(Maapi m, int th,
                       MaapiSchemas sch, MaapiSchemas.CSNode node, NavuNode parent,
                       String fmt, Object... arguments) {
        this.context = new NavuContext(m, th);
        this.node = new NavuNodeInfo(node);
        this.fmt = fmt;
        this.arguments = arguments;
        this.parent = parent;
        // Must follow the assignments to node and parent, which setKey reads.
        setKey();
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
    protected NavuLeaf(NavuContext c,
                       MaapiSchemas sch, MaapiSchemas.CSNode node, NavuNode parent,
                       String fmt, Object... arguments) {
        this.context = c;
        this.node = new NavuNodeInfo(node);
        this.fmt = fmt;
        this.arguments = arguments;
        this.parent = parent;
        setKey();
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
    protected NavuLeaf(NavuContext c,
                       MaapiSchemas sch, MaapiSchemas.CSNode node, NavuNode parent,
                       KeyPath2NavuNode.Formats fs) {
        this.context = c;
        this.node = new NavuNodeInfo(node);
        this.fmt = fs.fmt;
        this.arguments = fs.arguments;
        this.parent = parent;
        setKey();
    }


    /**
     * Delete this node from the tree.
     *
     * @return this leaf
     * @throws NavuException throws exception if something went wrong
     */
    public NavuLeaf delete() throws NavuException {
        // small check if it is allowed to deleted this node
        if (node.getCsNode().getNodeInfo().getMinOccurs() > 0) {
            // Checked before context.delete, so a mandatory leaf is refused without touching the
            // data.
            throw new NavuException("Trying to delete a non optional container ",
                    ErrorCode.ERR_NOTDELETABLE, new IllegalArgumentException());
        }
        // The cache is cleared only if context.delete returns normally.
        context.delete(this, fmt, arguments);
        // Invalidate cached data
        reset();
        return this;
    }

    /**
     * Encode the XML structure for this node.
     * <p/>
     * The returned structure should be added in the caller.
     *
     * @return List of encoded Parameters
     * @throws NavuException Throws exception if a error occurs during encoding
     */
    @Override
    public List<ConfXMLParam> encodeXML() throws NavuException {
        List<ConfXMLParam> result = new ArrayList<ConfXMLParam>();
        // Key leaves carry their value so the list entry can be identified; other leaves are
        // encoded as a bare tag.
        if (isKey) {
            result.add(encodeValue());
        } else {
            result.add(encodeLeaf());
        }
        return result;
    }

    @Override
    public List<ConfXMLParam> encodeValues() throws NavuException {
        // read value from cdb or maapi
        refresh();
        List<ConfXMLParam> result = new ArrayList<ConfXMLParam>();
        result.add(encodeValue());
        return result;
    }


    private ConfXMLParamLeaf encodeLeaf() {
        return new ConfXMLParamLeaf(node.getCsNode().getNSHash(),
                node.getCsNode().getTagHash());
    }

    private void setCSType(ConfObject value) {
        if (value instanceof ConfEnumeration)
            ((ConfEnumeration) value).setCSType(node.getCsNode().getNodeInfo().getType());
        else if (value instanceof ConfBinary) {
            ((ConfBinary) value).setCSType(node.getCsNode().getNodeInfo().getType());
        }
    }

    private ConfXMLParam encodeValue() throws NavuException {
        ConfValue value = value();
        int nsint = node.getCsNode().getNSHash();
        int hashint = node.getCsNode().getTagHash();

        // Enumeration and binary values get the schema type before encoding, including each
        // element of a leaf-list.
        setCSType(value);
        if (value instanceof ConfList) {
            for (ConfObject listelem : ((ConfList) value).elements()) {
                setCSType(listelem);
            }
        }

        // An empty leaf holds a ConfBool from exists(); true encodes as a bare element, anything
        // else as ConfNoExists.
        if (getInfo().isEmptyLeaf()) {
            if (value instanceof ConfBool && ((ConfBool) value).booleanValue()) {
                return new ConfXMLParamLeaf(nsint, hashint);
            } else {
                value = new ConfNoExists();
            }
        }

        // An unset leaf (null value) is encoded as ConfNoExists.
        if (value == null) {
            value = new ConfNoExists();
        }

        return new ConfXMLParamValue(nsint, hashint, value);
    }

    /**
     * Invalidate any cached data.
     */
    @Override
    public void reset() {
        if (log.isTraceEnabled()) {
            log.trace(" reset cached value " + this.val);
        }
        // Clearing the flag makes the next refresh read from the data store again.
        this.isRefreshed = false;
        this.val = null;
    }

    /**
     * Select child nodes matching a certain path.
     * <p/>
     * Nodes that match the supplied path, relative to this node, will be returned. Leaf nodes can be selected.
     * <pre>
     * <code>ConfNamespace baz = new ConfNamespace("uri");
     * ...
     * List<NavuNode> ns = container.select(baz, "leaf","list");
     * for(NavuNode navuNode : ns) {
     *     Something has matched, sub :-)
     * }
     * ...</code>
     * </pre>
     *
     * @param path Path to nodes to be returned.
     * @return A iterable representation of the nodes matching path.
     * @throws NavuException Throws exception if a error occurs
     */
    @Override
    public Collection<NavuNode> select(List<String> path) throws NavuException {
        // Runs even though a leaf has no children, so read errors surface during select.
        refresh();
        ArrayList<NavuNode> nodes =
                new ArrayList<NavuNode>();
        // Only an empty path matches the leaf itself; any other path gives an empty collection.
        if (path.isEmpty()) {
            nodes.add(this);
        }
        return nodes;
    }

    /**
     * Select child nodes matching a certain path.
     * <p/>
     * Nodes that match the supplied path, relative to this node, will be returned. Leaf nodes can be selected.
     * <pre>
     * <code>ConfNamespace baz = new ConfNamespace("uri");
     * ...
     * List<NavuNode> ns = container.select(baz, "leaf/list");
     * for(NavuNode navuNode : ns) {
     *     Something has matched, sub :-)
     * }
     * ...</code>
     * </pre>
     *
     * @param path Path to nodes to be returned.
     * @return A iterable representation of the nodes matching path.
     * @throws NavuException Throws exception if a error occurs
     */
    @Override
    public Collection<NavuNode> select(String path) throws NavuException {
        path = path.trim(); // Remove preceding and trailing whitespace
        // A blank path returns null, not an empty collection.
        if (path.length() == 0)
            return null;

        // Only one leading slash is removed, so "/" becomes "" and splits into [""], a one-element
        // list that yields an empty collection.
        if (path.charAt(0) == '/') {
            path = path.substring(1); // Remove the first "/"
        }

        List<String> x = Arrays.asList(path.split("/")); // Separate path into list
        return select(x.subList(0, x.size())); // Return sublist
    }

    @Override
    public ConfXMLParam[] getValues(String xml) throws NavuException {
        ConfXMLParam[] params = null;
        // Unlike setValues, null XML is not an error here.
        if (xml == null) {
            return null;
        }

        NavuParser parser =
                new NavuParser(xml, getInfo().getCsNode(), getConfPath(),
                        NavuParser.MODE_GET);
        params = parser.parse();
        // The parsed parameters are resolved through the parent, which holds this leaf.
        return getParent().getValues(params);
    }

    /**
     * Set a (list of) ConfValue in a multi-instance transaction.
     * <p>
     * Notifications will not be sent to subscribers until
     * all instances sharing the same socket connection have called
     * apply.
     * <p>
     * This method must not be used unless the Navu.CurrentTransaction
     * mode is used, and must be called within a transaction
     *
     * @param val Value of the leaf
     * @throws NavuException Throws exception if a error occurs during encoding
     */
    public void sharedSet(ConfValue val) throws NavuException {
        doSet(val, true);
    }

    /**
     * Set a (list of) converted ConfString in a multi-instance
     * transaction.
     * <p>
     * Notifications will not be sent to subscribers until
     * all instances sharing the same socket connection have called
     * apply.
     * <p>
     * This method must not be used unless the Navu.CurrentTransaction
     * mode is used, and must be called within a transaction
     *
     * @param val Value of the leaf
     * @throws NavuException Throws exception if a error occurs during encoding
     */
    public void sharedSet(String val) throws NavuException {
        doSet(val, true);
    }

    /**
     * Set the value of this node.
     *
     * @param val Value of the leaf
     * @throws NavuException Throws exception if a error occurs during encoding
     */
    public void set(ConfValue val) throws NavuException {
        doSet(val, false);
    }

    private void doSet(ConfValue val, boolean shared) throws NavuException {
        // Reads first so this.val holds the stored value. The parent is notified only when that
        // value was non-null, so setting an unset leaf sends no notice. An empty leaf always has a
        // ConfBool and always notifies.
        refresh();
        ConfValue oldValue = this.val;
        context.setElem(this, val, shared, fmt, arguments);
        // The cache is updated only after setElem succeeds; on an exception it keeps the previous
        // value.
        this.val = val;
        if (oldValue != null) {
            parent.valueUpdateInd(this);
        }
    }

    /**
     * Set values of this node in xml format.
     *
     * @param xml String xml
     * @throws NavuException
     */
    @Override
    public void setValues(String xml) throws NavuException {
        if (xml == null) {
            throw new NavuException("supplied XML is null");
        }

        ConfXMLParam p[] = null;
        NavuParser parser =
                new NavuParser(xml, getInfo().getCsNode(), getConfPath(),
                        NavuParser.MODE_SET);
        p = parser.parse();
        boolean succeed = false;
        // Only container and list parents apply the parameters; for any other parent nothing is
        // set and the cache is untouched.
        if (getParent() instanceof NavuContainer) {
            ((NavuContainer) getParent()).setValues(p);
            succeed = true;
        } else if (getParent() instanceof NavuList) {
            ((NavuList) getParent()).setValues(p);
            succeed = true;
        }
        if (succeed) {
            ConfValue val = null;
            // The first ConfXMLParamValue's value becomes the cache. If there is none, the cache
            // becomes null while isRefreshed keeps its state.
            if (p.length > 0) {
                for (int i = 0; i < p.length; i++) {
                    if (p[i] instanceof ConfXMLParamValue) {
                        ConfXMLParamValue cXv = (ConfXMLParamValue) p[i];
                        val = (ConfValue) cXv.getValue();
                        break;
                    }
                }
                ConfValue oldValue = this.val;
                this.val = val;
                if (oldValue != null) {
                    parent.valueUpdateInd(this);
                }
            }
        }
    }

    /**
     * Set the value of this leaf.
     * <p/>
     * to get proper value for this type e.g.
     * <p/>
     * <pre>
     * <code>
     * try {
     *   A.B.C.set("/root/enum", Key.fromString("blue"));
     * } catch(...
     * </code>
     * </pre>
     * or
     * <pre>
     * <code>
     * try {
     *   A.B.C.set("/root/leaf", "2112");
     * } catch(...
     * </code>
     * </pre>
     *
     * @param val Value for the leaf converted into a String
     * @throws NavuException Throws exception if a error occurs during encoding
     */
    public void set(String val) throws NavuException {
        doSet(val, false);
    }

    private void doSet(String strVal, boolean shared) throws NavuException {
        refresh();
        ConfValue oldValue = this.val;
        // The cache takes the value returned by setElem, not the string passed in.
        this.val = context.setElem(this, strVal, shared, fmt, arguments);
        if (oldValue != null) {
            parent.valueUpdateInd(this);
        }
    }

    /**
     * Try to figure out if the node exists.
     *
     * @return true if exists else false
     */
    @Override
    public boolean exists() throws NavuException {
        return context.exists(getInfo(), fmt, arguments);
    }

    private void createParents(NavuNode node) throws NavuException {
        if (node == null)
            return;

        NavuNode parent = node.getParent();
        // Stops at the first parent that is not a container, such as a list entry.
        if (!parent.getInfo().isContainer()) {
            return; // Do not recurse above list entry
        }
        NavuContainer container = (NavuContainer) parent;
        // The recursion creates the outermost missing container first, so each create finds its
        // parent present.
        if (container.exists())
            return;
        createParents(container);
        container.create();
    }

    /**
     * Create this leaf in the MO tree.
     * <p/>
     * <code>
     * <pre>
     * try {
     * 	  <code>A.B.C.create();</code>
     * } catch(...
     * </pre>
     * </code>
     *
     * @throws NavuException Throws exception if a error occurs during encoding
     */
    public void create() throws NavuException {
        doCreate(0);
    }

    /**
     * Create this node in the MO tree.
     *
     * @throws NavuException throws exception if a error occurs
     */
    public void safeCreate() throws NavuException {
        doCreate(1);
    }

    /**
     * Create this element.
     *
     * @throws NavuException throws exception if a error occurs
     */
    public void sharedCreate() throws NavuException {
        doCreate(2);
    }

    /**
     * how is 0 for create, 1 for safeCreate and 2 for sharedCreate.
     */
    private void doCreate(int how) throws NavuException {
        context.create(this, how, fmt, arguments);
    }

    /**
     * Convert this leaf into a type safe Key.
     *
     * @return Key pair
     * @throws NavuException throws exception if a error occurs
     */
    public ConfKey toKey() throws NavuException {
        refresh();
        // The key wraps the cached value, which is null if the leaf is unset.
        return new ConfKey(new ConfObject[]{val});
    }

    @Override
    public String toString() {
        String pathStr = null;
        try {
            pathStr = new ConfPath(fmt, arguments).toString();
        } catch (ConfException ignored) {
        }

        return getClass().getSimpleName() + "[" + node + "," + pathStr + "]";
    }

    /**
     * Read the value of this node.
     * The value is read once and then cached until reset.
     *
     * @return the value
     * @throws NavuException Exception which will be set if any error occurs
     */
    public ConfValue value() throws NavuException {
        refresh();
        return val;
    }

    /**
     * Read the value as a string of this node.
     *
     * @return the value of the leaf as a converted String, or null if unset
     * @throws NavuException Exception which will be set if any error occurs
     */
    public String valueAsString() throws NavuException {
        refresh();
        if (val == null) {
            return null;
        }
        // Converted with the leaf's schema type.
        MaapiSchemas sch = Maapi.getSchemas();
        return sch.valueToString(node.getCsNode().getNodeInfo().getType(), val);
    }


    /**
     * Read the value for this node.
     */
    @Override
    protected void refresh() throws NavuException {
        if (log.isDebugEnabled()) {
            log.debug("(" + this + ").refresh() =>");
        }
        // A cached null also counts as refreshed, so an unset leaf is not re-read until reset.
        if (isRefreshed) {
            if (log.isDebugEnabled()) {
                log.debug("(" + this + ").refresh() => refreshed");
            }
            return;
        }
        // An empty leaf has no stored value, so its presence is cached as a ConfBool.
        if (getInfo().isEmptyLeaf()) {
            val = new ConfBool(context.exists(getInfo(), this.fmt, this.arguments));
        } else {
            val = context.getElem(this, this.fmt, this.arguments);
        }
        isRefreshed = true;
        if (log.isDebugEnabled()) {
            log.debug("(" + this + ").refresh() => ok " + "");
        }
    }

    /**
     * Leaves have no children, so there is nothing to update.
     */
    @Override
    public void valueUpdateInd(NavuNode child) {
    }

    /**
     * Gets the change-flag.
     *
     * @return The change-flag. Returns <code>null</code> if this node was not changed.
     * @see DiffIterateOperFlag
     */
    @Override
    public DiffIterateOperFlag getChangeFlag() {
        return change;
    }

    public ConfValue getOldValue() {
        return oldValue;
    }

    /**
     * Internal function to register a change on this node.
     *
     * @param kp
     * @return this
     */
    @Override
    public NavuNode setChange(List<ConfObject> kp,
                              DiffIterateOperFlag op,
                              ConfValue oldValue,
                              NavuContext delContext) throws NavuException {
        change = op;
        // For a delete the value is read through delContext into val. oldValue is recorded only
        // for other operations.
        if (op == DiffIterateOperFlag.MOP_DELETED) {
            // If the change is a delete event
            this.val = delContext.getElem(this, this.fmt, this.arguments);
        } else {
            this.oldValue = oldValue;
        }
        return this;
    }

    /**
     * Internal function to obtain the parent of this object.
     *
     * @return the parent
     */
    @Override
    public NavuNode getParent() {
        return this.parent;
    }

    /**
     * @return null
     */
    @Override
    public Collection<NavuNode> select(ConfObject[] query) {
        // Query-based selection always yields null for a leaf.
        return null;
    }

    /**
     * Internal function to obtain cdb session.
     *
     * @deprecated using CdbSession directly is deprecated
     */
    @Override
    @Deprecated
    public CdbSession
    getCdbSession(CdbDBType dbType) {
        return context.getCdbSession(dbType);
    }

    /**
     * Return namespace of root node (parent)
     */
    @Override
    public ConfNamespace getRootNS() {
        return this.parent.getRootNS();
    }

    /**
     * Used to get the actual node for a deref("derefXPath") on a leaf-ref
     *
     * @return The pointed-to node if it exists.
     */
    public List<NavuNode> deref() throws NavuException {
        return context.deref(this, this.fmt, this.arguments);
    }

    /**
     * Let the server determine if the value of this identityref-leaf is
     * derived from or the same identity as the argument.
     *
     * @param base An instance of ConfIdentityRef to be tested.
     * @return True, if and only if the value of this leaf has the supplied
     * base as derived base, or the leaf's base is equal to this
     * argument.
     */
    public boolean idrefDerivedOrSelf(ConfIdentityRef base) throws NavuException {
        // Reads the value before asking the server.
        refresh();
        return context.idrefDerivedOrSelf(this, base, this.fmt, this.arguments);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof NavuLeaf))
            return false;
        // Two leaves are equal when their ConfPaths are equal, whatever their cached values.
        return this.getConfPath().equals(((NavuLeaf) o).getConfPath());
    }
}
