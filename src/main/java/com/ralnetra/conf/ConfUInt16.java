package com.ralnetra.conf;

import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;

import java.io.Serializable;

/**
 * Represents a value of the YANG type <tt>uint16</tt>; its term is <tt>{6, Int}</tt>.
 */
public class ConfUInt16 extends ConfValue implements Cloneable, Serializable, Comparable<ConfUInt16> {

    private static final long serialVersionUID = 5475270654777870840L;

    private int val;

    /**
     * Create a uint16 from its string form, a decimal number.
     *
     * @param str the string form
     * @throws ConfException (ERR_BADTYPE) if the string is not a uint16
     */
    public ConfUInt16(String str) throws ConfException {
        // The range check runs in parseLong before the cast, so the int never wraps; blanks around
        // the number are trimmed, so " 42" gives 42.
        this.val = (int) parseLong("uint16", str, 0, 65535);
    }

    /**
     * Create a uint16 from its term, <tt>{6, Int}</tt> or a bare integer.
     *
     * @param term the term
     * @throws ConfException if the term is not a uint16
     */
    public ConfUInt16(ConfEObject term) throws ConfException {
        // Takes {6, Int} or a bare Int; a tuple with another tag is passed through unchanged and
        // then rejected as not an integer.
        this.val = (int) longValue(untag(term, 6), 0, 65535);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof ConfUInt16) && ((ConfUInt16) o).val == val;
    }

    @Override
    public int hashCode() {
        // Equal values give equal hashes, matching equals.
        return 31 * 7 + val;
    }

    @Override
    public String toString() {
        return String.valueOf(val);
    }

    @Override
    public ConfEObject encode() {
        return tagged(6, new ConfELong(val));
    }

    @Override
    public int compareTo(ConfUInt16 o) {
        return Integer.compare(val, o.val);
    }
}
