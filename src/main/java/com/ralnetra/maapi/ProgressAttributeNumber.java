/*
 * Holds a numeric progress attribute in the inherited number field; with a null number, both
 * longValue and toString throw NullPointerException.
 */
package com.ralnetra.maapi;

/**
 * The numeric version of {@link ProgressAttributeValue}.
 */
public class ProgressAttributeNumber extends ProgressAttributeValue {
  public ProgressAttributeNumber(Long number) {
    this.number = number;
  }

  public long longValue() {
    return number;
  }

  public String toString() {
    return number.toString();
  }
}
