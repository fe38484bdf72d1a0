package com.ralnetra.util;

import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.ConfTag;
import com.ralnetra.conf.ConfXMLParam;
import com.ralnetra.maapi.Maapi;
import com.ralnetra.maapi.MaapiSchemas;
import com.ralnetra.navu.NavuParser;

import java.io.InputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * XMLtoConfXMLParam class - Converts XML data to ConfXMLParam
 * objects.
 * 
 */
public class XMLtoConfXMLParam {
    /**
     * Mode for parsing; the payload is to be used for comparison/query.
     */
    public final static int MODE_GET = 1;
    
    /**
     * Mode for parsing; the payload is to be used for set operations.
     */
    public final static int MODE_SET = 2;
    
    private Logger LOGGER = LogManager.getLogger(XMLtoConfXMLParam.class);
    /**
     * Holds a String or an InputStream, depending on which constructor was used.
     */
    private Object xml;
    private ConfPath path;
    private MaapiSchemas.CSNode csNode;
    
    /**
     * Constructor of XMLtoConfXMLParam.
     * 
     * @param xml
     *            String which contains the root node in XML format with all the
     *            subnodes
     * @param path
     *            ConfPath for the root node.
     * @throws ConfException
     */
    public XMLtoConfXMLParam(String xml, ConfPath path) throws ConfException {
        // The check skips building the message string when info logging is off.
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("ROOT NODE " + path);
        }
        
        final ConfObject[] kp = path.getKP();
        // The last key path element must be a ConfTag, such as a container name rather than a list
        // key, or this cast throws; an empty path throws before the cast.
        final ConfTag lastPathTag = (ConfTag) kp[kp.length - 1];
        
        this.xml = xml;
        this.path = path;
        final MaapiSchemas schemas = Maapi.getSchemas();
        // The schema node is looked up by mount id, the last tag's namespace URI and the path
        // string, and the parser is built from it.
        this.csNode = schemas.findCSNode(path.getMountIdGetter(), lastPathTag.getURI(), path.toString());
    }
    
    public XMLtoConfXMLParam(InputStream xml, ConfPath path) throws ConfException {
        if (LOGGER.isInfoEnabled()) {
            LOGGER.info("ROOT NODE " + path);
        }
        
        final ConfObject[] kp = path.getKP();
        final ConfTag lastPathTag = (ConfTag) kp[kp.length - 1];
        
        this.xml = xml;
        this.path = path;
        final MaapiSchemas schemas = Maapi.getSchemas();
        this.csNode = schemas.findCSNode(path.getMountIdGetter(), lastPathTag.getURI(), path.toString());
    }
    
    /**
     * Convert the XML data to an array of ConfXMLParams for set operations.
     * 
     * @return an array of ConfXMLParams.
     * 
     * @throws ConfException
     *             if a validation error occurs, or if other parsing errors occur.
     */
    public ConfXMLParam[] toXMLParam() throws ConfException {
        // Without a mode argument, the payload is parsed for set operations.
        return toXMLParam(MODE_SET);
    }
    
    /**
     * Convert the XML data to an array of ConfXMLParams.
     * 
     * @param mode
     *            Which mode (compare or set) that the payload will be used in.
     *            {@link #MODE_GET} or {@link #MODE_SET}.
     * 
     * @return an array of ConfXMLParams.
     * 
     * @throws ConfException
     *             if a validation error occurs, or if other parsing errors occur.
     */
    public ConfXMLParam[] toXMLParam(int mode) throws ConfException {
        NavuParser parser = null;
        if (xml instanceof String) {
            parser = new NavuParser((String) xml, csNode, path, mode);
        }
        else if (xml instanceof InputStream) {
            parser = new NavuParser((InputStream) xml, csNode, path, mode);
        }
        
        // Both constructors store either a String or an InputStream, matching these two branches;
        // any other type in xml would leave parser null and make this call fail.
        return parser.parse();
    }
}
