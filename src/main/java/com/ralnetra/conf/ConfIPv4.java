package com.ralnetra.conf;

import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfETuple;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Represents an IPv4 address, string form <tt>10.0.0.1</tt>; its term is
 * <tt>{12, {A,B,C,D}}</tt>.
 */
public class ConfIPv4 extends ConfIP implements Cloneable, Serializable, Comparable<ConfIPv4> {

    private static final long serialVersionUID = -3357404425263813052L;

    /**
     * Create an address from its string form, four decimal octets.
     *
     * @param str the string form
     * @throws ConfException (ERR_BADTYPE) if the string is not an IPv4 address
     */
    public ConfIPv4(String str) throws ConfException {
        this.addr = parse(str);
        if (addr == null) {
            throw badString("ipv4 address", str, null);
        }
    }

    /**
     * Create an address from its term, <tt>{12, {A,B,C,D}}</tt> or a bare <tt>{A,B,C,D}</tt>.
     *
     * @param term the term
     * @throws ConfException if the term is not an IPv4 address
     */
    public ConfIPv4(ConfEObject term) throws ConfException {
        this.addr = fromTuple(untag(term, 12));
    }

    /** The 4 bytes of a dotted-quad string, or null if it is not one. */
    static byte[] parse(String str) {
        if (str == null) {
            return null;
        }
        // Limit -1 keeps empty trailing parts, so "1.2.3." fails the digit check and "1.2.3.4."
        // fails the count.
        String[] parts = str.trim().split("\\.", -1);
        if (parts.length != 4) {
            return null;
        }
        byte[] res = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Only 1 to 3 ASCII digits per part, so signs and inner spaces are rejected. Leading
            // zeros are allowed, and "010" is read as decimal 10.
            if (!parts[i].matches("[0-9]{1,3}")) {
                return null;
            }
            int b = Integer.parseInt(parts[i]);
            // 256..999 pass the digit pattern, so the range needs its own check.
            if (b > 255) {
                return null;
            }
            // 128..255 wrap to negative bytes. format and toTuple mask them back with 0xff.
            res[i] = (byte) b;
        }
        return res;
    }

    /** The dotted-quad string of 4 bytes. */
    static String format(byte[] a) {
        return (a[0] & 0xff) + "." + (a[1] & 0xff) + "." + (a[2] & 0xff) + "." + (a[3] & 0xff);
    }

    /** The 4 bytes of a term <tt>{A,B,C,D}</tt>. */
    static byte[] fromTuple(ConfEObject term) throws ConfException {
        if (!(term instanceof ConfETuple) || ((ConfETuple) term).arity() != 4) {
            throw badTerm("ipv4 address", term, null);
        }
        byte[] res = new byte[4];
        for (int i = 0; i < 4; i++) {
            // Each element must be a value in 0..255.
            res[i] = (byte) longValue(((ConfETuple) term).elementAt(i), 0, 255);
        }
        return res;
    }

    /** The term <tt>{A,B,C,D}</tt> of 4 bytes. */
    static ConfETuple toTuple(byte[] a) {
        ConfEObject[] e = new ConfEObject[4];
        for (int i = 0; i < 4; i++) {
            e[i] = new ConfELong(a[i] & 0xff);
        }
        return new ConfETuple(e);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof ConfIPv4) && Arrays.equals(((ConfIPv4) o).addr, addr);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(addr);
    }

    @Override
    public String toString() {
        return format(addr);
    }

    @Override
    public ConfEObject encode() {
        return tagged(12, toTuple(addr));
    }

    @Override
    public int compareTo(ConfIPv4 o) {
        return Arrays.compareUnsigned(addr, o.addr);
    }
}
