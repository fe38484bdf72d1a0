package com.ralnetra.conf;

import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;

import java.io.Serializable;

/**
 * Represents a value of the YANG type <tt>uint32</tt>; its term is <tt>{7, Int}</tt>.
 */
public class ConfUInt32 extends ConfValue implements Cloneable, Serializable, Comparable<ConfUInt32> {

    private static final long serialVersionUID = 5160934237781529630L;

    /**
     * Largest uint32, 4294967295; it is held in a long because it does not fit in a signed int.
     */
    private static final long MAX = 0xFFFFFFFFL;

    private long val;

    /**
     * Create a uint32.
     *
     * @param value the value, <tt>0 .. 4294967295</tt>
     * @throws IllegalArgumentException if the value is out of range
     */
    public ConfUInt32(long value) {
        // Java has no unsigned int, so negative longs and anything above MAX are refused here
        // rather than wrapped.
        if (value < 0 || value > MAX) {
            throw new IllegalArgumentException("uint32 out of range: " + value);
        }
        this.val = value;
    }

    /**
     * Create a uint32 from its string form, a decimal number.
     *
     * @param str the string form
     * @throws ConfException (ERR_BADTYPE) if the string is not a uint32
     */
    public ConfUInt32(String str) throws ConfException {
        // Range 0..MAX is checked on the parsed long, so no narrowing takes place.
        this.val = parseLong("uint32", str, 0, MAX);
    }

    /**
     * Create a uint32 from its term, <tt>{7, Int}</tt> or a bare integer.
     *
     * @param term the term
     * @throws ConfException if the term is not a uint32
     */
    public ConfUInt32(ConfEObject term) throws ConfException {
        this.val = longValue(untag(term, 7), 0, MAX);
    }

    /**
     * Get the value.
     *
     * @return the value
     */
    public long longValue() {
        return val;
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof ConfUInt32) && ((ConfUInt32) o).val == val;
    }

    @Override
    public int hashCode() {
        return 31 * 7 + Long.hashCode(val);
    }

    @Override
    public String toString() {
        return String.valueOf(val);
    }

    @Override
    public ConfEObject encode() {
        return tagged(7, new ConfELong(val));
    }

    @Override
    public int compareTo(ConfUInt32 o) {
        // Values are never negative, so signed comparison gives the unsigned order.
        return Long.compare(val, o.val);
    }
}
