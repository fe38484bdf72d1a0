package com.ralnetra.navu;

import com.ralnetra.conf.ConfList;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.ConfValue;
import com.ralnetra.conf.ConfXMLParam;
import com.ralnetra.maapi.Maapi;
import com.ralnetra.maapi.MaapiSchemas;
import com.ralnetra.maapi.MaapiSchemas.CSNode;
import com.ralnetra.maapi.MaapiSchemas.CSNodeInfo;
import com.ralnetra.maapi.MaapiSchemas.CSType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

class NavuXMLtoConfXMLParamSetHandler  extends AbstractXMLtoConfXMLDefaultHandler implements NavuXMLtoConfXMLParamHandler  {

  private Logger log = LogManager.getLogger(NavuXMLtoConfXMLParamSetHandler.class);
  protected LeafListEntry currLeafListEntry = null;
  public NavuXMLtoConfXMLParamSetHandler(CSNode n, ConfPath start) throws NavuException {
    super(n, start);
  }
  protected List<ConfXMLParam> getAccParams() {
    return params;
  }
  protected LeafListEntry getCurrLeafListEntry() {
    return currLeafListEntry;
  }

  private boolean processLeafList(CSNode child) throws NavuException{
    addPreviousLeafList(child);
    if (child.isLeafList()) {
      if (log.isDebugEnabled()) {
        log.debug("FOUND a leaf list!!");
      }
      createLeafListEntry(child);
      return true;
    }
    return false;
  }
  protected void createLeafListEntry(CSNode node) {
    if (currLeafListEntry == null)
      currLeafListEntry = new LeafListEntry(node);
  }

  protected  void addPreviousLeafList(CSNode node) {
    if (getCurrLeafListEntry() != null && !node.equals(getCurrLeafListEntry().getNode())) {
      addPreviousLeafList();
    }
  }
  protected  void addPreviousLeafList() {
    if (getCurrLeafListEntry() != null) {
      addValueElement(getCurrLeafListEntry().getNode(),
          getCurrLeafListEntry().getValue());
      currLeafListEntry = null;
    }
  }

  private void processChild(CSNode child) throws NavuException {
    push(child);
    if (processLeafList(child)) {
      return;
    }
    addStartElement(child);

  }
  @Override
  public void startElement(String uri,
      String localName,
      String qName,
      Attributes atts)  throws SAXException  {
    try {
      doStartElement(uri,localName, qName, atts);
    } catch (NavuException ex) {
      throw new SAXException(ex);
    }
  }
  public void doStartElement(String uri,
      String localName,
      String qName,
      Attributes atts)  throws SAXException, NavuException {
    if (log.isDebugEnabled()) {
      log.debug("(<"+qName+">) -->");
      log.debug("uri=" + uri);
      log.debug("localName=" + localName);
    }
    String ns = mnsMap.getNSByXmlNs(uri);
    if (log.isDebugEnabled()) {
      log.debug("ns=" + ns);
    }
    QName qn = new QName(ns,localName);
    if (empty()) {
      push(startNode);
    } else {
      CSNode currNode = peek();
      if  (isEqual(qn,currNode) &&
          isEqual(qn,startNode) &&
          currNode.isLeafList()) {
          processChild(currNode);
      } else {
        List<CSNode> children = getCSNodeChildren(currNode);
        if (log.isDebugEnabled()) {
          log.debug("\tpeek():'" + currNode.getTag() + "'");
        }
        boolean found = false;
        for (CSNode child: children ) {
          if (log.isDebugEnabled()) {
            log.debug("\t ## child '" + child.getTag() + "'");
          }
          if (!isEqual(qn, child))
            continue;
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
        if (!found) {
          log.warn(" XXX WARN! " + qn.getTagName() + " in " +
              qn.getURI() + " NOT FOUND!");
          throw new InternalSAXException("\"" + currNode.getTag() +
              "\" has no child \"" + qn.getTagName () + "\"", stack);
        }
      }
    }

    if (log.isDebugEnabled()) {
      log.debug("(<"+qName+">) --> OK");
    }

  }

  private List<CSNode> getCSNodeChildren (CSNode csn) {
    if (csn.isList() && (csn.getKeys() == null || csn.getKeys().size() == 0)) {
      //emulate presence of pseudokey in list
      MaapiSchemas sh = Maapi.getSchemas();
      CSType type = sh.new CSType(9, null, null, null, null);
      CSNodeInfo fakeInfo = sh.new CSNodeInfo(new int[]{}, 0, 1, 9, type, null, null, 0, null);

      // Create a fake key
      CSNode fakeNode = sh.new CSNode(0, csn.getNSHash(), fakeInfo, csn, null, null, null) {
        @Override
        public String getTag() {
          return "ralnetra-navu-pseudo-key";
        }
      };

      ArrayList<CSNode> fakeChildrenList = new ArrayList<CSNode>();

      // Add fake key first in list
      fakeChildrenList.add(fakeNode);

      // Add children
      fakeChildrenList.addAll(csn.getChildren());

      return fakeChildrenList;
    } else {
      return csn.getChildren();
    }
  }

  @Override
  protected void valueAdd(CSNode node, String val) throws SAXException {
    if (node.isLeafList())
      currLeafListEntry.addValue(value(node, val));
    else
      addValueElement(node, value(node, val));
  }

  @Override
  public void endElement(String uri,
      String localName,
      String qName)
  throws SAXException {
    try {
      doEndElement(uri, localName, qName);
    } catch (NavuException ex) {
      throw new SAXException(ex);
    }
  }
  public void doEndElement(String uri,
      String localName,
      String qName)
  throws SAXException, NavuException {
    if (log.isDebugEnabled()) {
      log.debug("(</"+qName+">) -->");
      log.debug("uri=" + uri);
      log.debug("localName=" + localName);
    }
    addAccumulateChars();
    QName qn = new QName(uri,localName);
    CSNode node = peek();
    if  (isEqual(qn,node)) {
      pop();
      addPreviousLeafList(node);
      if (!isEqual(qn,startNode) && (node.isContainer() || node.isList()) &&
          !node.isEmptyLeaf())
        addEndElement(node);
    }
    if (log.isDebugEnabled()) {
      log.debug("(</"+qName+">) --> OK");
    }
  }
  @Override
  public void endDocument () throws SAXException {
    super.endDocument();
    if (getCurrLeafListEntry() != null) {
      CSNode node = getCurrLeafListEntry().getNode();
      if (node.equals(startNode)) {
        addPreviousLeafList();
      }
    }
  }

  @Override
  public ConfXMLParam[] confXMLParam() {
    ConfXMLParam[] values = params.toArray(new ConfXMLParam[0]);
    if (log.isDebugEnabled()) {
      log.debug(Arrays.toString(values));
    }
    return values;
  }
  protected class LeafListEntry {
    List<ConfValue> values = new ArrayList<ConfValue>();
    CSNode node;
    public LeafListEntry(CSNode node) {
      this.node = node;
    }
    public CSNode getNode() {
      return node;
    }
    public int getSize() {
      return values.size();
    }
    public ConfList getValue() {
      return new ConfList(values.toArray(new ConfValue[0]));
    }
    public void addValue(ConfValue value) {
      values.add(value);
    }
  }
}
