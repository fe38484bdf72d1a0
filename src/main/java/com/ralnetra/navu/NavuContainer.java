package com.ralnetra.navu;

import com.ralnetra.cdb.Cdb;
import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfKey;
import com.ralnetra.conf.ConfNamespace;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.ConfTag;
import com.ralnetra.conf.ConfValue;
import com.ralnetra.conf.ConfXMLParam;
import com.ralnetra.conf.ConfXMLParamStart;
import com.ralnetra.conf.ConfXMLParamStop;
import com.ralnetra.conf.DiffIterateOperFlag;
import com.ralnetra.conf.DiffIterateResultFlag;
import com.ralnetra.conf.ErrorCode;
import com.ralnetra.conf.MountIdInterface;
import com.ralnetra.maapi.Maapi;
import com.ralnetra.maapi.MaapiDiffIterate;
import com.ralnetra.maapi.MaapiSchemas;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NavuContainer extends NavuNode implements
        MaapiDiffIterate
{
    private static Logger log = LogManager.getLogger(NavuContainer.class);


    protected boolean isRefreshed = false;
    protected MaapiSchemas sch = null;

    /**
     * Set by populateChildren when any child's prefix differs from this node's prefix.
     */
    private boolean hasAugumentedChildren = false;
    private ConfNamespace namespace = null;

    /**
     * Holds all children, i.e. containers, lists, leaf-lists and leafs.
     */
    protected Map<String, NavuNode> map = new java.util.LinkedHashMap<String, NavuNode>();

    /**
     * HashSet which holds names of elements from <i>class fields</i>
     * <b>map</b> which exists in different name spaces and whose name
     * should be prefixed by namespace.
     */
    protected HashSet<String> duplicateSet = new HashSet<String>();

    /**
     * Map that holds a change in a diff iterate.
     */
    protected Map<ConfKey, NavuChange> changeMap = new java.util.LinkedHashMap<ConfKey, NavuChange>();
    /**
     * Holds the choice
     */
    protected Map<MaapiSchemas.CSNode, NavuChoice> node2Choice = new LinkedHashMap<MaapiSchemas.CSNode, NavuChoice>();
    /**
     * Keys are prefixified choice names. Nested choices use path-like names built by
     * populateSubChoices.
     */
    protected Map<String, NavuChoice> name2Choice = new LinkedHashMap<String, NavuChoice>();

    /**
     * criteria: criteria for the path
     */
    protected Integer[] criteria;


    /**
     * Namespace hash of the module this container was built for; getRootNS matches it.
     */
    protected int rootHash = 0;

    /*
     * Set when this container has been created through this node.
     */
    protected boolean isCreated = false;

    /**
     * Non-null only for list entries; isListInstance tests this.
     */
    protected ConfKey key = null;

    /**
     * This is the module root. fmt "/" lets populateModules give each module a path like "/a:".
     */
    public NavuContainer() {
        node = new NavuNodeInfo(Maapi.getSchemas());
        fmt = "/";
    }

    public NavuContainer(NavuContext context) {
        this();
        this.context = context;
    }

    public NavuContainer(Maapi m, int handle, int rootHash){
        this.rootHash = rootHash;

        context = new NavuContext(m, handle);

        node = new NavuNodeInfo(
                Maapi.getSchemas().findCSSchema(rootHash));

        // fmt ends in "prefix:", so the module's top nodes are appended directly: "/a:" + "top".
        fmt = "/" + node.getCSSchema().getPrefix() + ":";
        createParent();
    }

    /**
     * Will be removed. Use
     * {@link #NavuContainer(Maapi, int, int)}
     * instead
     * <p>
     * Constructor for setting up a transaction 
     * @param readWrite
     * @param readWriteTid
     * @param readOnly
     * @param readOnlyTid
     * @param rootHash
     */
    @Deprecated
    public NavuContainer(Maapi readWrite, int readWriteTid,
            Maapi readOnly, int readOnlyTid, int rootHash)
    {
        this.rootHash = rootHash;

        context = new NavuContext(readWrite, readWriteTid,
                readOnly, readOnlyTid);

        node = new NavuNodeInfo(
                Maapi.getSchemas().findCSSchema(rootHash));

        fmt = "/" + node.getCSSchema().getPrefix() + ":";
        createParent();
    }

    /**
     * @deprecated Will be removed. Use
     * {@link #NavuContainer(Maapi, int, int)}
     * instead.
     * @param cdb 
     * @param hash 
     */
    @Deprecated
    public NavuContainer(Cdb cdb, int hash) {
        context = new NavuContext(cdb);
        rootHash = hash;
        node = new NavuNodeInfo(
                Maapi.getSchemas().findCSSchema(hash));

        fmt = "/" + node.getCSSchema().getPrefix() + ":";
        createParent();
    }

    protected NavuContainer(NavuContext context, MaapiSchemas.CSSchema module,
            NavuNode parent, String fmt,
            Object... arguments) {
        node = new NavuNodeInfo(module);
        this.context = context;
        this.fmt = fmt;
        this.arguments = arguments;
        this.parent = parent;
    }

    protected NavuContainer(NavuContext context, MaapiSchemas.CSNode node,
            NavuNode parent, String fmt,
            Object... arguments) {

        this.context = context;
        this.node = new NavuNodeInfo(node);
        this.fmt = fmt;
        this.arguments = arguments;
        this.parent = parent;
    }

    protected NavuContainer(Maapi m, int handle, MaapiSchemas sch, MaapiSchemas.CSNode node,
            NavuNode parent, String fmt, Object... arguments) {

        this.context = new NavuContext(m, handle);
        this.node = new NavuNodeInfo(node);
        this.fmt = fmt;
        this.arguments = arguments;
        this.parent = parent;
    }

    protected NavuContainer(NavuContext context, MaapiSchemas.CSNode node, 
            NavuNode parent, KeyPath2NavuNode.Formats fs) {

        this.context = context;
        this.node = new NavuNodeInfo(node);
        this.fmt = fs.fmt;
        this.arguments = fs.arguments;
        this.parent = parent;
    }


    /* MountDOM interface */
    /**
     * Set a custom namespace.
     * 
     * This must be used if you want to access augumented nodes 
     * or foreign choice/cases in your mount point
     * 
     * If you supply a null argument the namespace will be reset to the default
     * Namespace.
     * 
     * @param ns a Namespace for later access on this node
     * @return this node
     * @throws IOException if communicating with CDB or MAAPI 
     * which is needed to communicate
     * @throws ConfException if the namespace not could be found
     */
    @Override
    public NavuContainer namespace(String ns) throws com.ralnetra.conf.ConfException,
            java.io.IOException {
        // null restores bare-name lookups. Otherwise a global namespace lookup is tried first,
        // then one relative to this node's path and mount id. If both give null, namespace stays
        // null and lookups use bare names.
        if (ns == null) {
            this.namespace = null;
            return this;
        }
        this.namespace = com.ralnetra.conf.ConfNamespace.findNamespace(ns);
        if (namespace == null) {
            MountIdInterface midi = context.getMountIdInterface();
            this.namespace = ConfNamespace.findNamespaceFromNsName(
                    this.myConfPath, midi, ns);
        }
        return this;
    }

    /**
     * Traverse the MO Tree and return the descendant container
     * given by its hash.
     *
     * @param key - the container's hash.
     * @return the container if it exists
     * @throws NavuException if there is no such container.
     */
    @Override
    public NavuContainer container(Integer key) throws NavuException{
        refresh();
        // On the module root the hash selects a schema, and the child is found by that schema's
        // namespace name.
        if (node.isRootOfModules()){
            MaapiSchemas.CSSchema sch = node.getCSSchemas().findCSSchema(key);
            if (sch == null) throw new NavuException("No Schema for hash : "+key);
            return container(sch.getNS());
        }
       return container(h2str(key));
    }

    /**
     * Traverse the MO Tree and return the named descendant container.
     *  If there is no such container, NoSuchNavuNodeException is thrown. 
     *
     * Use this method when the name of the container which is the 
     * JavaBeans style name of the historical camel-cased name,
     * is unique among the current container's children:
     * i.e. there's not two (or more) children with the same name 
     * <i>possibly</i> existing in different name spaces.
     * 
     * @param key - the containers JavaBeans name.
     * @return the container if it exists
     * @throws NavuException if there is no such container.
     */
    @Override
    public NavuContainer container(String key) throws NavuException {
        // Once a namespace is set, every bare-name accessor on this node goes through the
        // namespace variant.
        if (namespace != null) return container(namespace, key);
        NavuContainer c = getContainerInternal(key);
        // The warning is logged only for a child from another namespace looked up without a
        // prefix.
        if (hasAugumentedChildren) logAugumentedChildWarnMsg("container", key, c);
        return c;
    }

    private NavuContainer getContainerInternal(String key) throws NavuException {
        refresh();

        NavuNode n = map.get(key);
        if (n == null) {
            if (duplicateSet.contains(key)) {
                throw new NavuException(getAmbiguousTagErrMsg("container", key));
            } else { 
                // Under the module root, the message also shows URIs.
                if (getInfo().isRootOfModules())
                    throw NoSuchNavuNodeException.mk(this, "container",
                            key, EnumSet.of (Verbosity.SHOW_URI));
                else
                    throw NoSuchNavuNodeException.mk(this, "container", key);
            }
        }
        // Modules are accepted as containers.
        if (! (n.getInfo().isContainer() || n.getInfo().isModule())) {
            throw NoSuchNavuNodeException.mk(this, "container", key);
        }
        return (NavuContainer)n;

    }

    /**
     * Traverse the MO Tree and return the named descendant container.
     *  If there is no such container, NoSuchNavuNodeException is thrown. 
     *
     * @param ns - the namespace where the container exists
     * @param containerName - the containers JavaBeans name.
     * @return the container if it exists
     * @throws NavuException if there is no such container.
     */
    @Override
    public NavuContainer container(ConfNamespace ns, String containerName) 
        throws NavuException { 
        refresh();
        // An ambiguous name is resolved by the prefixed key. A unique name must still belong to
        // ns, so lookup fails when the only child of that name is in another namespace.
        if (duplicateSet.contains(containerName)) {
            String prefix = ns.prefix();
            return getContainerInternal(prefix + ":" +  containerName);
        }
        NavuContainer cont = getContainerInternal(containerName);  
        int contNsHash = cont.getInfo().getCSNode().getNSHash();
        if (contNsHash == ns.hash()) {
            return cont;
        }
        else {
            throw NoSuchNavuNodeException.mk(this, "container", containerName);
        }
    } 

    /**
     * Traverse the MO Tree and return the named descendant container.
     *  If there is no such container, NoSuchNavuNodeException is thrown. 
     *
     * Use this method when there is more than one child with the same name, 
     * <i>possibly</i> existing in different name spaces.
     * <p> 
     * In that case the prefixed name will be constructed by the <i>prefix</i>
     * parameter input to this method followed by a colon followed by the 
     * <i>key</i> parameter.
     * <p>
     * If the <i>key</i> has unique occurrence the <i>prefix</i> does not have
     * to be the correct namespace prefix, since the key alone will be enough
     * to find the container.
     * 
     * @param prefix - e.g. 'if' in 'if:containername' 
     * @param key - the containers JavaBeans name.
     * @return the container if it exists
     * @throws NavuException if there is no such container.
     */
    @Override
    @Deprecated
    public NavuContainer container(String prefix, String key) 
        throws NavuException{
        refresh();
        if (duplicateSet.contains(key)) {
            return getContainerInternal(prefix +":" + key);
        }
        return getContainerInternal(key);
    }

    /* LeafDOM interface */
    /**
     * Traverse the MO Tree and return the named descendant leaf.
     *  If there is no such leaf, NoSuchNavuNodeException is thrown. 
     *
     * Use this method when the name of the leaf which is the 
     * named JavaBeans name, or in history the camel-cased name,
     * is unique among the current container's children:
     * i.e. there's not two (or more) children with the same name 
     * <i>possibly</i> existing in different name spaces.
     *  
     * @param key key - the leaf's name.
     * @return the  leaf if it exists.
     * @throws NavuException if there is no such leaf.
     */
    @Override
    public NavuLeaf leaf(Integer key) throws NavuException{
        return leaf(h2str(key));
    }

    /**
     * Traverse the MO Tree and return the named descendant leaf.
     *  If there is no such leaf, NoSuchNavuNodeException is thrown. 
     *
     * Use this method when the name of the leaf which is the 
     * named JavaBeans name, or in history the camel-cased name,
     * is unique among the current container's children:
     * i.e. there's not two (or more) children with the same name 
     * <i>possibly</i> existing in different name spaces.
     *  
     * @param key key - the leaf's name.
     * @return the  leaf if it exists.
     * @throws NavuException if there is no such leaf.
     */
    @Override
    public NavuLeaf leaf(String key) throws NavuException {
        if (namespace != null) return leaf(namespace, key);
        
        NavuLeaf l =  getLeafInternal(key);
        if (hasAugumentedChildren) logAugumentedChildWarnMsg("leaf", key, l);
        return l;
    }
    private NavuNode getLeafOrLeafListInternal(String key, String what) throws NavuException {
        refresh();
        NavuNode n = map.get(key);
        if (n == null) {
            if (duplicateSet.contains(key)) {
                throw new NavuException(getAmbiguousTagErrMsg(what, key));
            } else {
                throw NoSuchNavuNodeException.mk(this, what, key);
            }
        }
        return n;
    }

    private NavuLeaf getLeafInternal(String key) throws NavuException{
        NavuNode n = getLeafOrLeafListInternal(key, "leaf");
        
        // A leaf-list is accepted here as well and returned as a NavuLeaf.
        if (! (n.getInfo().isLeaf() || n.getInfo().isLeafList())) {
            throw NoSuchNavuNodeException.mk(this, "leaf", key);
        }
        return (NavuLeaf) n;
    }

    private NavuLeafList getLeafListInternal(String key) throws NavuException{
        NavuNode n = getLeafOrLeafListInternal(key, "leaf-list");
        if (! (n.getInfo().isLeafList())) {
            throw NoSuchNavuNodeException.mk(this, "leaf-list", key);
        }
        return (NavuLeafList) n;
    }

    /**
     * Traverse the MO Tree and return the named descendant leaf.
     *  If there is no such leaf, NoSuchNavuNodeException is thrown. 
     *
     * @param ns - the namespace where the leaf exists
     * @param leafName - the leaf's name.
     * @return the  leaf if it exists.
     * @throws NavuException if there is no such leaf.
     */
    @Override
    public NavuLeaf leaf(ConfNamespace ns, String leafName) 
        throws NavuException {
        refresh();

        if (duplicateSet.contains(leafName)) {
            String prefix = ns.prefix();
            return getLeafInternal(prefix + ":" + leafName);
        }
        NavuLeaf lf = getLeafInternal(leafName);
        int lfNsHash = lf.getInfo().getCSNode().getNSHash();
        if (lfNsHash == ns.hash()) {
            return lf;
        }
        else {
            throw NoSuchNavuNodeException.mk(this, "leaf", leafName);
        }
    }

    /**
     * Traverse the MO Tree and return the named descendant leaf.
     *  If there is no such leaf, NoSuchNavuNodeException is thrown. 
     *
     * Use this method when there is more than one child with the same name, 
     * <i>possibly</i> existing in different name spaces.
     * <p> 
     * In that case the prefixed name will be constructed by the <i>prefix</i>
     * parameter input to this method followed by a colon followed by the 
     * <i>key</i> parameter.
     * <p>
     * If the <i>key</i> has unique occurrence the <i>prefix</i> does not have
     * to be the correct namespace prefix, since the key alone will be enough
     * to find the leaf.
     * 
     * @param prefix - e.g. 'if' in 'if:leafname' 
     * @param key the leaf's name
     * @return the leaf if it exists
     * @throws NavuException if there is no such leaf
     */
    @Override
    @Deprecated
    public NavuLeaf leaf(String prefix, String key) 
        throws NavuException{
        refresh();
        if (duplicateSet.contains(key)) {
            return getLeafInternal(prefix + ":" + key);
        }
        return getLeafInternal(key);
    }

    /**
     * Traverse the MO Tree and return the named descendant leaf-list.
     *  If there is no such leaf-list, NoSuchNavuNodeException is thrown. 
     *
     * Use this method when the name of the leaf-list which is the 
     * named JavaBeans name, or in history the camel-cased name,
     * is unique among the current container's children:
     * i.e. there's not two (or more) children with the same name 
     * <i>possibly</i> existing in different name spaces.
     *  
     * @param key key - the leaf-list's name.
     * @return the  leaf-list if it exists.
     * @throws NavuException if there is no such leaf-list.
     */
    @Override
    public NavuLeafList leafList(Integer key) 
        throws NavuException{
        return leafList(h2str(key));
    }

    /**
     * Traverse the MO Tree and return the named descendant leaf-list.
     *  If there is no such leaf-list, NoSuchNavuNodeException is thrown. 
     *
     * Use this method when the name of the leaf-list which is the 
     * named JavaBeans name, or in history the camel-cased name,
     * is unique among the current container's children:
     * i.e. there's not two (or more) children with the same name 
     * <i>possibly</i> existing in different name spaces.
     *  
     * @param key key - the leaf-list's name.
     * @return the  leaf-list if it exists.
     * @throws NavuException if there is no such leaf-list.
     */
    @Override
    public NavuLeafList leafList(String key) throws NavuException {
        if (namespace != null) return leafList(namespace, key);
        NavuLeafList l = getLeafListInternal(key);
        if (hasAugumentedChildren) logAugumentedChildWarnMsg("leaf-list", key, l);
        return l;
    }

    /**
     * Traverse the MO Tree and return the named descendant leaf-list.
     *  If there is no such leaf-list, NoSuchNavuNodeException is thrown. 
     *
     * @param ns - the namespace where the leaf-list exists
     * @param leafListName - the leaf-list's name.
     * @return the leaf-list  if it exists.
     * @throws NavuException if there is no such leaf.
     */
    @Override
    public NavuLeafList leafList(ConfNamespace ns, String leafListName) 
    throws NavuException {
        refresh(); 

        if (duplicateSet.contains(leafListName)) {
            String prefix = ns.prefix(); 
            return getLeafListInternal(prefix + ":" + leafListName); 
        }
        NavuLeafList lfLst = getLeafListInternal(leafListName); 
        int lfLstNsHash = lfLst.getInfo().getCSNode().getNSHash(); 
        if (lfLstNsHash == ns.hash()) {
            return lfLst; 
        }
        else {
            throw NoSuchNavuNodeException.mk(this, "leaf-list", leafListName); 
        }
    }

    /**
     * Traverse the MO Tree and return the named descendant leaf-list.
     *  If there is no such leaf-list, NoSuchNavuNodeException is thrown. 
     *
     * Use this method when there is more than one child with the same name, 
     * <i>possibly</i> existing in different name spaces.
     * <p> 
     * In that case the prefixed name will be constructed by the <i>prefix</i>
     * parameter input to this method followed by a colon followed by the 
     * <i>key</i> parameter.
     * <p>
     * If the <i>key</i> has unique occurrence the <i>prefix</i> does not have
     * to be the correct namespace prefix, since the key alone will be enough
     * to find the leaf-list.
     * 
     * @param prefix - e.g. 'if' in 'if:leaflistname' 
     * @param key - the leaf-list's name
     * @return the leaf-list if it exists
     * @throws NavuException if there is no such leaf-list
     */
    @Override
    @Deprecated
    public NavuLeafList leafList(String prefix, String key) 
        throws NavuException{
        refresh();
        if (duplicateSet.contains(key)) 
            return getLeafListInternal(prefix + ":" + key);
        else return getLeafListInternal(key);
    }

    /**
     * Traverse the MO Tree and return the named descendant list.
     * If there is no such list, NoSuchNavuNodeException is thrown. 
     *
     * Use this method when the name of the list which is the 
     * named JavaBeans name, or in history the camel-cased name,
     * is unique among the current container's children:
     * i.e. there's not two (or more) children with the same name 
     * <i>possibly</i> existing in different name spaces.
     *  
     * @param key - the list's name.
     * @return the  list if it exists.
     * @throws NavuException if there is no such list.
     */
    @Override
    public NavuList list(Integer key) 
        throws NavuException{
        return list(h2str(key));
    }

    /**
     * Traverse the MO Tree and return the named descendant list.
     * If there is no such list, NoSuchNavuNodeException is thrown. 
     *
     * Use this method when the name of the list which is the 
     * named JavaBeans name, or in history the camel-cased name,
     * is unique among the current container's children:
     * i.e. there's not two (or more) children with the same name 
     * <i>possibly</i> existing in different name spaces.
     *  
     * @param key - the list's name.
     * @return the  list if it exists.
     * @throws NavuException if there is no such list.
     */
    @Override
    public NavuList list(String key) throws NavuException {
        if (namespace != null) return list(namespace, key);
        NavuList l =  getListInternal(key);
        if (hasAugumentedChildren) logAugumentedChildWarnMsg("list", key, l);
        return l;
    }

    private NavuList getListInternal(String key) throws NavuException {
        refresh();
        NavuNode n = map.get(key);
        if (n == null) {
            if (duplicateSet.contains(key)) {
                throw new NavuException(getAmbiguousTagErrMsg("list", key));
            } else {
                throw NoSuchNavuNodeException.mk(this, "list", key);
            }
        }
        if (! (n.getInfo().isList())) {
            throw NoSuchNavuNodeException.mk(this, "list", key);
        }
        return (NavuList)n;
    }

    /**
     * Traverse the MO Tree and return the named descendant list.
     * If there is no such list, NoSuchNavuNodeException is thrown. 
     *
     * @param ns - the namespace where the list exists
     * @param listName - the list's name.
     * @return the  list if it exists.
     * @throws NavuException if there is no such leaf.
     */
    @Override
    public NavuList list(ConfNamespace ns, String listName) 
        throws NavuException{

        refresh();
        if (duplicateSet.contains(listName)) {
            String prefix = ns.prefix();
            return getListInternal(prefix + ":" + listName);
        }
        NavuList lst = getListInternal(listName);
        int lstNsHash = lst.getInfo().getCSNode().getNSHash();
        if (lstNsHash == ns.hash()) {
            return lst;
        }
        else {
            throw NoSuchNavuNodeException.mk(this, "list", listName);
        }
    }

    /**
     * Traverse the MO Tree and return the named descendant list.
     * If there is no such list, NoSuchNavuNodeException is thrown. 
     *
     * Use this method when there is more than one child with the same name, 
     * <i>possibly</i> existing in different name spaces.
     * <p> 
     * In that case the prefixed name will be constructed by the <i>prefix</i>
     * parameter input to this method followed by a colon followed by the 
     * <i>key</i> parameter.
     * <p>
     * If the <i>key</i> has unique occurrence the <i>prefix</i> does not have
     * to be the correct namespace prefix, since the key alone will be enough
     * to find the list.
     * 
     * @param prefix - e.g. 'if' in 'if:listname' 
     * @param key - the list's name
     * @return the list if it exists
     * @throws NavuException if there is no such list
     */
    @Override
    @Deprecated
    public NavuList list(String prefix, String key) 
        throws NavuException {
        refresh();

        if (duplicateSet.contains(key)) {
            return getListInternal(prefix + ":" + key);
        }
        return getListInternal(key);
    }

    /**
     * Traverse the MO Tree and return the named descendant action.
     * If there is no such action, NoSuchNavuNodeException is thrown. 
     *
     * @param key - the action's name.
     * @return the action if it exists.
     * @throws NavuException if there is no such action.
     */
    public NavuAction action(Integer key) 
    throws NavuException{

        return action(h2str(key));
    }


    /**
     * Traverse the MO Tree and return the named descendant action.
     * If there is no such action, NoSuchNavuNodeException is thrown. 
     *
     * @param key - the action's name.
     * @return the action if it exists.
     * @throws NavuException if there is no such action.
     */
    public NavuAction action(String key) 
        throws NavuException {
        refresh();
        NavuNode n = map.get(key);
        if (n == null || !n.getInfo().isAction())
            throw NoSuchNavuNodeException.mk(this, "action",key);
        return (NavuAction)n;
    }

    public boolean isListInstance() {
        return key != null;
    }

    public ConfKey getKey() {
        return key;
    }
    /* Specific to NavuContainer */
    /**
     * Accessor for the MO tree.
     *
     * @return Iterator through all MO tree children
     * @exception com.ralnetra.navu.NavuException User level exception
     **/
    @Override
    public Collection<NavuNode> children() throws NavuException{
        refresh();
        return map.values();
    }

    /**
     * Access the named choice among the MO tree children.
     *
     * @param name Name of the choice
     * @return The choice
     * @exception com.ralnetra.navu.NavuException User level exception
     **/
    public NavuChoice choice(String name) throws NavuException{
        refresh();
        return  (name2Choice.get(name));
    }


    /**
     * Test for presence of a NavuNode among the NavuContainers 
     * children.
     *
     * @param node - the NavuNode tested for existence among childr. 
     * @return - true if the node exists, false otherwise
     * @exception com.ralnetra.navu.NavuException User level exception
     */
    public boolean containsNode(NavuNode node) throws NavuException{
        refresh();
        return this.map.containsValue(node);
    }

    /**
     * Test for presence of a named node among the NavuContainers 
     * children.
     *
     * @param nodeName - the name of the tested node.
     * @return - true if the named node exists, false otherwise
     * @exception com.ralnetra.navu.NavuException User level exception
     */
    public boolean containsNode(String nodeName) throws NavuException {
        refresh();
        return this.map.containsKey(nodeName);
    }


    /**
     * Create this container handled by maapi if
     * it doesn't exist.
     *
     * @throws NavuException if this node is not creatable
     */
    public NavuContainer create() 
        throws NavuException {
        return doCreate(0);
    }

    public NavuContainer safeCreate() 
    throws NavuException {
    return doCreate(1);
}

    public NavuContainer sharedCreate() 
    throws NavuException {
        return doCreate(2);
}

    private NavuContainer doCreate(int how) 
        throws NavuException {
        // how goes to context.create: 0 for create, 1 for safeCreate, 2 for sharedCreate. Action
        // parameters are never written through the context. They are only marked created, so
        // exists() and encodeXML then include them. Any other Navu-local node cannot be created.
        if (isNodeNavuLocal() && !this.node.isActionParam()) {
            throw new NavuException("Trying to create a "+
                                       node.printNodeType()+
                                       " node",
                                       ErrorCode.ERR_NOTCREATABLE,
                                      new IllegalArgumentException());
      }
  
      if (!node.isActionParam()) {
          context.create(this, 
                  how, 
                  fmt, arguments);
      }
      isCreated = true;
      return this;
    }
  
    /**
     * Return true if this node exists in maapi 
     *
     * @return true if this node exists in maapi
     * @throws NavuException if there is a reachabilitity problem
     * (rare with local connection)
     */
    @Override
    public boolean exists() 
        throws NavuException{
        // Navu-local nodes other than action parameters count as existing without any query.
        // Mandatory containers are always present. Action parameters exist only after one of the
        // create calls.
        if (isNodeNavuLocal() && !this.node.isActionParam()) {
            return true;
        }
        if (node.getCsNode().getNodeInfo().getMinOccurs() > 0) {
            return true;
        }
        if (node.isActionParam()) {
            return isCreated();
        }

        return context.exists(this.getInfo(),
                fmt, arguments);
    }

    protected boolean 
    isCreated() {
        // True after a create call, and always for a mandatory node.
        return isCreated || 
            node.getCsNode().getNodeInfo().getMinOccurs() > 0;
    }

    /**
     * Delete this node handled by maapi.
     *
     * @throws NavuException if isNodeNavuLocal() is true or this node
     * is non optional.
     */
    public NavuContainer delete() 
    throws NavuException {
        // Navu-local nodes, action parameters included, cannot be deleted, and neither can
        // mandatory containers.
        if (isNodeNavuLocal())
        throw new NavuException("Trying to delete a "+
                                node.printNodeType()+
                                " node",
                                ErrorCode.ERR_NOTDELETABLE,
                                new IllegalArgumentException());
        if (node.getCsNode().getNodeInfo().getMinOccurs() > 0) {
            throw new NavuException("Trying to delete a "+
                                    "non optional container ",
                                    ErrorCode.ERR_NOTDELETABLE,
                                    new IllegalArgumentException());
        }
        context.delete(this, 
                    fmt, arguments);
        return this;
    }


    /**
     * Create a list of config parameters corresponding to the 
     * subtree of the management object.
     *
     * @return the parameters.
     * @exception com.ralnetra.navu.NavuException User 
     * level exception
     */
    private List<ConfXMLParam> encodeXML(boolean withValues) throws NavuException {
        // The container is wrapped in start and stop tags only when it is mandatory (minOccurs >
        // 0), or optional and present. A mandatory container without children emits nothing, while
        // an optional one that exists is emitted even when empty. Actions never produce output.
        // exists() is only asked for optional nodes, since the || short-circuits.
        refresh();
        List<ConfXMLParam> result = new ArrayList<ConfXMLParam>();
        
        int occurs = node.getCsNode().getNodeInfo().getMinOccurs();
        if (occurs > 0 || (occurs == 0 && exists())) {
            if (!node.isAction() && (size() > 0 || occurs == 0)) {
                result.add(new ConfXMLParamStart(
                           node.getCsNode().getNSHash(),
                           node.getCsNode().getTagHash()));
                // Children are visited in map order, which is insertion order because map is a
                // LinkedHashMap.
                for (NavuNode child : map.values()){
                    if (withValues) {
                        result.addAll(child.encodeValues());
                    }
                    else {
                        result.addAll(child.encodeXML());
                    }
                }
                result.add(new ConfXMLParamStop(
                           node.getCsNode().getNSHash(),
                           node.getCsNode().getTagHash()));
            }
        }
        return result;
    }

    @Override
    public List<ConfXMLParam> encodeXML() throws NavuException {
        return encodeXML(false);
    }

    @Override
    public List<ConfXMLParam> encodeValues()
        throws NavuException {
        return encodeXML(true);
    }

    /**
     * Traverse the MO Tree and return the set of valid entries.
     *
     * @return Set of entries
     * @exception NavuException User level exception
     **/
    public Set<Map.Entry<String, NavuNode>> entrySet() throws NavuException{
        refresh();
        return map.entrySet();
    }

/**     
 * Find changes between execution points for the given configuration path
 * @param delContext - For nodeset delete. a NavuContext corresponding to
 * the DELETED delete set. 
 * @param criteria The XML tags that constitutes the criteria
 * @return A map conf key to navu change.
 * @throws NavuException
 */
    public Map<ConfKey, NavuChange>
        findChanges(NavuContext delContext, Integer[] criteria)
        throws NavuException
    {
        // criteria is kept in a field for iterate, which diffIterate calls back. Any failure
        // there, runtime exceptions included, is rethrown as NavuException. changeMap is not
        // cleared here, so entries from an earlier call stay in the returned map.
        this.criteria = criteria;
        try{
            context.diffIterate(this,delContext);
        }catch (Throwable e) {
            throw new NavuException(e);
        }
        return this.changeMap;
    }
 
    /**
     * @deprecated Use {@link #findChanges(NavuContext, Integer[])}.
     * 
     * Find changes between execution points for the given configuration
     * path, without a delete context.
     *
     * @return A Map of the changed <ConfKey, Navu change>
     * @exception NavuException Internal error
     **/
    @Deprecated
    public Map<ConfKey, NavuChange> findChanges(
            Integer[] criteria)
    throws NavuException {

        return findChanges(null, criteria);

    }


    /**
     * Access the named subtree.
     * @param nodeName The node name
     * @return  The subtree if present
     * @exception com.ralnetra.navu.NavuException User level exception
     **/
    public NavuNode get(String nodeName) throws NavuException{
        refresh();
        NavuNode n = map.get(nodeName);
        if (n == null)
            throw NoSuchNavuNodeException.mk(this, null,
                    nodeName,
                    EnumSet.of(Verbosity.SHOW_URI, Verbosity.SHOW_CHILD));
        return(map.get(nodeName));
    }

    /**
     * Retrives the current active (selected) CSCase of the 
     * given choice of this node.
     * 
     * @param choice - a choice name
     * @return - null if no case is selected or the current active Case.
     * @throws NavuException if anything goes wrong
     */
    public MaapiSchemas.CSCase getSelectedCase(String choice) throws NavuException {
        refresh();
        NavuChoice n = name2Choice.get(choice);
        // An unknown choice gives null here, while getSelectCaseAsNavuNode throws.
        if (n == null) {
            return null;
        }
        // update() runs first so that the selected case reflects current data.
        n.update();
        return n.getSelectedCase();
    }

    /**
     * Returns a list of NavuNodes that exists in the selected case.
     * @param choice - the choice name
     * @return - the nodes, or null if no case is selected.
     * @throws NavuException if anything goes wrong
     */
    public List<NavuNode> getSelectCaseAsNavuNode(String choice) throws NavuException {
        if (log.isDebugEnabled()) {
            log.debug("("+this+")"+
                      ".getSelectCaseAsNavuNode("+choice+") =>");
        }
        refresh();
        NavuChoice n = name2Choice.get(choice);
        if (n == null) {
            throw NoSuchNavuChoiceException.mk(this, choice);
        }
        n.update();

        MaapiSchemas.CSCase cscase = n.getSelectedCase();
        if (cscase == null)
            return null;
        List<NavuNode> navuNodesInCase = new ArrayList<NavuNode>();
        // Drops nodes of unselected nested cases. get() throws when a remaining tag is not a bare
        // map key.
        List<MaapiSchemas.CSNode> filteredNodes =
        filterUnselectedNodes(n.getCaseNodes(cscase.getTag()),cscase.getChoices());
        for (MaapiSchemas.CSNode csnode : filteredNodes) {
            navuNodesInCase.add(get(csnode.getTag()));
        }
        if (log.isDebugEnabled()) {
            log.debug("("+this+")"+
                      ".getSelectCaseAsNavuNode("+choice+") =>"+" ok");
        }
        return navuNodesInCase;
    }

  /**
     * Method for recursively filter out or remove all nodes 
     * belonging to cases different from selected (as determined by
     * <code>NavuChoice#getSelectedcase</code>).
 * @param allNodes - all nodes.
 * @param choices - all (sub) choices
 * @return - the filtered list.
 * @throws NavuException if anything goes wrong.
 */
private List<MaapiSchemas.CSNode> 
    filterUnselectedNodes(List<MaapiSchemas.CSNode> allNodes, 
                          List<MaapiSchemas.CSChoice> choices) 
    throws NavuException {
    // allNodes is changed in place through removeAll. When a choice has no selected case, the
    // nodes of all its cases are removed, since equals(null) is false. Recursion follows only the
    // selected case's sub-choices.
    if (choices == null || choices.isEmpty()) {
        return allNodes;
    }
    for (MaapiSchemas.CSChoice ch : choices) {
        NavuChoice nch = null;
        try {
            // A fresh NavuChoice reads the selected case from data at this path.
            nch = new NavuChoice(context, 
                                 ch,  
                                 fmt, arguments);
        } catch (Throwable e) {
            throw new NavuException("Failed in filterUnselectedNodes",
                                    e);
        }
        MaapiSchemas.CSCase selcase = nch.getSelectedCase();
        for (MaapiSchemas.CSCase otherCase : nch.getCSCases()) {
            if (!otherCase.equals(selcase)) {
                allNodes.removeAll(otherCase.getNodes());
            }
        }
        if (selcase != null) {
            allNodes = 
            filterUnselectedNodes(allNodes, nch.getCaseChoices(selcase.getTag()));
        }
    }
    
    return allNodes;
}

    /**
     * Returns a list of NavuChoices that exists in the selected case.
     * @param choice - the choice name
     * @return - the choices, or null if no case is selected.
     * @throws NavuException if anything goes wrong
     */
    public List<NavuChoice> getSelectCaseAsNavuChoice(String choice) throws NavuException {
        if (log.isDebugEnabled()) {
            log.debug("(" + this  + ")" +
                                        ".getSelectCaseAsNavuChoice(" +
                                        choice + ") =>");
        }
        refresh();
        NavuChoice n = name2Choice.get(choice);
        if (n == null) {
            throw NoSuchNavuChoiceException.mk(this, choice);
        }
        n.update();

        MaapiSchemas.CSCase cscase = n.getSelectedCase();
        if (cscase == null)
            return null;
        List<NavuChoice> navuChoicesInCase = new ArrayList<NavuChoice>();
        for (MaapiSchemas.CSChoice cschoice : n.getCaseChoices(cscase.getTag())) {
            NavuChoice caseChoice;
            try {
                caseChoice = new NavuChoice(context, cschoice, fmt, arguments);
                navuChoicesInCase.add(caseChoice);
            } catch (Throwable e) {
                throw new NavuException("Error getting choices for case", e);
            }
            
        }
        if (log.isDebugEnabled()) {
            log.debug("("+this+")"+
                      ".getSelectCaseAsNavuChoice("+choice+") =>"+" ok");
        }
        return navuChoicesInCase;
    }

    /**
     * Test for emptyness of the  NavuContainer tree.
     * @return true if the subtree is empty, false otherwise.
     * @exception com.ralnetra.navu.NavuException User level exception
     */
    public boolean isEmpty() throws NavuException{
        refresh();
        return map.isEmpty();
    }

    /**
     * <b>Part of  the maapi.MaapiDiffIterate interface and 
     * should not be called by the user.</b>
     *
     */
    @Override
    public DiffIterateResultFlag 
    iterate(ConfObject[] kp, DiffIterateOperFlag op, 
            ConfObject oldValue, ConfObject newValue, Object state)
    {    

        // kp holds the changed path innermost first, so criteria[i] is compared with
        // kp[kp.length-1-i], counting down from the top. criteria is set by findChanges, which
        // must run first, and a null entry in it fails on unboxing. state is cast to NavuContext
        // and passed on to setChange as the delete context.
        NavuContext delContext = (NavuContext)state;
        for (int i=0; i < criteria.length && i < kp.length; i++){
            if (criteria[i] == 0) // zero matches any tag
                continue;
            // A mismatch at any criteria level means the path lies outside what is looked for, so
            // nothing is recorded and no recursion into it is requested. Every kp element at a
            // criteria position must be a ConfTag, or the cast fails.
            if (criteria[i] != ((ConfTag)kp[kp.length-i-1]).getTagHash())
                return DiffIterateResultFlag.ITER_CONTINUE;
        }
        // Equal length is the criteria path itself; as for shorter paths, only recursion is
        // requested and nothing is recorded.
        if (kp.length <= criteria.length) // an ancestor of what is looked for
            return DiffIterateResultFlag.ITER_RECURSE;

        // The element right below the criteria path is the entry key. Example: criteria length 2
        // and kp length 4 give kp[1]; kp[0] is the changed node inside that entry. The ConfKey
        // casts below need the criteria to end at a list, so that this position holds a key.
        ConfObject entryKey = kp[kp.length - criteria.length -1];
        try{
        NavuChange change = changeMap.get(entryKey);
        if (change == null) {
            change = new NavuChange((ConfKey)entryKey);
            // A change deeper than the entry marks the entry modified. Only a change on the entry
            // itself (kp.length == criteria.length + 1) keeps op, such as created or deleted. The
            // first report for an entry fixes its flag; later reports only add child changes.
            if (kp.length > criteria.length + 1) {
                change.setChange(DiffIterateOperFlag.MOP_MODIFIED);
            }
            else {
                change.setChange(op);
            }
            changeMap.put((ConfKey)entryKey,change);
        }
        // The whole keypath is handed over; setChange consumes it from the last, topmost, element
        // down.
        change.add(setChange(
                Arrays.asList(kp).subList(0, kp.length), op, 
                        (ConfValue)oldValue, delContext));
        }catch(ConfException e){
            // A ConfException stops the whole diff iteration, and changeMap keeps what was
            // recorded so far.
            return DiffIterateResultFlag.ITER_STOP;
        }
        return DiffIterateResultFlag.ITER_RECURSE;

    }

    /**
     * Returns keys for the children of this NavuContainer node.
     * which are JavaBeans-like names (in older versions "camel-cased")
     * 
     * @return - a Set of children keys
     */
    public Set<String> keySet() throws NavuException {
        refresh();
        return map.keySet();
    }

    /**
     * Retrieves the user session id from Maapi  
     * @return Maapi user session.
     * @throws NavuException if anything goes wrong.
     */
    public int getUserSession() throws NavuException {
        // Only a Maapi context has a user session.
        if (!context.isMaapi())
            throw new NavuException("NavuContext is not Maapi");
        try {
            return context.getMaapi().getMyUserSession();
        } catch (Throwable e) {
            throw new NavuException(e);
        }
    }

    /**
     * Refreshes this NavuContainer.
     * @throws NavuException if anything goes wrong.
     */
    @Override
    protected void refresh() throws NavuException {
        if (log.isDebugEnabled())
            log.debug("("+this+").refresh() =>");
        // The schema set is looked up lazily, once per instance.
        if (this.sch == null) {
            this.sch = Maapi.getSchemas();
        }
        // Children are built once; after that every accessor uses the cached map until reset()
        // clears it.
        if (isRefreshed) {
            if (log.isDebugEnabled()) {
                log.debug("("+this+").refresh() => "+
                      "refreshed");
            }
            return;
        }
        // Actions and notifications get no children, and isRefreshed stays false, so every call
        // comes through this branch again.
        if (node.isAction() || node.isNotif()) {
            if (log.isDebugEnabled()) {
                log.debug("("+this+").refresh() => "+
                        "ok");
            }
            return;
        }
        /*
         * Resolve the mount id when this node has a mount point,
         * before the children are populated.
         */
        if (node.getCsNode() != null && 
                node.getCsNode().hasMountPoint()) {
            
            // The mount id must be known before populateChoices, which throws for a mount point
            // without one.
            try {     
                mountId = sch.getMountId(
                                         context.getMountIdInterface(),
                                         new ConfPath(
                                                 (MountIdInterface) null,
                                                 fmt, arguments));
            } catch (Exception e) {
                throw new NavuException("Not able to retrieve MountId",e);  
            }
        }
        // The module root lists every loaded schema instead of schema children.
        if (node.isRootOfModules()) {
            populateModules();
            isRefreshed = true;
            if (log.isDebugEnabled())
                log.debug("("+this+").refresh() => "+
                "ok");
            return;
        }
        
        if (node.isModule()) {
            // A module's top-level nodes are the siblings of its schema root node. A missing root
            // node or sibling list leaves the module empty.
            MaapiSchemas.CSNode n = node.getCSSchema().getRootNode();
            if (n != null) {
                List<MaapiSchemas.CSNode> sibs = n.getSiblings();
                if (sibs != null)
                    populateChildren(sibs);
            }
        }
        else {
            if (node.getCsNode().getChildren() != null){
                populateChildren(
                    filterChildren(node.getCsNode()));

                try {
                    // Choices are not tracked for action parameters, nor for nodes whose schema
                    // has no children.
                    if (!node.isActionParam() && !node.isAction()) {
                        populateChoices();
                    }
                } catch (IOException e) {
                    throw new NavuException(e);
                } catch (ConfException e) {
                    throw new NavuException(e);
                }
            }
        }

        isRefreshed = true;
        if (log.isDebugEnabled())
            log.debug("("+this+").refresh() => "+
                "ok");
    }



    protected void populateChildren(List<MaapiSchemas.CSNode> children) {
        // Builds one Navu node per schema child and stores it under both its bare tag and
        // prefix:tag; handleDuplicateChildren then keeps only one of the two keys.
        String parentPrefix = null;
        if (this.node != null && this.node.getCSNode() != null) {

            MaapiSchemas.CSSchema sch = Maapi.getSchemas().findCSSchema(
                node.getCsNode().getNSHash());
            if (sch != null) parentPrefix = sch.getPrefix();    
        }
        for (MaapiSchemas.CSNode child: children) {

            NavuNodeInfo info = new NavuNodeInfo(child);
            // A module's fmt already ends in "prefix:" (for example "/a:"), so its children are
            // appended directly, giving "/a:top". Other containers add "/" and a namespace prefix
            // only when the child's namespace differs: "/a:top/x" versus "/a:top/b:x".
            String pathPrefix = fmt;
            String nsPrefix = Maapi.getSchemas().findCSSchema(child.getNSHash()).
                getPrefix();
            // A child whose prefix differs from this node's prefix turns on the warning in the
            // bare-name accessors.
            if (parentPrefix != null && !parentPrefix.equals(nsPrefix)) {
                hasAugumentedChildren = true;
            }

            if (!node.isModule()) {
                pathPrefix += "/";
                if (node.getCsNode().getNSHash() != child.getNSHash()) {
                    pathPrefix += nsPrefix + ":";
                }
            }
            String childFmt = pathPrefix + child.getTag();
            NavuNode childNode = null;

            if (info.isAction()) {
                childNode = new NavuAction(
                        context,
                        child, 
                        this,
                        childFmt, arguments);
            }
            else if (info.isLeafList()) {
                childNode = new NavuLeafList(context,
                        this.sch,
                        child,
                        this,
                        childFmt, arguments);
            }
            else if (info.isLeaf()) {
                childNode = new NavuLeaf(context,
                        this.sch,
                        child,
                        this,
                        childFmt, arguments);
            }
            else if (info.isList()) {
                childNode = new NavuList(context,
                        this.sch,
                        child,
                        this,
                        childFmt, arguments);
            }
            else if (info.isContainer()) {
                childNode = new NavuContainer(context,
                        child,
                        this,
                        childFmt, arguments);
            }
            else if (info.isNotif()) {
                /*
                 * notifications are not handled, only logged
                 */
                try {
                    if (log.isDebugEnabled()) {
                        log.debug("Notification node \""+
                                  (new ConfPath(childFmt, arguments)).toString()
                                  +"\" is not handle by navu");
                    }
                } catch (ConfException e) {}
            }
            if (childNode != null) {
                // map.put returns the node already stored under the same bare tag, so the second
                // child with that tag marks it as a duplicate. With children a:x and b:x, the map
                // holds x (b's node), a:x and b:x before cleanup.
                NavuNode duplicate = map.put(child.getTag(), childNode);
                map.put(nsPrefix + ":" + child.getTag(),
                        childNode);
                if (duplicate != null)
                    duplicateSet.add(child.getTag());
            }
        }
        // This must run after the whole loop, since a tag is only known to be a duplicate once its
        // second child has been inserted.
        handleDuplicateChildren(children);
    }
    
    /**
     * Leaves exactly one key per child: prefix:tag for ambiguous tags, the bare tag otherwise. In
     * the example, x is removed and a:x and b:x remain; a unique y keeps y and loses a:y. Only
     * children in the given list are touched.
     */
    protected void handleDuplicateChildren(List<MaapiSchemas.CSNode> children){
        for (MaapiSchemas.CSNode child: children) {
            if (duplicateSet.contains(child.getTag()))
                map.remove(child.getTag());
            else {
                String nsPrefix = 
                    Maapi.getSchemas().findCSSchema(child.getNSHash()).getPrefix();
                map.remove(nsPrefix + ":" + child.getTag());
            }

        }
    }

    protected void populateChoices() throws IOException, ConfException {        
        if (log.isTraceEnabled()) {
            log.trace("("+ getKeyPath() + ") -->");
        }
        MaapiSchemas.CSNode csn = this.node.getCsNode();
        Collection<String> mnss = null;
        // Under a mount point, only choices from namespaces mounted there are kept. This needs the
        // mountId resolved in refresh.
        if (csn.hasMountPoint()) {
            if (mountId == null) {
                throw new NavuException("Traversing mountpoint "+
                                        "without valid mountid");
            }
            mnss = Maapi.getSchemas().findCSMNsMap(mountId).getAllMNs();
        }
        if (csn != null && csn.getNodeInfo().getChoices() != null) {
            for (MaapiSchemas.CSChoice choice : this.node.getCsNode().getNodeInfo().getChoices()) {
                if (mnss != null && !mnss.contains(choice.getNS())) {
                    continue;
                }
                NavuChoice nChoice = new NavuChoice(context, choice, fmt, arguments);
                // Top-level choices are keyed by prefixify of the container's and the choice's
                // namespaces and the choice tag; choice(String) expects the same name.
                String chotag = NavuChoice.prefixify(csn.getNSHash(), 
                        choice.getNSHash(), 
                        choice.getTag());
                name2Choice.put(chotag, nChoice);
                if (choice.getCases()!= null) {
                    for (MaapiSchemas.CSCase cAse : choice.getCases()) {
                        for (MaapiSchemas.CSNode node : cAse.getNodes()) {
                            // Each node of each case maps to its choice, so valueUpdateInd can
                            // find the choice when a case node changes. Only top-level choices are
                            // recorded in node2Choice.
                            this.node2Choice.put(node,nChoice); 
                        }
                        populateSubChoices(choice.getTag(),cAse);
                    }
                }
            }
        }
        if (log.isTraceEnabled()) {
            log.trace("("+ getKeyPath() + ") --> "+name2Choice.size());
        }
    }

    private void populateSubChoices(String parentName, MaapiSchemas.CSCase cAse) 
    throws ConfException, IOException {
        if (cAse.getChoices()==null)
            return;
        for (MaapiSchemas.CSChoice choice : cAse.getChoices()) {
            NavuChoice nChoice = new NavuChoice(context, choice, fmt, arguments);
            String castag = NavuChoice.prefixify(cAse.getParentChoice().getNSHash(), 
                    cAse.getNSHash(), 
                    cAse.getTag());
            String chotag = NavuChoice.prefixify(cAse.getNSHash(), 
                    choice.getNSHash(), 
                    choice.getTag());
            // A nested choice is named by its path: the parent name, then the case and choice
            // names from prefixify, joined by "/". Each level appends to cname, so the name grows
            // by two segments per level.
            String cname = parentName + "/" + castag + "/" + chotag ;
            name2Choice.put(cname, nChoice);
            if (choice.getCases()!= null) {
                for (MaapiSchemas.CSCase cAse1 : choice.getCases()) {
                    populateSubChoices(cname,cAse1);
                }
            }            
        }
    }

    protected void populateModules() {
        // Adds one container per loaded schema, keyed by URI. Keys already present are left as
        // they are.
        for (MaapiSchemas.CSSchema schema : sch.getLoadedSchemas()) {
            if (map.get(schema.getURI()) == null) {
                NavuContainer c = new NavuContainer(context,
                        schema, this,
                        fmt + schema.getPrefix()+":", arguments);
                c.parent = this;
                map.put(schema.getURI(), c);
            }
        }
    }



    /**
     * <b>Part of the NavuNode interface and should not 
     * be called by the user.</b>
     */
    @Override
    public void reset() {
        // Clears the children and choices so the next refresh rebuilds them. duplicateSet,
        // hasAugumentedChildren, changeMap and namespace are kept.
        this.map.clear();
        this.node2Choice.clear();
        this.name2Choice.clear();
        this.isRefreshed = false;
    }

    @Override
    public Collection<NavuNode> select(List<String> path) 
        throws NavuException {
        refresh();
        ArrayList<NavuNode> nodes = new ArrayList<NavuNode>();
        // path must not be empty. Each segment is a Java regex that must match the whole child
        // name, so "if.*" matches "ifname" but "name" does not. The last segment collects matches;
        // earlier segments recurse into each matching child. An invalid regex throws
        // PatternSyntaxException.
        String head = path.get(0);
        List<String> tail = path.subList(1, path.size());
        Pattern p = Pattern.compile(head);
        if (tail.isEmpty()) {
            for (NavuNode child : map.values()) {
                Matcher m = p.matcher(child.getName());
                if (m.matches()) {
                    nodes.add(child);
                }
            }
        } else {
            for (NavuNode child : map.values()) {
                Matcher m = p.matcher(child.getName());
                if (m.matches()) {
                    nodes.addAll(child.select(tail));
                }
            }
        }
        return nodes;
    }

    @Override
    public Collection<NavuNode> select(String path) 
        throws NavuException {
        // Blank input gives null, not an empty collection. One leading slash is dropped and the
        // rest is split on "/", so "/a/b.*" becomes ["a", "b.*"]. A slash inside a regex segment
        // would split it.
        String pstr =  path.trim();
        if (pstr.length() == 0) {
            return null;
        }
        if (pstr.charAt(0) == '/')
            pstr = pstr.substring(1);
        List<String> x = Arrays.asList(pstr.split("/"));
        return select(x.subList(0, x.size()));
    }

    @Override
    public NavuNode setChange(List<ConfObject> path, 
            DiffIterateOperFlag op, ConfValue oldValue, NavuContext delContext) 
    throws NavuException {

        // path is innermost first, as diff iterate gives it; the last element names the direct
        // child of this container and is removed before descending. An empty path means the change
        // is on this container itself.
        refresh();
      
        if (path.isEmpty()) {
            this.change = op;
            return this;
        }

        ConfObject head = path.get(path.size()-1);
        // Assume ConfTag.
        ConfTag childTag = (ConfTag)head;
        String key = childTag.getTag();
        List<ConfObject> tail = path.subList(0, path.size()-1);
        // Lookup is by the bare tag of the ConfTag, the key populateChildren keeps for tags that
        // are unique in this container.
        NavuNode child = this.map.get(key);
        return child.setChange(tail, op, oldValue, delContext);
    }


    /**
     * How many children does my NavuContainer have.
     * @return the number of children
     */
    public int size() 
        throws NavuException {
        refresh();
        return map.size();
    }


    /**
     * Returns a string representation of this NavuContainer.
     * The class name together with the node information and
     * the path of this node.
     * @return a string representation of this
     */
    @Override
    public String toString() {
        String pathStr = null;
        try {
            // Used in debug logging. When the path cannot be built, the raw fmt is shown instead
            // of throwing.
            if (context != null) {
                pathStr = (new ConfPath(context.getMountIdInterface(),
                                        fmt, arguments)).toString();
            }
            else {
                pathStr = (new ConfPath(fmt, arguments)).toString();
            }
        } catch (ConfException ignore) {
            if (pathStr == null) {
                pathStr = fmt;
            }
        }
        return getClass().getSimpleName()+"["+node+","+pathStr+"]";
    }

    /**
     * <b>Part of the NavuNode interface and should not 
     * be called by the user.</b>
     */
    @Override
    public void valueUpdateInd(NavuNode child) throws NavuException {
        this.refresh();
        // The choice is found by the child's schema node, as recorded by populateChoices. When the
        // child is a case, update() returns true and a previous case exists, the previous case's
        // nodes are reset so that they rebuild.
        NavuChoice nChoice = node2Choice.get(child.getInfo().getCsNode());
        if (child.getInfo().isCase() && 
                nChoice.update() && 
                nChoice.getPreviousCase() != null) {
            for (MaapiSchemas.CSNode node : nChoice.getPreviousCase().getNodes()) {
              // Lookup is by bare tag, so only nodes stored under their bare tag are reset.
              NavuNode nNode = map.get(node.getTag());
              if (nNode != null)
                nNode.reset();
            }
          }
        // The notification moves up to every ancestor.
        if (parent != null)
            parent.valueUpdateInd(this);
    }

    /**
     * Returns list of matching elements for a keypath given as an
     * array of ConfObject, where the last element is the topmost
     * part of the path.
     *
     * @param kp the keypath
     * @return the matching nodes
     * @throws com.ralnetra.navu.NavuException
     */
    @Override
    public Collection<NavuNode> select(ConfObject[] kp) 
        throws NavuException { 
        String searchPath = "";

        // kp is innermost first, so walking it from the end builds the path top-down: {c, b, a}
        // gives "/a/b/c". Each element's toString then serves as a regex segment.
        for (int i = kp.length -1 ; i >= 0; i--){
            searchPath += "/" + kp[i].toString();
        }
        return select(searchPath);
    }

    /**
     * Returns the root namespace of this node, or null if a module
     * node has no matching namespace.
     */
    @Override
    public ConfNamespace getRootNS() {
        // A module matches rootHash against the context's namespace list. Any other node asks its
        // parent, so its parent chain must reach a module.
        if (node.isModule()) {
            for (ConfNamespace ns: context.getNsList()) {
                if (ns.hash() == rootHash) {
                    return ns;
                }
            }
            return null;
        }
        else {
            return parent.getRootNS();
        }
    }

    /**
     * True for actions, action parameters and results, notifications and modules.
     */
    boolean isNodeNavuLocal() {
        return (node.isAction() ||
                node.isActionParam() || 
                node.isActionResult() ||
                node.isNotif() || 
                node.isModule());                 

    }

    @Deprecated
    public void set(String xml)  throws NavuException{
        this.setValues(xml);
    }

    @Deprecated
    public NavuContainer setOperationalDataCase(final String choiceStr,
            final String caseStr) throws NavuException {
        final NavuChoice cho = choice(choiceStr);
        cho.setOperCase(caseStr);
        // caseStr must also name a container child of this node.
        return container(caseStr);
    }

    public void setOperDataCase(final String choiceStr,
            final String caseStr) throws NavuException {
        final NavuChoice cho = choice(choiceStr);
        cho.setOperCase(caseStr);
    }

    /**
     * Compares the specified object with this Navu node for equality.<p>
     * Returns <tt>true</tt> if and only if the specified object has a 
     * <emph>identical</emph> node path as the node path of this Navu node.
     */
    @Override
    public boolean equals(Object o) {
        try{
        // identity check
        if (o == this) {
            return true;
        }
        // null check, class check
        if (o == null || o.getClass()!= this.getClass()) {
            return false;
        }

        NavuContainer testNode = (NavuContainer)o;
        // Modules compare by URI and other nodes by ConfPath. The class must match exactly, and
        // any exception during comparison gives false.
        if (this.node.isModule()) {
            if (!testNode.getInfo().isModule())
                return false;
            MaapiSchemas.CSSchema aCs = this.node.getCSSchema();
            MaapiSchemas.CSSchema bCs = testNode.getInfo().getCSSchema();
            if (aCs == null || bCs == null) {
                return false;
            }
            String auri = aCs.getURI();
            String buri = bCs.getURI();
            if (auri == null || buri == null) {
                return false;
            }
            return auri.equals(buri);
        }
        else {
            return this.getConfPath().equals(testNode.getConfPath());
        }
        }catch (Throwable e) {
            return false;
        }

    }

    protected void createParent() {
        // The root constructors give this module a module-root parent on the same context and
        // register it there by namespace, so parent is set for getRootNS and valueUpdateInd.
        NavuContainer myParent = new NavuContainer(context);
        this.parent = myParent;
        myParent.addModule(this);
    }

    protected void setKey(ConfKey key) {
        this.key = key;
    }

    protected MaapiSchemas.CSNode getSchema(int rootHash) {
        MaapiSchemas sch = Maapi.getSchemas();
        if (sch != null) 
            return sch.findCSRoot(rootHash);
        else
            return null;
    }

    protected String h2str(Integer hash) {
        // Turns a tag hash into its tag string, the form used as a map key.
        return ConfNamespace.hashToString(hash);
    }

    protected void setOperFlag(DiffIterateOperFlag flag) {
        change = flag;
    }

    protected void addModule(NavuContainer l) {
        // The key is the namespace name, the same key that container(Integer) uses on the module
        // root.
        map.put(l.getInfo().getCSSchema().getNS(),l);

    }

    private String getAmbiguousTagErrMsg(String type, String key) {
        StringBuilder stb = new StringBuilder();
        stb.append("The node '").append(key).append("' ");
        stb.append("is ambiguous,\nie. it exists under the same name in more ");
        stb.append("than one namespace.\n");
        stb.append("Use ").append(type).append("(String prefix, String key) ");
        stb.append("with one of the following prefixes:");
        // Lists each map key of the form prefix:key for this tag. Only keys that split into
        // exactly two parts on ":" count, for example "a:x" gives "a" and "x".
        for (String mapKey : map.keySet()) {
            String[] parts = mapKey.split(":");
            if (parts.length == 2) {
                if (parts[1].equals(key)) {
                    stb.append("\n").append(mapKey);
                }
            }
        }
        return stb.toString();
    }

    private void logAugumentedChildWarnMsg(String type, String key, NavuNode child) {
        // A child in this node's own namespace gives no warning.
        if (node.getCsNode().getNSHash() == child.getInfo().getCsNode().getNSHash())
            return;
        if (key.contains(":")) { // client explicitly specified prefix
            return;
        }
        StringBuilder stb = new StringBuilder();
        String nprefix = null;
        if (child != null && child.getInfo().getCSNode() != null) {
            MaapiSchemas.CSSchema sch = Maapi.getSchemas().
                findCSSchema(child.getInfo().getCSNode().getNSHash());
            if (sch != null) nprefix = sch.getPrefix();
        }
        stb.append("The node '").append(this.node.getCsNode().getTag()).append("' ");
        stb.append("contains augumented children, i.e. nodes from other ");
        stb.append("namespaces.\nThe child node '").append(nprefix).append(":");
        stb.append(key).append("' is for the moment unique,\n");
        stb.append("but it is a strong recommendation to use the method ");
        stb.append(type).append("(\"").append(nprefix).append("\",\"");
        stb.append(key).append("\")\nto avoid future conflicts if new ");
        stb.append("yang modules are augumented to the same node.");
        log.warn(stb.toString());
    }



}
