package com.ralnetra.maapi;

/**
 * A progress attribute value, either a literal
 * ({@link ProgressAttributeLiteral}) or a number
 * ({@link ProgressAttributeNumber}).
 */
public abstract class ProgressAttributeValue {
  protected String literal;
  protected Long number;
  public String toString() {
    // Literal wins over number. With neither field set, the result is empty.
    if (literal != null) {
      return literal;
    } else if (number != null) {
      return "" + number;
    }
    return "";
  }
}
