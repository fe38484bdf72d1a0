package com.ralnetra.navu;

import com.ralnetra.cdb.CdbDBType;
import com.ralnetra.cdb.CdbLockType;
import com.ralnetra.cdb.CdbSession;
import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfKey;
import com.ralnetra.conf.ConfNamespace;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.ConfTag;
import com.ralnetra.conf.ConfValue;
import com.ralnetra.conf.ConfXMLParam;
import com.ralnetra.conf.DiffIterateOperFlag;
import com.ralnetra.conf.MountIdInterface;
import com.ralnetra.maapi.MaapiSchemas;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * An abstract base class that encapsulate a YANG node instance in the given
 * context. Subclasses implement the functionality specific to a given case,
 * such as list, leaf, container etc.
 * 
 */
public abstract class NavuNode {
    private static Logger log = LogManager.getLogger(NavuNode.class);

    /**
     * Keypath of the node.
     */
    protected String fmt;
    /**
     * Arguments needed to resolve the keypath for this node.
     */
    protected Object[] arguments;

    /**
     * The CS node that corresponds to this NAVU node.
     */
    protected NavuNodeInfo node;

    /**
     * The context under which the operations are handled.
     */
    protected NavuContext context;

    /**
     * Diff flag recorded for this node and returned by getChangeFlag.
     */
    protected DiffIterateOperFlag change;

    /**
     * Filled on the first call to getConfPath. It stays null while fmt ends with ':'.
     */
    protected ConfPath myConfPath = null;

    /** Parent of this Node. */
    protected NavuNode parent;

    /**
     * MountId to deal with nodes both in Local NS and Mounted NS.
     */
    protected List<String> mountId = null;

    /**
     * Return the context that the node is currently operating under.
     * 
     * @return the current context.
     */
    public NavuContext context() {
        return context;
    }

    /**
     * Returns a navu node, given the ConfPath.
     * 
     * @param path
     *            Conf path to be converted to a navu node.
     * @return a navu node, given the ConfPath.
     * @throws NavuException
     */
    public NavuNode getNavuNode(ConfPath path)
            throws NavuException {
        try {
            // Paths with deferred parsing need the context's mount id getter before they can be
            // resolved.
            if (path.isParsingDeferred()) {
                path.setMountIdGetter(context().getMountIdInterface());
            }
            // Relative paths are resolved against this node's keypath, so "c" from "/a/b" becomes
            // "/a/b/c". A trailing '/' is dropped first so no "//" appears.
            if (path.isRel()) {
                ConfPath pp=null;
                if (!getInfo().isModule() && !getInfo().isRootOfModules()) {
                    String currkp = getKeyPath();
                    if (currkp.charAt(currkp.length()-1)=='/') {
                        currkp = currkp.substring(0,currkp.length()-1);
                    }
                    // A key is appended directly to the node path, without a separating '/'.
                    if(path.isKey()) {
                        pp = new ConfPath(path.getMountIdGetter(), currkp+path.toString());
                    } else {
                        pp = new ConfPath(path.getMountIdGetter(), currkp+"/"+path.toString());
                    }
                } else {
                    // Modules and the root of modules have no keypath to build on, so the relative
                    // path starts at the root.
                    pp = new ConfPath(path.getMountIdGetter(), "/"+path.toString());
                }
                return KeyPath2NavuNode.getNode(pp, context);
            }
            return KeyPath2NavuNode.getNode(path, context);
        } catch (ConfException e) {
            throw new NavuException(e.getMessage(), e);
        }
    }


    /**
     * Return information about the node.
     * 
     * @return Node information.
     */
    public NavuNodeInfo getInfo() {
        return node;
    }

    /**
     * Get the root namespace that the current module (represented by this node)
     * belongs.
     * 
     * @return the namespace.
     */
    public ConfNamespace getRootNS() {
        // Base nodes defer to the parent, so a node with no parent must override this.
        return parent.getRootNS();
    }

    /**
     * Build and return a ConfPath for this Navu node. The result is cached.
     * Returns null if the keypath of the node ends with ':'.
     * 
     * @return a ConfPath class, representing this keypath.
     */
    public ConfPath getConfPath() {
        if (this.myConfPath != null) {
            return this.myConfPath;
        }
        // fmt must be non-empty. A format ending in ':' yields null and is never cached, and a
        // null context gives a ConfPath without a mount id getter.
        if (this.fmt.charAt(this.fmt.length() - 1) != ':') {
            try {
                MountIdInterface mountGetter = this.context == null ? null
                        : this.context.getMountIdInterface();
                this.myConfPath = new ConfPath(mountGetter, this.fmt,
                        this.arguments);
            } catch (ConfException e) {
                throw new RuntimeException(e);
            }
        }
        return this.myConfPath;
    }

    /**
     * Returns the key path of the Node element.
     * 
     * @return key path as a string.
     */
    public String getKeyPath() {
        ConfPath cp = this.getConfPath();
        if (cp == null) {
            // Formats ending in ':' have no ConfPath and are returned as they stand.
            if (fmt.charAt(fmt.length() - 1) == ':') {
                return fmt;
            }
            throw new RuntimeException("Cannot format NavuNode as keypath");
        }
        return cp.toString();
    }

    /**
     * Get the name of the node, followed by its key if the node is a list
     * entry. The prefix is included when it differs from the parent's.
     *
     * @return name of the node.
     */
    public String getName() {
        try {
            // The root has no name.
            if(this.fmt.equals("/")){
                return "";
            }
            // For a format ending in ':' the last '/' segment is the name, so "/x:" gives "x:".
            if (fmt.charAt(fmt.length() - 1) == ':') {
                String[] keyPathArray = this.fmt.split("/");
                return keyPathArray.length > 0 ? keyPathArray[keyPathArray.length - 1] : "";
            }
            // Unlike getConfPath, this parses through the context's Maapi and a read transaction.
            final ConfPath conf = new ConfPath(this.context.getMaapi(), this.context.aquireReadTh(), this.fmt, this.arguments);
            ConfObject[] kp = conf.getKP();
            ConfTag tag = null;
            int offset = 0;
            String keystr = "";
            // The keypath array holds the innermost element first. For a list entry kp[0] is the
            // key and kp[1] the list tag, otherwise kp[0] is the tag, and offset points at the
            // first element above this node.
            if (kp[0] instanceof ConfKey) {
                ConfKey key = (ConfKey) kp[0];
                tag = (ConfTag) kp[1];
                offset = 2;
                keystr = key.toString();
            } else {
                tag = (ConfTag) kp[0];
                offset = 1;
            }
            final String changedPrefix = getPrefixChange(kp, offset, tag.getPrefix());
            return changedPrefix + tag.getTag() + keystr;
        } catch (ConfException e) {
            log.error("Error when trying to get Name", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Walks outward past keys to the nearest enclosing tag. The prefix is dropped when that tag
     * has the same one, and kept with ':' when it differs or nothing encloses the node, so prefix
     * "p" under a "q" parent gives "p:". Any other element type gives no prefix.
     */
    private String getPrefixChange(final ConfObject[] kp,
            final int offset, final String prefix) {
        if ((kp.length - 1) < offset) {
            return prefix + ":";
        } else if (kp[offset] instanceof ConfKey) {
            return getPrefixChange(kp, offset + 1, prefix);
        } else if (kp[offset] instanceof ConfTag) {
            final String parentPrefix = ((ConfTag) kp[offset]).getPrefix();
            if (parentPrefix.equals(prefix)) {
                return "";
            } else {
                return prefix + ":";
            }
        }
        return "";
    }

    /**
     * Returns the parent Navu node relative this node.
     * 
     * @return the parent NavuNode
     */
    public NavuNode getParent() {
        return parent;
    }

    /**
     * Returns a list of children Navu node relative this node. The children of
     * all children, to the maximum depth configured for the given context and
     * context level (oper/config), are populated. If the context level is not
     * set, the current default level will apply.
     * 
     * @return a list of children node, relative.
     * @throws NavuException
     *             Thrown if errors happen during lower level operations.
     */
    public Collection<NavuNode> children() throws NavuException {
        // Base nodes have no children; a new empty list is returned on each call.
        return new ArrayList<NavuNode>();
    }

    /**
     * Reads the values for the given ConfXMLParams under this node.
     * 
     * @param params
     *            The ConfXMLParams to read.
     * @return The list of ConfXMLParams if succesful, else NULL.
     * @throws NavuException
     *             Thrown if errors happen during lower level operations.
     */
    public ConfXMLParam[] getValues(ConfXMLParam[] params) throws NavuException {
        return this.context.getValues(this, params);
    }

    /**
     * Converts a xml fragment to a list of ConfXMLParams.
     * 
     * @param xml
     *            The xml fragment.
     * @return The list of ConfXMLParams if succesful, else NULL.
     * @throws NavuException
     *             Thrown if errors happen during lower level operations.
     */
    public ConfXMLParam[] getValues(String xml) throws NavuException {
        if (xml == null) {
            // A null fragment returns null without reading anything.
            return null;
        }
        ConfXMLParam[] params = null;
        try {
            NavuParser parser = new NavuParser(xml, this.getInfo()
                    .getCsNode(), this.getConfPath(), NavuParser.MODE_GET);
            params = parser.parse();
        } catch (Throwable e) {
            // Any parser failure, unchecked ones included, is logged and rethrown as
            // NavuException.
            log.error("", e);
            throw new NavuException(e);
        }
        return this.context.getValues(this, params);
    }

    /**
     * Converts a xml fragment to a list of ConfXMLParams.
     * 
     * @param xml
     *            The xml fragment.
     * @return The list of ConfXMLParams if succesful, else NULL.
     * @throws NavuException
     *             Thrown if errors happen during lower level operations.
     * @deprecated Use getValues(String xml) instead
     */
    @Deprecated
    public ConfXMLParam[] getXml(String xml) throws NavuException {
        return getValues(xml);
    }

    /**
     * Sets a xml fragment of values to the current navu node.
     * 
     * @param xml
     *            The xml fragment to parse.
     * @throws NavuException
     *             Thrown if errors happen during lower level operations.
     */
    public void setValues(String xml) throws NavuException {
        if (xml == null) {
            // A null fragment, or one that parses to nothing, sets nothing.
            return;
        }
        NavuParser parser = new NavuParser(xml, this.getInfo().getCsNode(),
                this.getConfPath(), NavuParser.MODE_SET);
        ConfXMLParam[] params = parser.parse();
        if (params != null) {
            this.setValues(params);
        }
    }

    /**
     * Sets the values in an array of ConfXMLParams under the Navu Node context.
     * 
     * @param params
     *            Array of ConfXMLParams
     * @throws NavuException
     *             Thrown if errors happen during lower level operations.
     */
    public void setValues(final ConfXMLParam[] params) throws NavuException {
        // false selects a plain set; sharedSetValues passes true and is otherwise the same.
        this.context.setValues(this, params, false);
    }

    /**
     * Convert a xml fragment in to ConfXMLparams and send a sharedSetValues to
     * the context
     *
     * @param xml
     *            The xml fragment to parse.
     * @throws NavuException
     *             Thrown if errors happen during lower level operations.
     */
    public void sharedSetValues(String xml) throws NavuException {
        if (xml == null) {
            return;
        }
        NavuParser parser = new NavuParser(xml, this.getInfo().getCsNode(),
                this.getConfPath(), NavuParser.MODE_SET);
        ConfXMLParam[] params = parser.parse();
        if (params != null) {
            this.sharedSetValues(params);
        }
    }

    /**
     * Sets shared values in context
     *
     * @param params
     *            Array of ConfXMLParams
     *
     * @throws NavuException
     *             Thrown if errors happen during lower level operations.
     */
    public void sharedSetValues(final ConfXMLParam[] params)
            throws NavuException {
        this.context.setValues(this, params, true);
    }

    /**
     * Prepare a XML call.
     * 
     * @param xml
     *            XML tags to be passed for the call.
     * @return the prepared XML call.
     * @throws NavuException
     *             Thrown if errors happen during lower level operations.
     */
    public PreparedXMLStatement prepareXMLCall(String xml) throws NavuException {
        NavuParser parser = new NavuParser(xml, this.getInfo().getCsNode(),
                this.getConfPath(), NavuParser.MODE_SET_PREPARE);
        final ConfXMLParam[] params = parser.parse();
        // The index map comes from the same parser, after parse, and travels with the params into
        // the statement.
        Map<Integer, Object[]> map = parser.getParamIndexes();
        return new PreparedXMLStatement(params, map, this);
    }

    /**
     * Xpath select is a function to execute a Xpath query relative the current
     * navu node. This function will only work for Maapi context.
     * 
     * @param query
     *            Xpath expression to be resolve.
     * @return A list with navu nodes that match the expression.
     * @throws NavuException
     *             if context is not a MaapiContext
     */
    public List<NavuNode> xPathSelect(final String query)
            throws NavuException {
        // Only Maapi contexts run XPath; any other context gets NavuException.
        if (context.isMaapi()) {
            String keyPath = null;
            if (this.getInfo().isRootOfModules()) {
                // At the root of modules there is no context node, so the query is used as given.
                return new NavuXPathSelect(context, keyPath).select(query);
            } else if (this.getInfo().isModule()) {
                String q = query;
                // A relative query under a module is made absolute with the module keypath. If it
                // already begins with that keypath less its leading '/', that part is cut first so
                // it is not doubled: with keypath "/m:", "m:a" becomes "/m:a". The query must be
                // non-empty.
                if (q.charAt(0) != '/') {
                    String prefixPath = this.getKeyPath();
                    String withOutSlash = prefixPath
                            .substring(1, prefixPath.length());
                    if (q.startsWith(withOutSlash)) {
                        q = q.substring(withOutSlash.length(), q.length());
                    }
                    q = this.getKeyPath() + q;
                }
                return new NavuXPathSelect(context, keyPath).select(q);
            }

            String cn = "";
            String q = query;
            if (this instanceof NavuList) {
                // A list is evaluated from its parent with its name in front, so "y" becomes "x/y"
                // for a list named x whose prefix matches its parent's. A query starting with '['
                // is a predicate and is joined without '/'.
                keyPath = this.getParent().getKeyPath();
                if (q.charAt(0) != '/' && q.charAt(0) != '[') {
                    q = '/' + q;
                }
                cn = getName();
                q = cn + q;
            } else {
                // Other nodes are the context node themselves, and the query is left as is.
                keyPath = this.getKeyPath();
            }
            return new NavuXPathSelect(context, keyPath).select(q);
        }
        throw new NavuException("This method only work with Maapi Context",
                new UnsupportedOperationException());
    }

    /**
     * Execute a Xpath query relative the current navu node and iterates through
     * the result set using the iterator. This function will only work for
     * Maapi context and not with CdbContext.
     * 
     * @param query
     *            XPath query to be resolved.
     * @param iterate
     *            implementation of iterator to iterate through the result set.
     * @throws NavuException
     *             if context is not a MaapiContext or invalid value as
     *             expression.
     */
    public void xPathSelectIterate(final String query,
            final NavuNodeSetIterate iterate) throws NavuException {
        if (context.isMaapi()) {
            // The query is evaluated against this node's keypath, without the list or module
            // rewriting done by xPathSelect.
            NavuXPathSelectIterate xPathSel = new NavuXPathSelectIterate(
                    context, this.getKeyPath(), iterate);
            xPathSel.select(query);
        } else {
            throw new NavuException("This method only work with Maapi Context",
                    new UnsupportedOperationException());
        }
    }

    /**
     * Return a container object with that namespace into the navu domain.
     * 
     * @param ns
     *            namespace URI to search for.
     * @return a navu containment, if the node is a container of contain
     *         entries.
     * @throws ConfException
     *             If the node is wrong type or the context of the container has
     *             not been set.
     * @throws IOException
     */
    public NavuContainer namespace(final String ns) throws ConfException,
    IOException {
        // The typed accessors from here on all throw in the base class. Each subclass overrides
        // the ones that fit its kind of node.
        throw new ConfException("Namespace not found");
    }

    /**
     * Return a sub-container element with the name "key" to the container.
     * 
     * @param key
     *            hash value to the tag that is being resolved.
     * @return a navu container entry, that is a sub-container to the current
     *         container.
     * @throws NavuException
     *             If the entry has not been found or has wrong type or the
     *             context of the container has not been set.
     */
    public NavuContainer container(Integer key) throws NavuException {
        throw new NavuException("Not Container element");
    }

    /**
     * Return a sub-container element with the name "key" to the container.
     * 
     * @param key
     *            string representation of the tag that is being resolved.
     * @return a navu container entry, that is a sub-container to the current
     *         container.
     * @throws NavuException
     *             If the entry has not been found or has wrong type or the
     *             context of the container has not been set.
     */
    public NavuContainer container(String key) throws NavuException {
        throw new NavuException("Not Container element");
    }

    /**
     * Return a sub-container element with the given name to the container.
     * 
     * @param ns
     *            namespace for the container element.
     * @param containerName
     *            string representation of the tag that is being resolved.
     * @return a navu container entry, that is a sub-container to the current
     *         container.
     * @throws NavuException
     *             If the entry has not been found or has wrong type or the
     *             context of the container has not been set.
     */
    public NavuContainer container(ConfNamespace ns, String containerName)
            throws NavuException {
        throw new NavuException("Not Container element");
    }

    /**
     * Return a sub-container element with the name "key" to the container.
     * 
     * @param prefix
     *            Prefix to the element to be resolved.
     * @param key
     *            string representation of the tag that is being resolved.
     * @return a navu container entry, that is a sub-container to the current
     *         container.
     * @throws NavuException
     *             If the entry has not been found or has wrong type or the
     *             context of the container has not been set.
     * @deprecated
     */
    @Deprecated
    public NavuContainer container(String prefix, String key)
            throws NavuException {
        throw new NavuException("Not Container element");
    }

    /**
     * Returns a leaf element with the name "key" to the container.
     * 
     * @param key
     *            hash value to the tag that is being resolved.
     * @return the navu leaf object, if none found return null.
     * @throws NavuException
     *             If the leaf entry has the wrong type or the context of
     *             the container has not been set.
     */
    public NavuLeaf leaf(Integer key) throws NavuException {
        throw new NavuException("Not Leaf element");
    }

    /**
     * Returns a leaf element with the name "key" to the container.
     * 
     * @param key
     *            string representation of the tag that is being resolved.
     * @return the navu leaf object, if none found return null.
     * @throws NavuException
     *             If the leaf entry has the wrong type or the context of
     *             the container has not been set.
     */
    public NavuLeaf leaf(String key) throws NavuException {
        throw new NavuException("Not Leaf element");
    }

    /**
     * Returns a leaf element with the given name to the container.
     * 
     * @param ns
     *            namespace for the leaf element.
     * @param leafName
     *            string representation of the tag that is being resolved.
     * @return the navu leaf object, if none found return null.
     * @throws NavuException
     *             If the leaf entry has the wrong type or the context of
     *             the container has not been set.
     */
    public NavuLeaf leaf(ConfNamespace ns, String leafName)
            throws NavuException {
        throw new NavuException("Not Leaf element");
    }

    /**
     * Returns a leaf element with the name "key" to the container.
     * 
     * @param prefix
     *            Prefix to the element to be resolved.
     * @param key
     *            string representation of the tag that is being resolved.
     * @return the navu leaf object, if none found return null.
     * @throws NavuException
     *             If the leaf entry has the wrong type or the context of
     *             the container has not been set.
     * @deprecated
     */
    @Deprecated
    public NavuLeaf leaf(String prefix, String key) throws NavuException {
        throw new NavuException("Not Leaf element");
    }

    /**
     * Returns a leaf-list element with the name "key" to the container.
     * 
     * @param key
     *            hash value to the tag that is being resolved.
     * @return the navu Leaf-list object, if none found return null.
     * @throws NavuException
     *             If the leaf-list entry has the wrong type or the context of
     *             the container has not been set.
     */
    public NavuLeafList leafList(Integer key) throws NavuException {
        throw new NavuException("Not leaf-list element");
    }

    /**
     * Returns a leaf-list element with the name "key" to the container.
     * 
     * @param key
     *            string representation of the tag that is being resolved.
     * @return the navu Leaf-list object, if none found return null.
     * @throws NavuException
     *             If the leaf-list entry has the wrong type or the context of
     *             the container has not been set.
     */
    public NavuLeafList leafList(String key) throws NavuException {
        throw new NavuException("Not leaf-list element");
    }

    /**
     * Returns a leaf-list element with the given name to the container.
     * 
     * @param ns
     *            namespace for the leaf-list element.
     * @param leafListName
     *            string representation of the tag that is being resolved.
     * @return the navu Leaf-list object, if none found return null.
     * @throws NavuException
     *             If the leaf-list entry has the wrong type or the context of
     *             the container has not been set.
     */
    public NavuLeafList leafList(ConfNamespace ns, String leafListName)
            throws NavuException {
        throw new NavuException("Not leaf-list element");
    }

    /**
     * Returns a leaf-list element with the name "key" to the container.
     * 
     * @param prefix
     *            Prefix to the element to be resolved.
     * @param key
     *            string representation of the tag that is being resolved.
     * @return the navu Leaf-list object, if none found return null.
     * @throws NavuException
     *             If the leaf-list entry has the wrong type or the context of
     *             the container has not been set.
     * @deprecated
     */
    @Deprecated
    public NavuLeafList leafList(String prefix, String key)
            throws NavuException {
        throw new NavuException("Not leaf-list element");
    }

    /**
     * Returns a list element with the name "key" to the container.
     * 
     * @param key
     *            hash value of the tag to be resolved.
     * @return the NavuList object, if none found return null.
     * @throws NavuException
     *             If the list entry has the wrong type or the context of the
     *             container has not been set.
     */
    public NavuList list(Integer key) throws NavuException {
        throw new NavuException("Not List element");
    }

    /**
     * Returns a list element with the name "key" to the container.
     * 
     * @param key
     *            string representation of the tag to be resolved.
     * @return the NavuList object, if none found return null.
     * @throws NavuException
     *             If the list entry has the wrong type or the context of the
     *             container has not been set.
     */
    public NavuList list(String key) throws NavuException {
        throw new NavuException("Not List element");
    }

    /**
     * Returns a list element with the given name to the container.
     * 
     * @param ns
     *            namespace for the list element.
     * @param listName
     *            string representation of the tag to be resolved.
     * @return the NavuList object, if none found return null.
     * @throws NavuException
     *             If the list entry has the wrong type or the context of the
     *             container has not been set.
     */
    public NavuList list(ConfNamespace ns, String listName)
            throws NavuException {
        throw new NavuException("Not List element");
    }

    /**
     * Returns a list element with the name "key" to the container.
     * 
     * @param prefix
     *            Prefix to the element to be resolved.
     * @param key
     *            string representation of the tag to be resolved.
     * @return the NavuList object, if none found return null.
     * @throws NavuException
     *             If the list entry has the wrong type or the context of the
     *             container has not been set.
     * @deprecated
     */
    @Deprecated
    public NavuList list(String prefix, String key) throws NavuException {
        throw new NavuException("Not List element");
    }

    /**
     * The diff iterate flags with the current node as root.
     * 
     * @return returns the changes.
     * @deprecated Use getChangeFlag instead
     */
    @Deprecated
    public DiffIterateOperFlag getChange() {
        return getChangeFlag();
    }

    /**
     * The diff iterate flags with the current node as root.
     * 
     * @return returns the changes.
     */
    public DiffIterateOperFlag getChangeFlag() {
        return change;
    }

    /**
     * The change list of the node and its children. Generates a list of
     * delivered changes.
     * 
     * @param delContext
     *            Context where the changes are initially located.
     * @return Returns a list of navu nodes that has a change event.
     * @throws NavuException
     *             is thrown when error occurs during navigation through the
     *             list.
     */
    public List<NavuNode> getChanges(final NavuContext delContext)
            throws NavuException {
        // Default filter: created, deleted, modified and value-set changes, with subtree create
        // and delete included.
        return getChanges(delContext, true, DiffIterateOperFlag.MOP_CREATED,
                DiffIterateOperFlag.MOP_DELETED,
                DiffIterateOperFlag.MOP_MODIFIED,
                DiffIterateOperFlag.MOP_VALUE_SET);
    }

    /**
     * The change list of the node and its children. Generates a list of
     * delivered changes.
     * 
     * @param delContext
     *            Context where the changes are initially located.
     * @param emitSubTree
     *            If flag is false, the operation for create/delete of subtrees
     *            is skipped.
     * @return Returns a list of navu nodes that has a change event.
     * @throws NavuException
     *             is thrown when error occurs during navigation through the
     *             list.
     */
    public List<NavuNode> getChanges(final NavuContext delContext,
            boolean emitSubTree) throws NavuException {
        return getChanges(delContext, emitSubTree,
                DiffIterateOperFlag.MOP_CREATED, DiffIterateOperFlag.MOP_DELETED,
                DiffIterateOperFlag.MOP_MODIFIED,
                DiffIterateOperFlag.MOP_VALUE_SET);
    }

    /**
     * The change list of the node and its children. Generates a list of
     * delivered changes.
     * 
     * @param delContext
     *            Context where the changes are initially located.
     * @param emitSubTree
     *            If flag is false, the operation for create/delete of subtrees
     *            is skipped.
     * @param forOps
     *            An array of the filtered changes.
     * @return Returns a list of navu nodes that has a change event.
     * @throws NavuException
     *             is thrown when error occurs during navigation through the
     *             list.
     */
    public List<NavuNode> getChanges(final NavuContext delContext,
            boolean emitSubTree, DiffIterateOperFlag... forOps)
            throws NavuException {
        NavuChangeDiffIterate diffHandler = null;
        try {
            // Handler construction failures, unchecked ones included, are wrapped in
            // NavuException.
            diffHandler = new NavuChangeDiffIterate(this, context, emitSubTree,
                    forOps);
        } catch (Throwable e) {
            throw new NavuException(e);
        }
        context.diffIterate(diffHandler, delContext);
        // The change set is complete only after diffIterate returns, so it is read afterwards.
        return diffHandler.getChangeSet();
    }

    /**
     * Returns the change list with the current node as root, without a
     * delivery context and including created and deleted subtrees.
     * 
     * @throws NavuException
     *             when error occurs during navigation
     * @deprecated Use getChanges(NavuContext) instead
     */
    @Deprecated
    public List<NavuNode> getChanges() throws NavuException {
        // No delivery context is passed, and subtree create and delete are included.
        return getChanges(null, true, DiffIterateOperFlag.MOP_CREATED,
                DiffIterateOperFlag.MOP_DELETED,
                DiffIterateOperFlag.MOP_MODIFIED,
                DiffIterateOperFlag.MOP_VALUE_SET);
    }

    /**
     * Same as getChanges(NavuContext, boolean) with no delivery context.
     */
    @Deprecated
    public List<NavuNode> getChanges(boolean emitSubTree)
            throws NavuException {
        return getChanges(null, emitSubTree, DiffIterateOperFlag.MOP_CREATED,
                DiffIterateOperFlag.MOP_DELETED,
                DiffIterateOperFlag.MOP_MODIFIED,
                DiffIterateOperFlag.MOP_VALUE_SET);
    }

    /**
     * Same as the varargs form with no delivery context.
     */
    @Deprecated
    public List<NavuNode> getChanges(boolean emitSubTree,
            DiffIterateOperFlag... forOps) throws NavuException {
        return getChanges(null, emitSubTree, forOps);
    }

    /**
     * Returns a CDB session.
     * 
     * @param dbType
     *            CdbDBType enum value, CDB_CONFIG or CDB_OPERATIONAL
     * @return CdbSession
     * @deprecated
     */
    @Deprecated
    public CdbSession getCdbSession(CdbDBType dbType) {
        return this.context.getCdbSession(dbType);
    }

    /**
     * Has no effect.
     */
    @Deprecated
    public void startCdbSession(CdbDBType dbtype,
            final EnumSet<CdbLockType> lockflags) {

    }

    /**
     * Finish the cdb session if the context opened one.
     */
    public void stopCdbSession() {
        // Sessions belong to the context, so this ends them for every node using the same context,
        // not only this one.
        this.context.removeCdbSessions();
    }

    /**
     * Reset the memory of diff iterate for the current node and its children
     * recursively.
     */
    public abstract void reset();

    /**
     * Check if the current node exists in the case of some nodes are under
     * OPTIONAL case statement
     * 
     * @return true if the node is selected, false if not.
     * @throws NavuException
     *             is thrown when error occurs during navigation
     */
    public abstract boolean exists() throws NavuException;

    /**
     * Two types of two nodes are equal if their key path and values are equal.
     * 
     * @param obj
     *            is the object to compare with.
     */
    @Override
    public abstract boolean equals(Object obj);

    /**
     * Calculated as 7 * 31 + hashCode() of the ConfPath of this node, or of
     * the schema if the node is a module without a ConfPath.
     * 
     * @return hashcode of the node
     */
    @Override
    public int hashCode() {
        // Example: a ConfPath hash of 100 gives 7 * 31 + 100 = 317. A node with neither a ConfPath
        // nor module status hashes to 217.
        int h = 7; // default hashcode
        int h1 = 0;
        ConfPath p = this.getConfPath();
        if (p != null)
            h1 = p.hashCode();
        else if (node.isModule())
            h1 = this.node.getCSSchema().hashCode();

        h = h * 31 + h1;
        return h;
    }

    /**
     * Return the current node and its children in XML format.
     * 
     * @return the current node and its children in XML format.
     * @throws NavuException
     *             is thrown when error occurs during navigation through the
     *             list.
     */
    public abstract List<ConfXMLParam> encodeXML() throws NavuException;

    /**
     * Return the current node and its children in XML format.
     * 
     * @return the current node and its children in XML format.
     * @throws NavuException
     *             is thrown when error occurs during navigation through the
     *             list.
     */
    public abstract List<ConfXMLParam> encodeValues() throws NavuException;

    /**
     * Perform a select operation from the current node and further. Make sure
     * the context of the Navutree is initialized.
     * 
     * @param keys
     *            list of strings that indicate a path that is relative.
     * @throws NavuException
     *             is thrown when error occurs during navigation
     * @return a set of possible NavuNodes that corresponds to the selection.
     */
    public abstract Collection<NavuNode> select(List<String> keys) throws NavuException;

    /**
     * Perform a select operation in the entire node set. Make sure the context
     * of the Navutree is initialized.
     * 
     * @param query
     *            is a XPATH select string.
     * @throws NavuException
     *             is thrown when error occurs during navigation
     * @return a set of possible NavuNodes that corresponds to the selection.
     */
    public abstract Collection<NavuNode> select(String query) throws NavuException;

    /**
     * Perform a select operation in the entire node set. Make sure the context
     * of the Navutree is initialized.
     * 
     * @param query
     *            is a ConfObject [] array that describes the select path to the
     *            NavuNode.
     * @throws NavuException
     *             is thrown when error occurs during navigation
     * @return a set of possible NavuNodes that corresponds to the selection.
     */
    public abstract Collection<NavuNode> select(ConfObject[] query) throws NavuException;

    /**
     * Filter all the children belonging to a mount point.
     *
     * @param node
     * @return the list of the filtered CsNodes.
     */
    protected List<MaapiSchemas.CSNode> filterChildren(final MaapiSchemas.CSNode node) {
        // Filters only when the schema node has a mount point and this node carries mount ids. A
        // child is kept when its first mount id is among them, so every child there needs at least
        // one mount id.
        if ((node.hasMountPoint()) && (this.mountId != null)) {
            final ArrayList<MaapiSchemas.CSNode> filtChild = new ArrayList<MaapiSchemas.CSNode>();
            for (MaapiSchemas.CSNode ch : node.getChildren()) {
                if (this.mountId.contains(ch.getNodeInfo().getMountId().get(0))) {
                    filtChild.add(ch);
                }
            }
            return filtChild;
        }
        return node.getChildren();
    }

    /**
     * Refresh the value and exists of this node.
     *
     * @throws NavuException
     */
    protected abstract void refresh() throws NavuException;

    /**
     * Called when an upstream node has changed a value.
     * 
     * @param changedNode
     *            the changed node. This is needed in order to get the context.
     * @throws NavuException
     */
    public abstract void valueUpdateInd(NavuNode changedNode)
            throws NavuException;

    /**
     * Sets a change on the node.
     * 
     * @param keys
     *            key path of the object
     * @param flags
     *            diff iterate flags to be set for the node
     * @param value
     *            set value
     * @param delContext
     *            context where the changes are located
     * @return return a new node if value is returned
     * @throws NavuException
     */
    public abstract NavuNode setChange(final List<ConfObject> keys,
            final DiffIterateOperFlag flags, final ConfValue value,
            final NavuContext delContext) throws NavuException;

}
