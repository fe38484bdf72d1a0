package com.ralnetra.conf;

import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;

import java.io.Serializable;

/**
 * Represents a value of the YANG type <tt>int32</tt>; its term is a bare integer.
 */
public class ConfInt32 extends ConfValue implements Cloneable, Serializable, Comparable<ConfInt32> {

    private static final long serialVersionUID = 2637915472610553171L;

    private int val;

    /**
     * Create an int32.
     *
     * @param value the value
     */
    public ConfInt32(int value) {
        this.val = value;
    }

    /**
     * Create an int32 from its string form, a decimal number.
     *
     * @param str the string form
     * @throws ConfException (ERR_BADTYPE) if the string is not an int32
     */
    public ConfInt32(String str) throws ConfException {
        this.val = (int) parseLong("int32", str, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Create an int32 from its term, a bare integer.
     *
     * @param term the term
     * @throws ConfException if the term is not an int32
     */
    public ConfInt32(ConfEObject term) throws ConfException {
        // No untag step here: the term must be the integer itself.
        this.val = (int) longValue(term, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Get the value.
     *
     * @return the value
     */
    public int intValue() {
        return val;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof ConfInt32) && ((ConfInt32) o).val == val;
    }

    @Override
    public int hashCode() {
        return 31 * 7 + val;
    }

    @Override
    public String toString() {
        return String.valueOf(val);
    }

    @Override
    public ConfEObject encode() {
        // Encoded bare, with no tag, unlike the other integer types; the term constructor above
        // reads this form.
        return new ConfELong(val);
    }

    @Override
    public int compareTo(ConfInt32 o) {
        // Integer.compare avoids the overflow that subtracting two ints could cause.
        return Integer.compare(val, o.val);
    }
}
