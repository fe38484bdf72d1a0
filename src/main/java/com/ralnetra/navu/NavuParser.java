package com.ralnetra.navu;

import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.ConfXMLParam;
import com.ralnetra.maapi.Maapi;
import com.ralnetra.maapi.MaapiSchemas.CSNode;
import com.ralnetra.maapi.MaapiSchemas.CSSchema;
import com.ralnetra.util.UTF8;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * XML parser. For internal use only.
 *
 */
public class NavuParser {

    /**
     * Mode values chosen by the caller; parse() builds no handler for any other value, including
     * the default 0.
     */
    public static final int MODE_GET = 1;
    public static final int MODE_SET = 2;
    public static final int MODE_SET_PREPARE = 3;
    private int mode = 0;

    private InputSource source;

    private CSNode startnode;
    private ConfPath startpath;
    private Map<Integer, Object[]> map;

    // Logging
    private static Logger LOGGER = LogManager.getLogger(NavuParser.class);


    /**
     * Creates a parser for an XML string below the given start node.
     * The mode (GET, SET, SET_PREPARE) decides how parse() works.
     */
    public NavuParser(String xml, CSNode node,
                      ConfPath path, int mode)
        throws NavuException {
        startnode=node;
        startpath=path;
        this.mode = mode;

        // Only string input is normalized. Stream input goes to the handler unchanged, and the
        // handler takes its first element as the start node whatever its name.
        final String wxml = normalizeXML(xml);
        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("wxml:\n"+wxml);
        }
        source = new InputSource(
            new ByteArrayInputStream(UTF8.getBytes(wxml)));
    }

    /**
     * Creates a parser for an XML stream below the given start node.
     * The mode (GET, SET, SET_PREPARE) decides how parse() works.
     */
    public NavuParser(InputStream xml, CSNode node,
                      ConfPath path, int mode)
        throws NavuException {
        super();
        this.startnode = node;
        this.startpath = path;
        this.mode = mode;
        // No normalization here: the stream must already have a single root element standing for
        // the start node.
        source = new InputSource(xml);
    }

    /**
     * Parse the XML input and return the corresponding ConfXMLParam and
     * the actual parsing is determined by the mode attribute.
     *
     */

    public ConfXMLParam[] parse()
        throws NavuException {

        if(LOGGER.isDebugEnabled()) {
            LOGGER.debug("parse --> ");
        }
        try {
            NavuXMLtoConfXMLParamHandler handler = null;

            if(mode == MODE_SET) {
                handler = new
                    NavuXMLtoConfXMLParamSetHandler(startnode, startpath);
            }
            else if(mode == MODE_GET) {
                handler = new
                    NavuXMLtoConfXMLParamGetHandler(startnode, startpath);
            }
            else if(mode == MODE_SET_PREPARE) {
                handler = new
                        NavuXMLtoConfXMLParamSetPrepareHandler(startnode,
                        startpath);
                // The map is taken before parsing, but it is the handler's own map, which it fills
                // during parse. getParamIndexes therefore has entries only after parse() has run,
                // and stays null for other modes.
                map= ((NavuXMLtoConfXMLParamSetPrepareHandler)handler)
                        .getParamInfo();
            }

            SAXParserFactory factory =
                SAXParserFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.SAXParserFactoryImpl",
                                             this.getClass().getClassLoader());
            factory.setNamespaceAware(true);
            XMLReader parser = factory.newSAXParser().getXMLReader();
            // An empty value for these JAXP properties forbids fetching external DTDs and schemas
            // while parsing.
            parser.setProperty("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
            parser.setProperty("http://javax.xml.XMLConstants/property/accessExternalSchema", "");
            parser.setContentHandler((DefaultHandler)handler);
            parser.parse(source);

            return handler.confXMLParam();
        } catch (ParserConfigurationException e) {
            throw new NavuException("Error when configuring parser ", e);
        }
        catch(InternalSAXException saxe) {
            throw new NavuSAXException(saxe.getMessage(), saxe);
        }
        catch (SAXException e) {
            throw new NavuException(e);
        } catch(IOException e)  {
            LOGGER.error("",e);
            throw new NavuException(e);
        }
    }

    /**
     * Get the indices matching the parameters.
     *
     * This method shall only be used if a parser instance has been
     * activated with parse().
     *
     * @return Mapped representation.
     */
    public Map<Integer, Object []> getParamIndexes() {
        return map;
    }



    /**
     * Rewrites the fragment so that its root is the start node's tag in the start node's schema
     * namespace. For example, "<a>1</a><b>2</b>" under start node "x" becomes the children a and b
     * inside one "x" element.
     */
    private String normalizeXML(String xml) throws NavuException {

        if(xml == null) {
            throw new NavuException("Supplied XML string was null");
        }

        String subjectStr = xml.trim();

        // An empty or blank string passes this check and ends up as an empty start-node element.
        if(subjectStr.length() > 0 &&
           subjectStr.startsWith("<") == false){
            throw new NavuException("Supplied XML does not start with " +
                                    "tag : "+xml);
        }


        // Is there an xml tag like <?xml version="1.0" encoding="UTF-8"?>
        // Then remove it.
        if(subjectStr.startsWith("<?")){
            // Only the first "<?...?>" is removed. If "?>" is missing, indexOf gives -1 and start
            // is 1, so only the leading "<" is cut off.
            int start = subjectStr.indexOf("?>")+2;
            subjectStr = subjectStr.substring(start);
        }

        String output = null;

        try {
            // Make sure its XML and fail when not.
            // Append dummy node.
            subjectStr=
                "<dummy>"+subjectStr.trim()+"</dummy>";

            // Build a dom to automate NS prefix handling.
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl", getClass().getClassLoader());
            dbf.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
            dbf.setAttribute("http://javax.xml.XMLConstants/property/accessExternalSchema", "");
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(
                            new InputSource(
                                new ByteArrayInputStream(
                                    subjectStr.getBytes("utf-8") )));

            // Create at new root node that replaces the dummy node.
            // The new root node shall have the startNode tag name
            // in the namespace of the start node's schema.
            CSSchema schema = Maapi.getSchemas().findCSSchema(startnode.getNSHash());
            String uri = schema.getURI();

            Node newRootNode = doc.createElementNS(uri,startnode.getTag());
            Node dummy = doc.getFirstChild();
            Node oldRootNode = dummy;


            // If 'only child' has same tag as start node.
            // Let old root be children to it.
            if(dummy.getChildNodes().getLength() == 1) {

                // Get 'only child'
                Node child = dummy.getFirstChild();
                // Get names to compare, prefixed where needed
                String childcomp = child.getNodeName();
                String startcomp = startnode.getTag();

                // A prefixed child only matches when its prefix equals the start schema's own
                // prefix.
                if(child.getNodeName().contains(":")) {
                    startcomp = schema.getPrefix()+":"+startnode.getTag();
                } else {
                    // For an unprefixed child in a namespace, names are compared bare when the
                    // schema is the same. When the schema differs, both names get their schema
                    // prefix, so an equal tag from another schema does not match.
                    if(child.getNamespaceURI() != null) {
                        CSSchema childschema = Maapi.getSchemas().
                            findCSSchema(child.getNamespaceURI());
                        if(childschema == null) {
                            // This is caught below and reported as a generic "parse error".
                            throw new NavuException("unknown namespace" +
                                                    child.getNamespaceURI()+
                                                    " in tag "+
                                                    child.getNodeName());
                        }
                        if(childschema.equals(schema) == false) {
                            childcomp = childschema.getPrefix()+":"+
                                child.getNodeName();
                            startcomp = schema.getPrefix()+":"+
                                startnode.getTag();
                        }
                    }
                }
                if(childcomp.equals(startcomp)) {
                    // The single child already names the start node, so its children are moved
                    // instead. This keeps "<x><a/></x>" under start node x from becoming
                    // "<x><x><a/></x></x>".
                    oldRootNode = child;
                }
            }

            // appendChild moves the node out of its old parent, so the old root empties and the
            // loop ends.
            while (oldRootNode.hasChildNodes()) {
                newRootNode.appendChild(oldRootNode.getFirstChild());
            }

            // Transform dom to string.
            DOMSource ds = new DOMSource(newRootNode);
            TransformerFactory tf = TransformerFactory.newInstance("com.sun.org.apache.xalan.internal.xsltc.trax.TransformerFactoryImpl", getClass().getClassLoader());
            tf.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD", "");
            tf.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet", "");
            Transformer transformer = tf.newTransformer();
            StringWriter writer = new StringWriter();
            transformer.transform(ds, new StreamResult(writer));
            output = writer.getBuffer().toString();

        } catch (Exception e) {
            // Every failure, including the unknown-namespace case above, ends here with the input
            // XML in the message and no cause attached.
            throw new NavuException("parse error: '"+xml+"' :"+e.getMessage());
        }

        return output;
    }


}
