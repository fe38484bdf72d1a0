package com.ralnetra.conf;

import com.ralnetra.proto.ConfEBig;
import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfETuple;

import java.math.BigInteger;

/**
 * Base of all typed values (leaf values, keys and leaf-list elements).
 */
public abstract class ConfValue extends ConfObject {

    private static final long serialVersionUID = -4216830146262874520L;

    /**
     * 2^64, added to a negative long to get the unsigned value with the same bits.
     */
    private static final BigInteger TWO_64 = BigInteger.ONE.shiftLeft(64);

    /**
     * Create a ConfValue.
     */
    public ConfValue() {
    }

    /**
     * Compare two objects for ordering. <code>null</code> sorts first; two objects of the same
     * comparable class use their natural order; any other pair is ordered by class name and then
     * by string form.
     *
     * @param a first object (may be null)
     * @param b second object (may be null)
     * @return negative, zero or positive as <code>a</code> is less than, equal to or greater
     *         than <code>b</code>
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(ConfObject a, ConfObject b) {
        // Null sorts before any object; two nulls, or one object with itself, compare equal.
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        if (a.getClass() == b.getClass()) {
            // Same class: natural order if Comparable. Otherwise equal objects give 0 and unequal
            // ones fall through to their string forms.
            if (a instanceof Comparable) {
                return ((Comparable) a).compareTo(b);
            }
            if (a.equals(b)) {
                return 0;
            }
        } else {
            // Different classes order by class name first, so every ConfUInt16 sorts before every
            // ConfUInt32 whatever the values.
            int c = a.getClass().getName().compareTo(b.getClass().getName());
            if (c != 0) {
                return c;
            }
        }
        return a.toString().compareTo(b.toString());
    }

    /** The term <code>{tag, value}</code>. */
    static ConfETuple tagged(int tag, ConfEObject value) {
        return new ConfETuple(new ConfEObject[] {new ConfELong(tag), value});
    }

    /**
     * The value inside <code>{tag, value}</code>; a term of any other shape is returned as it
     * is, so that term constructors accept both the tagged and the bare form.
     */
    static ConfEObject untag(ConfEObject term, int tag) {
        if (term instanceof ConfETuple) {
            ConfETuple t = (ConfETuple) term;
            // Only a two-element tuple whose first element is exactly this tag is unwrapped. Any
            // other term is returned unchanged for the caller's own checks.
            if (t.arity() == 2 && t.elementAt(0) instanceof ConfELong
                && ((ConfELong) t.elementAt(0)).longValue() == tag) {
                return t.elementAt(1);
            }
        }
        return term;
    }

    /** The integer of an integer term, as a BigInteger. */
    static BigInteger bigValue(ConfEObject term) throws ConfException {
        if (term instanceof ConfELong) {
            return BigInteger.valueOf(((ConfELong) term).longValue());
        }
        if (term instanceof ConfEBig) {
            return ((ConfEBig) term).bigValue();
        }
        throw badTerm("integer", term, null);
    }

    /** The integer of an integer term; throws if it is outside <code>min..max</code>. */
    static long longValue(ConfEObject term, long min, long max) throws ConfException {
        BigInteger v = bigValue(term);
        // A bitLength above 63 means the value does not fit in a long and longValue() would
        // truncate; checking it first keeps the min/max test on the true value.
        if (v.bitLength() > 63 || v.longValue() < min || v.longValue() > max) {
            throw badTerm("integer in range " + min + ".." + max, term, null);
        }
        return v.longValue();
    }

    /** Term for an unsigned 64-bit integer held in a long. */
    static ConfEObject unsigned64(long v) {
        if (v >= 0) {
            return new ConfELong(v);
        }
        // Negative longs hold values from 2^63 up; e.g. -1 becomes -1 + 2^64 =
        // 18446744073709551615.
        return new ConfEBig(BigInteger.valueOf(v).add(TWO_64));
    }

    /** An unsigned 64-bit integer term as the long with the same bits. */
    static long unsigned64(ConfEObject term) throws ConfException {
        BigInteger v = bigValue(term);
        // Accepts 0..2^64-1. longValue() then keeps the low 64 bits, so 2^64-1 comes back as -1.
        if (v.signum() < 0 || v.bitLength() > 64) {
            throw badTerm("unsigned 64-bit integer", term, null);
        }
        return v.longValue();
    }

    /** Parse a decimal integer string and check that it is in <code>min..max</code>. */
    static long parseLong(String type, String str, long min, long max) throws ConfException {
        long v;
        try {
            // Blanks around the number are trimmed; a null string throws NullPointerException
            // here, which is also reported as a bad string.
            v = Long.parseLong(str.trim());
        } catch (RuntimeException e) {
            throw badString(type, str, e);
        }
        if (v < min || v > max) {
            throw badString(type, str, null);
        }
        return v;
    }

    /** The exception for a term that does not hold a value of the expected kind. */
    static ConfBadTermException badTerm(String what, ConfEObject term, Throwable cause) {
        // Always carries a cause; without one, an IllegalArgumentException holding the term's text
        // is attached.
        return new ConfBadTermException("bad term for " + what + ": " + term, ErrorCode.ERR_BADTYPE,
                cause != null ? cause : new IllegalArgumentException(String.valueOf(term)));
    }

    /** The exception for a string that is not the string form of a value of a type. */
    static ConfException badString(String type, String str, Throwable cause) {
        return new ConfException("bad " + type + " value: " + str, ErrorCode.ERR_BADTYPE,
                cause != null ? cause : new IllegalArgumentException(str));
    }
}
