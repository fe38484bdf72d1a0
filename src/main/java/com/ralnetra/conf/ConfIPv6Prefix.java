package com.ralnetra.conf;

import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfETuple;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Represents an IPv6 prefix, string form <tt>2001:db8::/32</tt>; its term is
 * <tt>{15, {{G1,...,G8}, Len}}</tt>.
 */
public class ConfIPv6Prefix extends ConfValue
    implements Cloneable, Serializable, Comparable<ConfIPv6Prefix> {

    private static final long serialVersionUID = 3318907652318840177L;

    /**
     * Sixteen bytes. Bits past len are kept as parsed, so two prefixes that differ only in host
     * bits are not equal.
     */
    private byte[] addr;

    private int len;

    /**
     * Create a prefix from its string form, <tt>address/length</tt>.
     *
     * @param str the string form
     * @throws ConfException (ERR_BADTYPE) if the string is not an IPv6 prefix
     */
    public ConfIPv6Prefix(String str) throws ConfException {
        int slash = str.indexOf('/');
        if (slash < 0) {
            throw badString("ipv6 prefix", str, null);
        }
        this.addr = ConfIPv6.parse(str.substring(0, slash));
        // Only the length is trimmed here; ConfIPv6.parse trims the address part itself.
        String l = str.substring(slash + 1).trim();
        // Up to three digits keeps parseInt in range; 129 to 999 are rejected below.
        if (addr == null || !l.matches("[0-9]{1,3}")) {
            throw badString("ipv6 prefix", str, null);
        }
        this.len = Integer.parseInt(l);
        if (len > 128) {
            throw badString("ipv6 prefix", str, null);
        }
    }

    /**
     * Create a prefix from its term, <tt>{15, {{G1,...,G8}, Len}}</tt>.
     *
     * @param term the term
     * @throws ConfException if the term is not an IPv6 prefix
     */
    public ConfIPv6Prefix(ConfEObject term) throws ConfException {
        ConfEObject v = untag(term, 15);
        if (!(v instanceof ConfETuple) || ((ConfETuple) v).arity() != 2) {
            throw badTerm("ipv6 prefix", term, null);
        }
        this.addr = ConfIPv6.fromTuple(((ConfETuple) v).elementAt(0));
        this.len = (int) longValue(((ConfETuple) v).elementAt(1), 0, 128);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof ConfIPv6Prefix) && ((ConfIPv6Prefix) o).len == len
               && Arrays.equals(((ConfIPv6Prefix) o).addr, addr);
    }

    @Override
    public int hashCode() {
        return 31 * Arrays.hashCode(addr) + len;
    }

    @Override
    public String toString() {
        return ConfIPv6.format(addr) + "/" + len;
    }

    @Override
    public ConfEObject encode() {
        return tagged(15, new ConfETuple(new ConfEObject[] {
                ConfIPv6.toTuple(addr), new ConfELong(len)}));
    }

    @Override
    public int compareTo(ConfIPv6Prefix o) {
        // Unsigned byte order, then the shorter prefix first on equal addresses. equals and
        // hashCode use the same two fields.
        int c = Arrays.compareUnsigned(addr, o.addr);
        return c != 0 ? c : Integer.compare(len, o.len);
    }
}
