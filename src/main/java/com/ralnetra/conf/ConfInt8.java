package com.ralnetra.conf;

import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;

import java.io.Serializable;

/**
 * Represents a value of the YANG type <tt>int8</tt>; its term is <tt>{1, Int}</tt>.
 */
public class ConfInt8 extends ConfValue implements Cloneable, Serializable, Comparable<ConfInt8> {

    private static final long serialVersionUID = 8842514861359412280L;

    private int val;

    /**
     * Create a int8 from its string form, a decimal number.
     *
     * @param str the string form
     * @throws ConfException (ERR_BADTYPE) if the string is not a int8
     */
    public ConfInt8(String str) throws ConfException {
        // The range -128 to 127 is checked before the cast.
        this.val = (int) parseLong("int8", str, -128, 127);
    }

    /**
     * Create a int8 from its term, <tt>{1, Int}</tt> or a bare integer.
     *
     * @param term the term
     * @throws ConfException if the term is not a int8
     */
    public ConfInt8(ConfEObject term) throws ConfException {
        // Takes the tagged {1, Int} or a bare integer, with the same range.
        this.val = (int) longValue(untag(term, 1), -128, 127);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof ConfInt8) && ((ConfInt8) o).val == val;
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
        return tagged(1, new ConfELong(val));
    }

    @Override
    public int compareTo(ConfInt8 o) {
        return Integer.compare(val, o.val);
    }
}
