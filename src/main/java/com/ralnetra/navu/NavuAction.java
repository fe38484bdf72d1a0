package com.ralnetra.navu;

import com.ralnetra.cdb.CdbDBType;
import com.ralnetra.cdb.CdbLockType;
import com.ralnetra.cdb.CdbSession;
import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfNamespace;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.ConfValue;
import com.ralnetra.conf.ConfXMLParam;
import com.ralnetra.conf.DiffIterateOperFlag;
import com.ralnetra.maapi.MaapiSchemas;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class implements the wrapper class for a yang Action
 * node.
 */

public class NavuAction extends NavuNode {

    private static Logger LOGGER =
        LogManager.getLogger(NavuAction.class);

    protected NavuNodeInfo nodeInfo = null;
    protected NavuNode parent = null;
    private NavuContext context = null;

    /**
     * fmt and arguments are inherited from NavuNode and give this action's path. Every path, call
     * and exists request below is built from them.
     */
    protected NavuAction(NavuContext context, MaapiSchemas.CSNode csNode,
                         NavuNode parent, String pathfmt, Object... args) {
        this.context = context;
        this.nodeInfo = new NavuNodeInfo(csNode);
        this.parent = parent;
        fmt = pathfmt;
        arguments = args;
    }

    /**
     * The Formats' fmt and argument array are taken as they are, not copied.
     */
    protected NavuAction(NavuContext context, MaapiSchemas.CSNode csNode,
                         NavuNode parent, KeyPath2NavuNode.Formats fs) {
        this.context = context;
        this.nodeInfo = new NavuNodeInfo(csNode);
        this.parent = parent;
        fmt = fs.fmt;
        arguments = fs.arguments;

    }

    /**
     *  Support not available yet on Action
     */
    @Override
    public List<NavuNode> getChanges(boolean emitSubtree,
                            DiffIterateOperFlag... forOps) throws NavuException {
        throw new UnsupportedOperationException("The getChanges() on NavuAction "
                + "is Not supported ");
    }

    /**
     *  Support not available yet on Action
     */
    @Override
    public List<NavuNode> getChanges(NavuContext delContext,
                            boolean emitSubtree,
                            DiffIterateOperFlag... forOps) throws NavuException {
        throw new UnsupportedOperationException("The getChanges() on NavuAction "
                + "is Not supported ");
    }

    /**
     *  Support not available yet on Action
     */
    @Override
    public List<NavuNode> xPathSelect(String xPath) throws NavuException {
        throw new UnsupportedOperationException("The xPathSelect() on NavuAction "
                + "is Not supported ");
    }

    /**
     *  Support not available yet on Action
     */
    @Override
    public List<NavuNode> getChanges() throws NavuException {
        throw new UnsupportedOperationException("The getChanges() on NavuAction "
                + "is Not supported ");
    }

    /**
     *  Support not available yet on Action
     */
    @Override
    public List<NavuNode> getChanges(NavuContext delcontext) throws NavuException {
        throw new UnsupportedOperationException("The getChanges() on NavuAction "
                + "is Not supported ");
    }

    /**
     *  Support not available yet on Action
     */
    @Override
    public NavuLeaf leaf(Integer key) throws NavuException {
        throw new UnsupportedOperationException("The leaf() on NavuAction "
                + "is Not supported ");
    }

    /**
     *  Support not available yet on Action
     */
    @Override
    public NavuLeaf leaf(String leaf) throws NavuException {
        throw new UnsupportedOperationException("The leaf() on NavuAction "
                + "is Not supported ");
    }

    /**
     *  Support not available yet on Action
     */
    @Override
    public NavuLeaf leaf(String prefix, String leaf) throws NavuException {
        throw new UnsupportedOperationException("The leaf() on NavuAction "
                + "is Not supported ");
    }

    /**
     *  Support not available yet on Action
     */
    @Override
    public NavuLeafList leafList(Integer key) throws NavuException {
        throw new UnsupportedOperationException("The leafList() on NavuAction "
                + "is Not supported ");
    }

    /**
     *  Support not available yet on Action
     */
    @Override
    public NavuLeafList leafList(String leafList) throws NavuException {
        throw new UnsupportedOperationException("The leafList() on NavuAction "
                + "is Not supported ");
    }

    /**
     *  Support not available yet on Action
     */
    @Override
    public NavuLeafList leafList(String prefix, String leafList) throws NavuException {
        throw new UnsupportedOperationException("The leafList() on NavuAction "
                + "is Not supported ");
    }

    /**
     *  Support not available yet on Action
     */
    @Override
    public NavuList list(Integer key) throws NavuException {
        throw new UnsupportedOperationException("The list() on NavuAction "
                + "is Not supported ");
    }

    /**
     *  Support not available yet on Action
     */
    @Override
    public NavuList list(String key) throws NavuException {
        throw new UnsupportedOperationException("The list() on NavuAction "
                + "is Not supported ");
    }

    /**
     *  Support not available yet on Action
     */
    @Override
    public NavuList list(String prefix, String key) throws NavuException {
        throw new UnsupportedOperationException("The list() on NavuAction "
                + "is Not supported ");
    }

    /**
     *  Support not available yet on Action
     */
    @Override
    public NavuContainer container(Integer key) throws NavuException {
        throw new UnsupportedOperationException("The container() on NavuAction "
                + "is Not supported ");
    }

    /**
     *  Support not available yet on Action
     */
    @Override
    public NavuContainer container(String key) throws NavuException {
        throw new UnsupportedOperationException("The container() on NavuAction "
                + "is Not supported ");
    }

    /**
     *  Support not available yet on Action
     */
    @Override
    public NavuContainer container(String prefix, String key)
            throws NavuException {
        throw new UnsupportedOperationException("The container() on NavuAction "
                + "is Not supported ");
    }

    /**
     *  Support not available yet on Action
     */
    @Override
    public List<NavuNode> getChanges(boolean emitSubtree) throws NavuException {
        throw new UnsupportedOperationException("The getChanges() on NavuAction "
                + "is Not supported ");
    }

    /**
     *  Support not available yet on Action
     */
    @Override
    public List<NavuNode> getChanges(NavuContext delcontext,
            boolean emitSubtree) throws NavuException {
        throw new UnsupportedOperationException("The getChanges() on NavuAction "
                + "is Not supported ");
    }

    /**
     *  Support not available yet on Action
     */
    @Override
    public NavuNode getNavuNode(ConfPath path) throws NavuException {
        throw new UnsupportedOperationException("The getNavuNode() on NavuAction "
                + "is Not supported ");
    }

    /**
     * Get the value of this node in XML format as a list.
     * An action node has no value, so the list is empty.
     *
     * @return a list of ConfXMLParam objects.
     */
    @Override
    public List<ConfXMLParam> encodeXML() throws NavuException {
        // A new empty list is returned on each call, so callers may change it.
        return new ArrayList<ConfXMLParam>();
        
    }

    /**
     * An action holds no values, so this list is always empty.
     */
    @Override
    public List<ConfXMLParam> encodeValues() throws NavuException {
        return new ArrayList<ConfXMLParam>();
    }

    /**
     * Return the change flag for this node
     *
     * @return the change flag
     */
    @Override
    public DiffIterateOperFlag getChangeFlag() {
        // Changes are not tracked on an action, so there is no flag.
        return null;
    }

    /**
     * Get the node info object for this node.
     *
     * @return the NavuNodeInfo object of this node
     */
    @Override
    public NavuNodeInfo getInfo() {
        return nodeInfo;
    }

    /**
     * Return the key path of the action node in string format.
     *
     * @return The keypath of this action node.
     */
    @Override
    public String getKeyPath() {
        String pathStr = null;
        try {
            // This uses the context's mount id interface. A ConfException is logged and rethrown
            // unchecked, because getKeyPath declares no exception.
            pathStr = new ConfPath(context().getMountIdInterface(),fmt, arguments).toString();
            return pathStr;
        }
        catch (ConfException ignore) {
            LOGGER.error("Problem parsing " + fmt, ignore);
            throw new RuntimeException("Could not parse: "+fmt, ignore);
        }
    }

    @Override
    public String getName() {
        String[] keyPathArray = null;
        try {
            // This builds the path without a mount id getter. A ConfException gives null here,
            // whereas getKeyPath throws.
            keyPathArray = new ConfPath(fmt, arguments).toString().split("/");
        } catch (ConfException e) {
            LOGGER.error("Error when trying to get Name", e);
            return null;
        }
        // split() drops trailing empty strings, so a path of "/" gives an empty array and the name
        // "".
        return (keyPathArray.length > 0) ?
                keyPathArray[keyPathArray.length - 1] : "";
    }

    /**
     * Method doesn't have any implementation on Action Node
     * @param dbtype
     * @param lockFlags
     */
    @Override
    @Deprecated
    public void startCdbSession(CdbDBType dbtype,
                                EnumSet<CdbLockType> lockFlags) {
    }

    /**
     * Remove the CDB sessions held by the context of this node.
     */
    @Override
    public void stopCdbSession() {
        // This removes every CDB session held by the shared context, not only those this node
        // started.
        context.removeCdbSessions();
    }

    @Override
    public NavuNode getParent() {
        return parent;
    }

    /**
     * Method doesn't have any implementation on Action Node
     */
    @Override
    public void reset() {

    }

    /**
     * Method doesn't have any implementation on Action Node
     */
    @Override
    protected void refresh() throws NavuException {
    }

    @Override
    public Collection<NavuNode> select(List<String> query) throws NavuException {
        // An action has no children to select, so every select gives an empty collection.
        return new ArrayList<NavuNode>();
    }

    @Override
    public Collection<NavuNode> select(String query) throws NavuException {
        return new ArrayList<NavuNode>();
    }

    @Override
    public Collection<NavuNode> select(ConfObject[] query) throws NavuException {
        return new ArrayList<NavuNode>();
    }

    @Override
    public ConfXMLParam[] getValues(String xml) throws NavuException {
        // getValues on an action calls it: the action is run, not read.
        return call(xml);
    }

    @Override
    public ConfXMLParam[] getValues(ConfXMLParam[] param) throws NavuException {
        // As above, the params are sent as action input, and the action's output is returned.
        return call(param);
    }


    /**
     * Changes are not tracked on an Action node; always returns null.
     */
    @Override
    public NavuNode setChange(List<ConfObject> kp,DiffIterateOperFlag op,
                                        ConfValue oldValue,
                                        NavuContext delContext) throws NavuException {
        return null;
    }

    /**
     * Return all children, for Action there is no children
     */
    @Override
    public Collection<NavuNode> children() throws NavuException {
        return new ArrayList<NavuNode>();
    }

    @Override
    public void valueUpdateInd(NavuNode child) {
        return;
    }
    
    @Override
    @Deprecated
    public CdbSession getCdbSession(CdbDBType dbType){
        return context.getCdbSession(dbType);
    }

    @Override
    public NavuContext context() {
        return context;
    }

    @Override
    public ConfNamespace getRootNS() {
        // The namespace comes from the parent, so this needs a non-null parent.
        return this.parent.getRootNS();        
    }

    /**
     *
     * Call the action without input parameters.
     *
     * @throws NavuException
     *     If an error occurred.
     *
     */
    public ConfXMLParam[] call() throws NavuException {
        // Calling with no input sends an empty param array.
        ConfXMLParam[] empty = new ConfXMLParam[0];
        return call(empty);
    }

    /**
     *
     * Call the action with the given input parameters.
     *
     * @param params
     *     Input parameters.
     * @throws NavuException
     *     If an error occurred.
     *
     */
    public ConfXMLParam[] call(ConfXMLParam[] params) throws NavuException {
        // The request goes through the context with this action's path format and key arguments.
        return  context.requestAction(this,params,fmt,arguments);
    }
    
    /**
    *
    * Call the action with input given as XML.
    * The xml input must be the XML encoded child tree of the action.
    * It is parsed into ConfXMLParam objects which are then used to
    * call the action.
    *
    * @param xml XML string representing the data.
    * @throws NavuException
    *     If an error occurred or if xml is null.
    *
    */

   public ConfXMLParam[] call(String xml) throws NavuException {
       if (xml != null) {
           // The XML is parsed in MODE_SET against this action's schema node, so it must hold the
           // action's input children.
           NavuParser parser = new NavuParser(xml, this.getInfo().getCsNode(),
                   this.getConfPath(), NavuParser.MODE_SET);
           ConfXMLParam[] params = parser.parse();
           return call(params);
       } else {
           // A null xml is rejected before any parsing or request.
           throw new NavuException("Parameter xml cannot be null",
                                   new IllegalArgumentException());
       }
   }

    @Override
    public String toString() {
        ConfPath tmpPath = null;
        try {
            // A ConfException is only logged, and the path then prints as "null".
            tmpPath = new ConfPath(fmt, arguments);
        } catch (ConfException ignore) {
            LOGGER.error("Some exception occured:" , ignore);
        }
        return getClass().getSimpleName()+ "[" + nodeInfo + "," + tmpPath + "]";
    }

    /**
     * Two action nodes are equal if their paths are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (! (o instanceof NavuAction)) {
            return false;
        }

        // Equality depends only on the ConfPath, not on the context or the node info.
        return this.getConfPath().equals(((NavuAction) o).getConfPath());
    }

    /**
    *
    * Check if node exists or not
    *
    * @throws NavuException
    */
   @Override
   public boolean exists() throws NavuException{
       // Existence is asked through the context, using the node info and this node's path.
       return context.exists(nodeInfo, fmt, arguments);
   }
  
}
