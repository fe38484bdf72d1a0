package com.ralnetra.dp;

import com.ralnetra.conf.Conf;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfValue;

/**
 * Accumulation on DP transactions
 */
public class DpAccumulate {
  /**
   * Accumulation for leaf value, including lists and leaflists, does 
  not include the deletion of a leaf or deletion of a list element.
   * This operator includes for instance a leaf set to default.
   * kp is the keypath to the leaf and value is the new leaf value
   */
  public static final int SET_ELEM = 1;
  
  /**
   * Accumulation involving the creation of a leaf or interior node
  that did not previously exist.
  Note that this res value is used both when creating the node and
  all of its children if this node has got default values.
   * kp is the keypath to the leaf/node
   */
  public static final int CREATE = 2;
  
  /**
   * Accumulation involving the deletion of a leaf that exist.
   * Note that this res value is used only for the leaf where
   * the delete was initiated, and not for included default values
   * kp is the keypath to the leaf/node
   */
  public static final int REMOVE = 3;
  
  /**
   * One accumulated change; op is expected to be SET_ELEM, CREATE or REMOVE.
   */
  private String callpoint;
  private int op;
  private ConfObject[] kp;
  private ConfValue value;

  DpAccumulate(String callpoint, int op, ConfObject[] kp, ConfValue value) {
      this.callpoint = callpoint;
      this.op    = op;
      this.kp    = kp;
      this.value = value;
  }

  /**
   * Leaves value null, which suits CREATE and REMOVE since toString omits the value for those.
   */
  DpAccumulate(String callpoint, int op, ConfObject[] kp) {
      this.callpoint = callpoint;
      this.op    = op;
      this.kp    = kp;
  }
  
  /**
   * Returns the defined call point
   * @return call point
   */
  public String getCallPoint() {
      return callpoint;
  }
  /**
   * Returns the operation, one of SET_ELEM CREATE REMOVE
   * @return operation type
   */
  public int getOperation() {
      return op;
  }

  /**
   * Returns the key path, a sequence of nodes and key elements.
   * For instance, a path to a leaf age in a list person could be
   * represented as /person{'bill'}/age
   * @return key path
   */
  public ConfObject[] getKP() {
    // Returns the stored array itself, so changes made by a caller alter this record.
    return kp;
  }

  /**
   * Returns the value. The type is governed by the (leaf-of) node
   *	pointed at in the keypath.
   */
  public ConfValue getValue() {
      // Null when the record was built with the three-argument constructor.
      return value;
  }

  public String toString() {
      // An op code other than the three constants falls through to a generic form that prints
      // every field.
      switch (op) {
      case SET_ELEM:
          return new String("DpAccumulate{(" + callpoint + ")SET_ELEM: " + Conf.kpToString(kp) + ", " +
                            value + "}");
      case CREATE:
          return new String("DpAccumulate{(" + callpoint + ")CREATE: " + Conf.kpToString(kp) + "}");
      case REMOVE:
          return new String("DpAccumulate{(" + callpoint + ")REMOVE: " + Conf.kpToString(kp) + "}");
      default:
          return new String("DpAccumulate{callpoint=" + callpoint + ", op=" + op + ", kp=" + Conf.kpToString(kp) + "value=" +
                            value + "}");
      }
  }
}
