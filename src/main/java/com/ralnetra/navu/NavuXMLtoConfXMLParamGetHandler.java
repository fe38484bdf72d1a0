/*
 * SAX handler for get mode that turns an XML document under a start node into a flat list of
 * ConfXMLParam entries, walking the schema alongside the elements. It keeps a stack of schema
 * nodes from its base class. The first element pushes the start node without any name check. Each
 * later element is matched against the children of the node on top of the stack and pushed when
 * found. Non-leaf children add a start element when they open. Closing tags pop the stack and add
 * an end element or a leaf value. Text is trimmed and accumulated against the top node, and
 * confXMLParam returns what was collected.
 */
package com.ralnetra.navu;

import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.ConfXMLParam;
import com.ralnetra.maapi.MaapiSchemas.CSNode;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * NavuXMLtoConfXMLParamGetHandler is a SAX Parser Handler class used
 * in get mode.
 * 
 * Parse an XML string and create the ConfXMLParams objects.
 * This class uses the schema to decide if a node is a leaf node or not.
 * It will generate a corresponding ConfXMLParamValue according
 * to the schema description. 
 * 
 *
 * @see NavuParser
 */
class NavuXMLtoConfXMLParamGetHandler 
    extends AbstractXMLtoConfXMLDefaultHandler
    implements NavuXMLtoConfXMLParamHandler {

    private Logger log = LogManager
        .getLogger(NavuXMLtoConfXMLParamHandler.class);
    
    public NavuXMLtoConfXMLParamGetHandler(CSNode node, 
				      ConfPath path) throws NavuException {
        super(node, path);

        if(log.isDebugEnabled()) {
            log.debug("START NODE:"+node.getTag());
        }
    }
    
    @Override
    public void startElement(final String uri, final String localName, final String qName, final Attributes atts)
            throws SAXException {

        // SAX callbacks may only throw SAXException, so a NavuException is wrapped here;
        // NavuParser later turns the SAXException back into a NavuException.
        try {
            doStartElement(uri, localName, qName, atts);
        } catch (NavuException ex) {
            throw new SAXException(ex);
        }
    }

    private void doStartElement(final String uri, final String localName, final String qName, final Attributes atts)
            throws NavuException {

        if (log.isDebugEnabled()) {
            log.debug("(<" + qName + ">) -->");
            log.debug("uri=" + uri);
            log.debug("localName=" + localName);
        }
        // The element's namespace URI is mapped to the schema's own namespace form before the
        // QName is compared with schema children.
        final String ns = mnsMap.getNSByXmlNs(uri);

        if (log.isDebugEnabled()) {
            log.debug("ns=" + ns);
        }

        final QName qn = new QName(ns, localName);

        // An empty stack means this is the document's first element.
        if (!empty()) {
            final CSNode currNode = peek();
            final List<CSNode> children = currNode.getChildren();
            if (log.isDebugEnabled()) {
                log.debug("\tpeek():'" + currNode.getTag() + "'");
            }
            boolean foundXMLTag = false;
            for (CSNode child : children) {
                if (log.isDebugEnabled()) {
                    log.debug("\t ## child '" + child.getTag() + "'");
                }
                // The first matching schema child wins, and the loop stops there.
                if (isEqual(qn, child)) {
                    foundXMLTag = true;
                    push(child);
                    // Leaves and leaf-lists add nothing when they open; their value is added when
                    // their end tag arrives.
                    if (!child.isLeaf() && !child.isLeafList()) {
                        addStartElement(child);
                    }
                    break;
                }
            }

            // An unknown element only logs a warning and pushes nothing. Its end tag then does not
            // match the top of the stack, so the stack is left unchanged.
            if (!foundXMLTag) {
                log.warn(" \""+qn.getTagName()+" in "+qn.getURI()+"\"" +
                         " could not be found as child for "+
                         "\""+currNode.getTag()+"\" in schema!");
            }

        } else { // First element maps to the start node
            push(startNode);
        }
        if (log.isDebugEnabled()) {
            log.debug("(<" + qName + ">) --> OK");
        }
    }
    
    @Override
    public void endElement(final String uri, final String localName, final String qName) throws SAXException {
        try {
            doEndElement(uri, localName, qName);
        } catch (NavuException ex) {
            throw new SAXException(ex);
        }
    }

    private void doEndElement(final String uri, final String localName, final String qName)
            throws SAXException, NavuException {
        if (log.isDebugEnabled()) {
            log.debug("(</" + qName + ">) -->");
            log.debug("uri=" + uri);
            log.debug("localName=" + localName);
        }
        final QName qn = new QName(uri, localName);
        final CSNode currNode = peek();
        // The stack is popped only when the closing name matches the top node, which keeps it
        // balanced when elements were skipped at their start.
        if (isEqual(qn, currNode)) {
            pop();
            // The start node's own closing tag adds nothing, matching its opening, which only
            // pushed the node.
            if (!isEqual(qn, startNode)) {

                // Containers and lists, excluding empty leaves and leaf-lists, close with an end
                // element; every other node is written as a leaf value.
                if ((currNode.isContainer() ||
                    currNode.isList() ) &&
                    currNode.isEmptyLeaf() == false &&
                    currNode.isLeafList() == false) {

                    addEndElement(currNode);

                } else {
                    // The base class's accInfo decides which way a leaf is written: when it is
                    // null, the leaf element is added directly, and otherwise addAccumulateChars
                    // adds the pending value.
                    if(accInfo == null) {
                        addLeafElement(currNode);
                    } else {
                        addAccumulateChars(); // Must be delayed
                    }
                }
            }
        }
        if (log.isDebugEnabled()) {
            log.debug("(</" + qName + ">) --> OK");
        }
    }


    @Override
    public void characters(final char[] ch, final int start, final int length) throws SAXException {

        String aValue = new String(ch, start, length);

        if (log.isDebugEnabled()) {
            log.debug("('" + aValue.trim() + "') -->");
        }

        // The text is trimmed before both the emptiness check and the accumulation, so leading and
        // trailing whitespace of a value is dropped as well.
        if (isEmptyCharacter(aValue.trim())) {
            if (log.isDebugEnabled()) {
                log.debug("characters() --> END");
            }
            return;
        }

        accumulateChars(peek(), aValue.trim());

        if (log.isDebugEnabled()) {
            log.debug("('" + aValue.trim() + "') --> OK");
        }

    }

    @Override
    public ConfXMLParam[] confXMLParam() {
       
        // The entries come from the base class's params collection, in the order it holds them; a
        // call before parsing finishes returns only what has been collected so far.
        ConfXMLParam[] values = params.toArray(new ConfXMLParam[0]);
        if(log.isDebugEnabled()) {
            log.debug(Arrays.toString(values));
        }
        return values;
    }

}
