package com.ralnetra.navu;

import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.ConfValue;
import com.ralnetra.conf.ConfXMLParam;
import com.ralnetra.conf.ConfXMLParamLeaf;
import com.ralnetra.conf.ConfXMLParamStart;
import com.ralnetra.conf.ConfXMLParamStop;
import com.ralnetra.conf.ConfXMLParamValue;
import com.ralnetra.maapi.Maapi;
import com.ralnetra.maapi.MaapiSchemas;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Common base of the SAX handlers that turn an XML document below a
 * schema node into a list of ConfXMLParam.
 *
 * The handler keeps a stack of the schema nodes of the open XML
 * elements; the first (outermost) element maps to the start node and
 * gives no param of its own. Below it a container or list entry gives a
 * {@link ConfXMLParamStart} / {@link ConfXMLParamStop} pair, a leaf of
 * type empty a {@link ConfXMLParamLeaf}, and the text of a leaf a
 * {@link ConfXMLParamValue} with the value typed by the leaf's schema
 * type. Text is accumulated while an element is open and added by
 * {@link #addAccumulateChars()}, which passes it to
 * {@link #valueAdd(MaapiSchemas.CSNode, String)}.
 *
 * @see NavuParser
 */
abstract class AbstractXMLtoConfXMLDefaultHandler extends DefaultHandler {

    private static final Logger LOGGER =
        LogManager.getLogger(AbstractXMLtoConfXMLDefaultHandler.class);

    /** The params built so far, in document order. */
    protected List<ConfXMLParam> params = new ArrayList<ConfXMLParam>();

    /** The schema node the outermost XML element maps to. */
    protected MaapiSchemas.CSNode startNode;

    /** Namespace map (XML namespace to namespace) of the start path. */
    protected MaapiSchemas.CSMNsMap mnsMap;

    /** Schema nodes of the open XML elements, outermost first. */
    protected Stack<MaapiSchemas.CSNode> stack =
        new Stack<MaapiSchemas.CSNode>();

    /** The text accumulated for the current leaf, null if none. */
    protected AccInfo accInfo;

    private final MaapiSchemas schemas;

    /**
     * Creates a handler for XML below a schema node.
     *
     * @param startNode the schema node of the outermost XML element
     * @param path the path of the start node (gives the mount id, and so
     *        the namespace map); may be null
     * @throws NavuException if the schemas are not loaded or the path's
     *         namespace map cannot be found
     */
    protected AbstractXMLtoConfXMLDefaultHandler(MaapiSchemas.CSNode startNode,
                                                 ConfPath path)
        throws NavuException {
        if (startNode == null) {
            throw new NavuException("No schema node to start the XML from");
        }
        this.startNode = startNode;
        // Schemas are fetched once, when the handler is built, so a missing load fails here rather
        // than at the first XML element.
        this.schemas = Maapi.getSchemas();
        if (schemas == null) {
            throw new NavuException("Schemas has not been loaded, "
                                    + "Maapi.loadSchemas() must be performed");
        }
        // With no path, mountId stays null and the namespace map for a null mount id is looked up.
        List<String> mountId = null;
        if (path != null) {
            try {
                mountId = path.getLatestMountId();
            } catch (Exception e) {
                throw new NavuException("Not able to retrieve MountId", e);
            }
        }
        this.mnsMap = schemas.findCSMNsMap(mountId);
        if (mnsMap == null) {
            throw new NavuException("No namespace map for mount id "
                                    + mountId);
        }
    }

    /**
     * Text accumulated for one schema node.
     */
    protected static final class AccInfo {
        /**
         * The node is compared by identity in accumulateChars.
         */
        private final MaapiSchemas.CSNode node;
        private final StringBuilder chars = new StringBuilder();

        private AccInfo(MaapiSchemas.CSNode node) {
            this.node = node;
        }
    }

    // Stack of open elements

    /**
     * Pushes the schema node of an opened element.
     */
    protected void push(MaapiSchemas.CSNode node) {
        stack.push(node);
    }

    /**
     * Pops the schema node of a closed element.
     */
    protected MaapiSchemas.CSNode pop() {
        return stack.pop();
    }

    /**
     * @return the schema node of the innermost open element
     */
    protected MaapiSchemas.CSNode peek() {
        return stack.peek();
    }

    /**
     * @return true if no element is open
     */
    protected boolean empty() {
        return stack.empty();
    }

    // Matching

    /**
     * Tells whether an XML element name names a schema node: the tag names
     * must be equal, and the namespace, when the element has one, must be
     * the node's namespace (either as the namespace itself or as an XML
     * namespace that the namespace map maps to it).
     *
     * @param qn the element name
     * @param node the schema node
     * @return true if they match
     */
    protected boolean isEqual(QName qn, MaapiSchemas.CSNode node) {
        if (qn == null || node == null
            || !node.getTag().equals(qn.getTagName())) {
            return false;
        }
        String ns = qn.getURI();
        // An element without a namespace matches on its tag name alone.
        if (ns == null || ns.isEmpty()) {
            return true;
        }
        MaapiSchemas.CSSchema schema = schemas.findCSSchema(node.getNSHash());
        // An unknown namespace hash never matches.
        if (schema == null) {
            return false;
        }
        // The element's namespace may be the schema's URI or NS itself. Otherwise it is mapped
        // through mnsMap, which matters below a mount point.
        if (sameNs(ns, schema)) {
            return true;
        }
        // getNSByXmlNs may give null, and sameNs counts null as no match.
        return sameNs(mnsMap.getNSByXmlNs(ns), schema);
    }

    private static boolean sameNs(String ns, MaapiSchemas.CSSchema schema) {
        return ns != null
            && (ns.equals(schema.getURI()) || ns.equals(schema.getNS()));
    }

    /**
     * @return true if the string is null or holds only white space
     */
    protected boolean isEmptyCharacter(String s) {
        return s == null || s.trim().isEmpty();
    }

    /**
     * Tells whether a node holds a value (leaf, leaf-list), as opposed to
     * containers, lists and actions.
     */
    private static boolean takesValue(MaapiSchemas.CSNode node) {
        // Leaf-lists are tested first, so they count as value nodes whatever the other flags say.
        return node.isLeafList()
            || !(node.isContainer() || node.isList() || node.isAction());
    }

    // Building params

    /**
     * Adds the param that opens a node: a start param for a container or
     * list entry, a leaf param for a leaf of type empty, nothing for other
     * leaves (their value is added when their text ends).
     */
    protected void addStartElement(MaapiSchemas.CSNode node) {
        // An empty leaf is tested before container and list. It has no text, so the leaf param is
        // all it gives.
        if (node.isEmptyLeaf()) {
            params.add(new ConfXMLParamLeaf(node.getNSHash(),
                                            node.getTagHash()));
        } else if (node.isContainer() || node.isList()) {
            params.add(new ConfXMLParamStart(node.getNSHash(),
                                             node.getTagHash()));
        }
    }

    /**
     * Adds the stop param that closes a container or list entry.
     */
    protected void addEndElement(MaapiSchemas.CSNode node) {
        params.add(new ConfXMLParamStop(node.getNSHash(), node.getTagHash()));
    }

    /**
     * Adds a leaf param (a leaf without value).
     */
    protected void addLeafElement(MaapiSchemas.CSNode node) {
        params.add(new ConfXMLParamLeaf(node.getNSHash(), node.getTagHash()));
    }

    /**
     * Adds a value param for a leaf (or a whole leaf-list).
     */
    protected void addValueElement(MaapiSchemas.CSNode node, ConfValue value) {
        params.add(new ConfXMLParamValue(node.getNSHash(), node.getTagHash(),
                                         value));
    }

    // Text

    /**
     * Accumulates the text of an element; text of containers and lists is
     * ignored.
     */
    @Override
    public void characters(char[] ch, int start, int length)
        throws SAXException {
        // Text outside any element is dropped. peek() on an empty stack would throw
        // EmptyStackException.
        if (empty()) {
            return;
        }
        // SAX may split one element's text over several calls, so the text is gathered until the
        // element ends.
        accumulateChars(peek(), new String(ch, start, length));
    }

    /**
     * Appends text for a node; text for another node than the current one
     * starts over.
     *
     * @param node the node the text belongs to
     * @param value the text
     */
    protected void accumulateChars(MaapiSchemas.CSNode node, String value) {
        if (!takesValue(node)) {
            return;
        }
        // Nodes are compared by identity. Text that was left for another node and never added is
        // thrown away here.
        if (accInfo == null || accInfo.node != node) {
            accInfo = new AccInfo(node);
        }
        accInfo.chars.append(value);
    }

    /**
     * Adds the accumulated text (trimmed) through
     * {@link #valueAdd(MaapiSchemas.CSNode, String)} and clears it. Text
     * that is only white space is dropped.
     *
     * @throws SAXException if the text is no valid value for the node
     */
    protected void addAccumulateChars() throws SAXException {
        if (accInfo == null) {
            return;
        }
        // accInfo is cleared before valueAdd, so a valueAdd that throws does not leave the text to
        // be added again later.
        AccInfo acc = accInfo;
        accInfo = null;
        String val = acc.chars.toString().trim();
        // Text that is only white space, such as indentation between elements, gives no param.
        if (val.isEmpty()) {
            return;
        }
        valueAdd(acc.node, val);
    }

    /**
     * Converts a string to a value of the node's schema type (the element
     * type for a leaf-list).
     *
     * @param node a leaf or leaf-list node
     * @param val the string form
     * @return the value
     * @throws SAXException if the string is no valid value of the type
     */
    protected ConfValue value(MaapiSchemas.CSNode node, String val)
        throws SAXException {
        MaapiSchemas.CSType type = node.getNodeInfo().getType();
        // A leaf-list's node type is the list type. Each text holds one element, so the element
        // type is used, and the type itself when there is no list type.
        if (node.isLeafList() && type != null && type.getListType() != null) {
            type = type.getListType();
        }
        try {
            return schemas.stringToValue(type, val);
        } catch (Exception e) {
            // The cause is only logged. The SAX exception carries its message and the schema path.
            LOGGER.debug("bad value '" + val + "' for " + node.getTag(), e);
            // Passing the stack makes the message name the schema path where the bad value was
            // found.
            throw new InternalSAXException("Bad value \"" + val + "\" for \""
                                           + node.getTag() + "\": "
                                           + e.getMessage(), stack);
        }
    }

    /**
     * Adds the value of a leaf from its text: a value param.
     *
     * @param node the leaf
     * @param val the text
     * @throws SAXException if the text is no valid value for the node
     */
    protected void valueAdd(MaapiSchemas.CSNode node, String val)
        throws SAXException {
        addValueElement(node, value(node, val));
    }
}
