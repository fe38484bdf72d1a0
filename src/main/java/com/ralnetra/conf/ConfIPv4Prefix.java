package com.ralnetra.conf;

import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfETuple;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Represents an IPv4 prefix, string form <tt>10.0.0.0/8</tt>; its term is
 * <tt>{14, {{A,B,C,D}, Len}}</tt>.
 */
public class ConfIPv4Prefix extends ConfValue
    implements Cloneable, Serializable, Comparable<ConfIPv4Prefix> {

    /**
     * Changing this value makes earlier serialized prefixes fail to deserialize.
     */
    private static final long serialVersionUID = -7190378116403825104L;

    private byte[] addr;

    private int len;

    /**
     * Create a prefix from its string form, <tt>address/length</tt>.
     *
     * @param str the string form
     * @throws ConfException (ERR_BADTYPE) if the string is not an IPv4 prefix
     */
    public ConfIPv4Prefix(String str) throws ConfException {
        int slash = str.indexOf('/');
        if (slash < 0) {
            throw badString("ipv4 prefix", str, null);
        }
        this.addr = ConfIPv4.parse(str.substring(0, slash));
        // Only the length part is trimmed here; the address part goes to ConfIPv4.parse as
        // written.
        String l = str.substring(slash + 1).trim();
        // At most three digits, so parseInt cannot overflow or go negative; the upper bound is
        // checked next.
        if (addr == null || !l.matches("[0-9]{1,3}")) {
            throw badString("ipv4 prefix", str, null);
        }
        this.len = Integer.parseInt(l);
        if (len > 32) {
            throw badString("ipv4 prefix", str, null);
        }
    }

    /**
     * Create a prefix from its term, <tt>{14, {{A,B,C,D}, Len}}</tt>.
     *
     * @param term the term
     * @throws ConfException if the term is not an IPv4 prefix
     */
    public ConfIPv4Prefix(ConfEObject term) throws ConfException {
        ConfEObject v = untag(term, 14);
        if (!(v instanceof ConfETuple) || ((ConfETuple) v).arity() != 2) {
            throw badTerm("ipv4 prefix", term, null);
        }
        this.addr = ConfIPv4.fromTuple(((ConfETuple) v).elementAt(0));
        this.len = (int) longValue(((ConfETuple) v).elementAt(1), 0, 32);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof ConfIPv4Prefix) && ((ConfIPv4Prefix) o).len == len
               && Arrays.equals(((ConfIPv4Prefix) o).addr, addr);
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(addr) + len;
    }

    @Override
    public String toString() {
        return ConfIPv4.format(addr) + "/" + len;
    }

    @Override
    public ConfEObject encode() {
        return tagged(14, new ConfETuple(new ConfEObject[] {
                ConfIPv4.toTuple(addr), new ConfELong(len)}));
    }

    @Override
    public int compareTo(ConfIPv4Prefix o) {
        int c = Arrays.compareUnsigned(addr, o.addr);
        return c != 0 ? c : Integer.compare(len, o.len);
    }
}
