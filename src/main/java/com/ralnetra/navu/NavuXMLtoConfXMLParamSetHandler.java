/*
 * SAX handler that walks an XML document against a schema tree rooted at a given start node and
 * collects what it meets into a list of ConfXMLParam entries. Each start tag is matched against
 * the children of the node returned by peek() and then pushed; each end tag pops it again. Matched
 * children that are not leaf-lists go to addStartElement, and closing containers and lists go to
 * addEndElement. Repeated elements of one leaf-list are gathered in a single LeafListEntry and
 * emitted as one ConfList value when another node is reached, the parent closes, or the document
 * ends. Read the result with confXMLParam once parsing has finished.
 */
package com.ralnetra.navu;

import com.ralnetra.conf.ConfList;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.ConfValue;
import com.ralnetra.conf.ConfXMLParam;
import com.ralnetra.maapi.Maapi;
import com.ralnetra.maapi.MaapiSchemas;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Utility class for importing XML data into ConfXMLParam format.
 */
class NavuXMLtoConfXMLParamSetHandler extends AbstractXMLtoConfXMLDefaultHandler           
                                   implements NavuXMLtoConfXMLParamHandler {

    private Logger log = LogManager.getLogger(NavuXMLtoConfXMLParamSetHandler.class);
                        
    
    /**
     * Constructor using the default mode.
     * 
     * @param startNode start node for this handler.
     * @param path the starting path in the hierarchy of ConfPaths.
     * @throws NavuException
     */
    public NavuXMLtoConfXMLParamSetHandler(MaapiSchemas.CSNode startNode,
                                           ConfPath path) throws NavuException {
        super(startNode, path);
    }
    
    /**
     * Constructor.
     * 
     * @param startNode start node for this handler.
     * @param path the starting path in the hierarchy of ConfPaths.
     * @param mode the handler mode.
     * @throws NavuException
     */
    public NavuXMLtoConfXMLParamSetHandler(MaapiSchemas.CSNode startNode,
                                           ConfPath path, 
                                           int mode) throws NavuException {
        super(startNode, path);
        // Overrides the MODE_SET default that the field initializer set just before; the value is
        // compared against 4 and 5 in doStartElement when the current node is an action.
        this.mode = mode;
                                  
    }
                        
    
    /**
     * Get the currently accumulated params.
     * 
     * @return accumulated parameters.
     */
    protected List<ConfXMLParam> getAccParams() {
        return params;
    }


    /**
     * Get the currently processed leaf list entry.
     * 
     * @return leaf list entry.
     */
    protected LeafListEntry getCurrLeafListEntry() {
        return currLeafListEntry;
    }
        
    
    
    //////////////////////////////////////////
    // The SAX XML parser callback methods. //
    //////////////////////////////////////////
        
    /**
     * Helper method for startElement.
     * 
     * @param child current element.
     * @return true if this element is a leaf list, false otherwise.
     */
    private boolean processLeafList(MaapiSchemas.CSNode child) throws NavuException {
        // Flush first: if an entry is open for a different node, its collected values are written
        // out before this child can open a new one.
        addPreviousLeafList(child);
        
        if (child.isLeafList()) {
            if (log.isDebugEnabled()) {
                log.debug("FOUND a leaf list!!");
            }
            // Only the first element of a run opens an entry; later siblings with the same node
            // reuse it, so their values end up in one list.
            createLeafListEntry(child);
            return true;
        }
        return false;
    }
    
    /**
     * Check whether we should start a new leaf list.
     * 
     * @param node current element.
     */
    protected void createLeafListEntry(MaapiSchemas.CSNode node) {
        // A second call for the same run keeps the existing entry and its values.
        if (currLeafListEntry == null) {
            currLeafListEntry = new LeafListEntry(node);
        }
    }
        
    /**
     * Check whether we should add a previous leaf list.
     * 
     * @param node current element.
     */
    protected void addPreviousLeafList(MaapiSchemas.CSNode node) {
        // The entry is kept open while the same leaf-list node comes round again, and is flushed
        // as soon as any other node is seen.
        if (getCurrLeafListEntry() != null &&
            !node.equals(getCurrLeafListEntry().getNode())) {
            addPreviousLeafList();
        }
    }
    
    /**
     * Add a previous leaf list to the param list.
     */
    protected void addPreviousLeafList() {
        if (getCurrLeafListEntry() != null) {
            // Emits one value element holding every value gathered so far, in document order, then
            // clears the entry so the next run starts empty.
            addValueElement(getCurrLeafListEntry().getNode(), 
                            getCurrLeafListEntry().getValue());
            currLeafListEntry = null;
        }
    }

                                                    
    private void processChild(MaapiSchemas.CSNode child) throws NavuException {
        // The child is pushed before the leaf-list check, so the matching end tag can pop it
        // whether or not addStartElement ran.
        push(child);
        if (processLeafList(child)) {return;}
        addStartElement(child);
    }
    
    @Override
    public void startElement(String uri,
                             String localName, 
                             String qName,
                             Attributes atts) throws SAXException {
        
        try {
            // NavuException is wrapped so the SAX callback keeps the SAXException-only signature.
            doStartElement(uri,localName,qName,atts);
        } catch (NavuException ex) {
            throw new SAXException(ex);
        }
    }
    
                             
    public void doStartElement(String uri,
                             String localName,
                             String qName,
                             Attributes atts) throws SAXException, NavuException {
        if (log.isDebugEnabled()) {
            log.debug("(<" + qName + ">) -->");
            log.debug("uri=" + uri);
            log.debug("localName=" + localName);
        }

        // The element's XML namespace URI is mapped through mnsMap before it is used to match
        // schema nodes.
        String ns = mnsMap.getNSByXmlNs(uri);

        if (log.isDebugEnabled()) {
            log.debug("ns=" + ns);
        }

        QName qn = new QName(ns,localName);

        // The document's first element is mapped to startNode without checking its name against
        // it.
        if (empty()) {
            push(startNode);
        } else {
            MaapiSchemas.CSNode currNode = peek();
            // When the start node is itself a leaf-list on top of the stack and the element has
            // its name, the element is taken as another entry of that leaf-list instead of being
            // looked up among its children.
            if (isEqual(qn,currNode) && isEqual(qn, startNode) && currNode.isLeafList()) {
                processChild(currNode);
            } else{
                List<MaapiSchemas.CSNode> children = getCSNodeChildren(currNode);
                if (log.isDebugEnabled()) {
                    log.debug("\tpeek():" + "'" + currNode.getTag() + "'" );
                }
                boolean found = false;
                // Only the first child that passes the filter is processed; the loop breaks after
                // it.
                for (MaapiSchemas.CSNode child:children) {
                    if (log.isDebugEnabled()) {
                        log.debug("\t ## child '" +
                                  child.getTag() + "'");
                    }       
                    
                    /* 
                     * Skip non-matching children and, below an action,
                     * children that are not action parameters (mode 4)
                     * or not action results (mode 5).
                     */
                    if (!isEqual(qn,child) ||
                        (currNode.isAction() &&
                         (mode==4 && 
                          !child.isActionParam())) ||
                        (currNode.isAction() && 
                         (mode==5 && 
                          !child.isActionResult())))
                    {
                        continue;
                    }
                
                    if (log.isDebugEnabled()) {
                        log.debug("   ==> process " + child.getTag());
                    }
                    processChild(child);
                    if (log.isDebugEnabled()) {
                        log.debug(" break ");
                    }
                    found = true;                       
                    break;
                }
                

                // An element with no matching child stops the parse: a warning is logged, then an
                // exception is thrown that carries the current stack.
                if (!found) {
                    log.warn(" XXX WARN! " +
                             qn.getTagName() + 
                             " in " +
                             qn.getURI() + 
                             " NOT FOUND!");
                    
                    throw new InternalSAXException("\"" + currNode.getTag()
                                                 + "\" has no child \""
                                                 + qn.getTagName() + "\"",
                                                   stack);
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("(<" + qName + ">) --> OK");
        }
    }


    
    private List<MaapiSchemas.CSNode> getCSNodeChildren(MaapiSchemas.CSNode csn) {
        // Example: a list whose getKeys() returns null or an empty set gets the pseudo-key node in
        // front of its real children; a list with one or more keys returns getChildren()
        // unchanged.
        if (csn.isList() &&
            (csn.getKeys() == null || csn.getKeys().size() == 0))
        {
            /* 
             * Keyless lists get a fake pseudo-key node as their first
             * child, so that it can be matched while reading XML.
             */
            MaapiSchemas sh = Maapi.getSchemas();
            MaapiSchemas.CSType type = sh.new CSType(9, null,null,null,null);
            final MaapiSchemas.CSNodeInfo fakeInfo = sh.new CSNodeInfo(new int[]{},0,
                                                                       1,9,type,
                                                                       null,null,
                                                                       0,null);
            // The pseudo node takes the list's namespace hash and has the list as its parent. Its
            // tag is overridden, so matching by name can find it.
            final MaapiSchemas.CSNode fakeNode = sh.new CSNode(0, csn.getNSHash(),
                                                               fakeInfo, csn,
                                                               null, null, null){
                @Override
                public String getTag() {
                    return "ralnetra-navu-pseudo-key";
                }
            };
            // A new list is built on every call, so the list's own child collection is not
            // modified.
            ArrayList<MaapiSchemas.CSNode> fakeChildrenList = new ArrayList<MaapiSchemas.CSNode>();
            fakeChildrenList.add(fakeNode);
            fakeChildrenList.addAll(csn.getChildren());
            return fakeChildrenList;
        }
        else {
            return csn.getChildren();
        }
    }

    /**
     * Holds the values of one run of same-node leaf-list elements until they are emitted together.
     */
    protected class LeafListEntry {
        List<ConfValue> values = new ArrayList<ConfValue>();
        MaapiSchemas.CSNode node;
        
        public LeafListEntry(MaapiSchemas.CSNode node) {
            this.node = node;            
        }
        
        public MaapiSchemas.CSNode getNode() {
            return node;    
        }
        public int getSize() {
            return values.size();
        }
        
        public ConfList getValue() {
            // Builds a new ConfList from a copy of the values each time it is called.
            return new ConfList(values.toArray(new ConfValue[0]));
        }
                                        
        public void addValue(ConfValue value) {
            values.add(value);            
        }
    }
    
    @Override
    protected void valueAdd(MaapiSchemas.CSNode node, String val) throws SAXException {
        if (node.isLeafList()) {
            // Relies on processChild having opened an entry for this leaf-list node; its values
            // are held back rather than written at once.
            currLeafListEntry.addValue(value(node, val));
        }
        else {
            addValueElement(node, value(node, val));
        }
    }
    
        
    @Override
    public void endElement(String uri,
                           String localName, 
                           String qName ) throws SAXException {
        
        try {
            doEndElement(uri,localName,qName);
        } catch (NavuException ex) {
            throw new SAXException(ex);
        }
    }
    
    public void doEndElement(String uri,
                           String localName, 
                           String qName ) throws SAXException, NavuException {
        if (log.isDebugEnabled()) {
            log.debug("(</" + qName + ">) -->");
            log.debug("uri=" + uri);
            log.debug("localName=" + localName);
        }
        // Pending text is handled before the node is popped, while peek() still returns the
        // element being closed.
        addAccumulateChars();

        // Unlike doStartElement, the raw uri is used here without mapping it through mnsMap.
        QName qn = new QName(uri,localName);
                                
        MaapiSchemas.CSNode node = peek();

        // Nothing is popped when the tag does not match the top node.
        if (isEqual(qn, node)) {
            pop();
            // Closing a parent flushes an open leaf-list of its children here, so those values are
            // written before the parent's end element.
            addPreviousLeafList(node);
            // No end element is written for the start node, which matches the lack of a start
            // element for it when it was pushed on an empty stack. Only containers and lists that
            // are not empty leaves get one.
            if (!isEqual(qn, startNode) && 
                (node.isContainer() || node.isList()) &&
                !node.isEmptyLeaf())
            {
                addEndElement(node);
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("(</" + qName + ">) --> OK");
        }
    }
    
    /**
     * Perform cleanup.
     */
    @Override
    public void endDocument() throws SAXException {
        // Runs the base cleanup first. Then an entry that is still open for the start node itself
        // is flushed, since no enclosing end tag ever closes it. An open entry for any other node
        // is left unflushed here.
        super.endDocument();
                
        if (getCurrLeafListEntry() != null) {
            MaapiSchemas.CSNode node = getCurrLeafListEntry().getNode();
            if (node.equals(startNode)) {
                addPreviousLeafList();                   
            }
        }
    }
    
    
    //////////////////////////////////////////
    //             Public API               //
    //////////////////////////////////////////

    @Override
    public ConfXMLParam[] confXMLParam() {
        // Returns a snapshot of the params collected so far; call it after parsing, since later
        // callbacks are not reflected in the returned array.
        ConfXMLParam[] values = params.toArray(new ConfXMLParam[0]);
        if (log.isDebugEnabled()) {
            log.debug(Arrays.toString(values));
        }
        return values;
    }

    
    //////////////////////////////////////////
    //         Local Member Vars            //
    //////////////////////////////////////////

     
    protected LeafListEntry currLeafListEntry;
    
    /**
     * The default mode applies when the two-argument constructor is used.
     */
    protected int mode = NavuParser.MODE_SET;
}
