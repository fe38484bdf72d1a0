/*
 * Holds a string progress attribute in the inherited literal field, which stringValue and toString
 * both return unchanged.
 */
package com.ralnetra.maapi;

/**
 * The literal version of {@link ProgressAttributeValue}.
 */
public class ProgressAttributeLiteral extends ProgressAttributeValue {
  public ProgressAttributeLiteral(String literal) {
    this.literal = literal;
  }

  public String stringValue() {
    return literal;
  }

  public String toString() {
    return literal;
  }
}
