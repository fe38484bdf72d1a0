/*
 * Builds configuration parameters from XML values and records where each "?" placeholder lands so
 * those slots can be filled later. valueAdd turns a "?" into a ConfDefault and records its
 * position through addParametrizedIndex. Leaf-list values gather in the current leaf-list entry,
 * which is added as one element only when addPreviousLeafList sees a different node. getParamInfo
 * hands back the recorded positions, keyed by placeholder order.
 */
package com.ralnetra.navu;

import com.ralnetra.conf.ConfDefault;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.maapi.MaapiSchemas.CSNode;
import com.ralnetra.maapi.MaapiSchemas.CSType;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

class NavuXMLtoConfXMLParamSetPrepareHandler extends NavuXMLtoConfXMLParamSetHandler implements NavuXMLtoConfXMLParamHandler {
  /**
   * Keyed by placeholder order starting at 0. Each value holds the accumulated-parameter position,
   * the position inside a leaf-list entry (or -1 for a plain leaf), and the schema type.
   */
  private Map<Integer, Object[]> paramInfoMap = new HashMap<Integer, Object[]>();
  private int index = 0;

  private Logger LOGGER = LogManager.getLogger(NavuXMLtoConfXMLParamSetPrepareHandler.class);

  public NavuXMLtoConfXMLParamSetPrepareHandler(CSNode n, ConfPath path) throws NavuException {
    super(n, path);
  }

  @Override
  protected void addPreviousLeafList(CSNode node) {
    // Flushes the pending leaf-list once a different node arrives, then clears it so the same
    // entry is not added twice.
    if (currLeafListEntry != null && !node.equals(currLeafListEntry.getNode())) {
      addValueElement(currLeafListEntry.getNode(), currLeafListEntry.getValue());
      currLeafListEntry = null;
    }
  }

  @Override
  protected void valueAdd(CSNode node, String val) throws SAXException {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("val:'" + val + "'");
    }
    if (val.equals("?")) {
      if (node.isLeafList()) {
        // Expects a current leaf-list entry for this node. That entry is not yet among the
        // accumulated params, so its position is the current size: with 3 params and 2 values in
        // the entry, this records {3, 1, type}.
        currLeafListEntry.addValue(new ConfDefault());
        addParametrizedIndex(val,
                getAccParams().size(),
                getCurrLeafListEntry().getSize() -1,
                node.getNodeInfo().getType());

      } else {
        // Here the element is added first, so its position is the size minus one: 4 params
        // afterwards gives {3, -1, type}.
        addValueElement(node, new ConfDefault());
        addParametrizedIndex(val,
                getAccParams().size() -1,
                -1,
                node.getNodeInfo().getType());
      }
    } else
      if (getCurrLeafListEntry() != null &&
              node.equals(getCurrLeafListEntry().getNode()))
      getCurrLeafListEntry().addValue(value(node, val));
    else
      addValueElement(node, value(node, val));
  }

  private void addParametrizedIndex(String value, int confParamIndex, int localIndex, CSType type) {
    if (value.equals("?")) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Index:" + index + ",ConfParamPos:" + confParamIndex + ",localIndex:" + localIndex + ",Type:" + type);
      }
      paramInfoMap.put(index++, new Object[] {confParamIndex, localIndex, type});
    }
  }

  protected  Map<Integer, Object[]> getParamInfo() {
    if (LOGGER.isDebugEnabled()) {
      Set<Map.Entry<Integer, Object[]>> entries = paramInfoMap.entrySet();
      Iterator<Map.Entry<Integer, Object[]>> iter = entries.iterator();
      while (iter.hasNext()) {
        Map.Entry<Integer, Object[]> entry =iter.next();
        LOGGER.debug(" ## entry:" + entry.getKey() + "," + Arrays.toString(entry.getValue()));
      }
    }
    return paramInfoMap;
  }
}
