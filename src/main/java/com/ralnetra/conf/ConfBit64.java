package com.ralnetra.conf;

import com.ralnetra.proto.ConfEObject;

import java.io.Serializable;

/**
 * Represents a value of a YANG <tt>bits</tt> type with bit positions below 64: the set bits as
 * an unsigned 64-bit mask. Its term is <tt>{22, Int}</tt>; its string form is the mask as an
 * unsigned decimal number.
 */
public class ConfBit64 extends ConfValue implements Cloneable, Serializable, Comparable<ConfBit64> {

    private static final long serialVersionUID = 6675512930846212307L;

    /** The mask's 64 bits. */
    private long val;

    /**
     * Create a bit mask from its string form, an unsigned decimal number.
     *
     * @param str the string form
     * @throws ConfException (ERR_BADTYPE) if the string is not a 64-bit mask
     */
    public ConfBit64(String str) throws ConfException {
        try {
            // Surrounding whitespace is accepted. The whole unsigned range 0 .. 2^64-1 parses, so
            // "18446744073709551615" is stored as -1L.
            this.val = Long.parseUnsignedLong(str.trim());
        } catch (RuntimeException e) {
            // Any runtime failure, including a null string failing at trim, is reported as a bad
            // string.
            throw badString("bits (64)", str, e);
        }
    }

    /**
     * Create a bit mask from its term, <tt>{22, Int}</tt>.
     *
     * @param term the term
     * @throws ConfException if the term is not a 64-bit mask
     */
    public ConfBit64(ConfEObject term) throws ConfException {
        this.val = unsigned64(untag(term, 22));
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof ConfBit64) && ((ConfBit64) o).val == val;
    }

    @Override
    public int hashCode() {
        return 31 * 7 + Long.hashCode(val);
    }

    @Override
    public String toString() {
        // Printed unsigned, so a mask with bit 63 set prints as a large positive number, not a
        // negative one.
        return Long.toUnsignedString(val);
    }

    @Override
    public ConfEObject encode() {
        return tagged(22, unsigned64(val));
    }

    @Override
    public int compareTo(ConfBit64 o) {
        // Unsigned order, so a mask with bit 63 set sorts above every mask without it.
        return Long.compareUnsigned(val, o.val);
    }
}
