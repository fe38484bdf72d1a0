package com.ralnetra.conf;

import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfETuple;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Represents an IPv6 address; its string form is the RFC 5952 text form (for example
 * <tt>2001:db8::1</tt>) and its term is <tt>{13, {G1,...,G8}}</tt> with eight 16-bit groups.
 */
public class ConfIPv6 extends ConfIP implements Cloneable, Serializable, Comparable<ConfIPv6> {

    private static final long serialVersionUID = 4425630617385540367L;

    /**
     * Create an address from its string form.
     *
     * @param str the string form
     * @throws ConfException (ERR_BADTYPE) if the string is not an IPv6 address
     */
    public ConfIPv6(String str) throws ConfException {
        this.addr = parse(str);
        if (addr == null) {
            throw badString("ipv6 address", str, null);
        }
    }

    /**
     * Create an address from its term, <tt>{13, {G1,...,G8}}</tt> or a bare
     * <tt>{G1,...,G8}</tt>.
     *
     * @param term the term
     * @throws ConfException if the term is not an IPv6 address
     */
    public ConfIPv6(ConfEObject term) throws ConfException {
        this.addr = fromTuple(untag(term, 13));
    }

    /** The 16 bytes of an IPv6 text address, or null if it is not one. */
    static byte[] parse(String str) {
        if (str == null) {
            return null;
        }
        String s = str.trim();
        // Only one "::" may appear. Searching again from dbl + 1 also catches ":::", which would
        // otherwise leave an empty group.
        int dbl = s.indexOf("::");
        if (dbl >= 0 && s.indexOf("::", dbl + 1) >= 0) {
            return null;
        }
        // Without "::" the whole string is the last part, so it may end in a dotted quad; the part
        // before "::" never may.
        List<Integer> head = groups(dbl >= 0 ? s.substring(0, dbl) : s, dbl < 0);
        List<Integer> tail = dbl >= 0 ? groups(s.substring(dbl + 2), true) : new ArrayList<Integer>();
        if (head == null || tail == null) {
            return null;
        }
        int n = head.size() + tail.size();
        // Without "::" there must be exactly eight groups. "::" stands for at least one zero
        // group, so at most seven may be written with it.
        if ((dbl < 0 && n != 8) || (dbl >= 0 && n > 7)) {
            return null;
        }
        int[] g = new int[8];
        for (int i = 0; i < head.size(); i++) {
            g[i] = head.get(i);
        }
        for (int i = 0; i < tail.size(); i++) {
            // Tail groups are right-aligned and the gap left by "::" stays zero; "1::2" gives
            // groups 1,0,0,0,0,0,0,2.
            g[8 - tail.size() + i] = tail.get(i);
        }
        byte[] res = new byte[16];
        for (int i = 0; i < 8; i++) {
            res[2 * i] = (byte) (g[i] >> 8);
            res[2 * i + 1] = (byte) g[i];
        }
        return res;
    }

    /** The 16-bit groups of a colon-separated part; a dotted quad may end the last part. */
    private static List<Integer> groups(String part, boolean last) {
        List<Integer> res = new ArrayList<Integer>();
        if (part.isEmpty()) {
            return res;
        }
        // The -1 limit keeps empty fields, so "1:" or ":1" yields an empty string that fails the
        // hex check below.
        String[] parts = part.split(":", -1);
        for (int i = 0; i < parts.length; i++) {
            if (last && i == parts.length - 1 && parts[i].indexOf('.') >= 0) {
                byte[] v4 = ConfIPv4.parse(parts[i]);
                if (v4 == null) {
                    return null;
                }
                res.add(((v4[0] & 0xff) << 8) | (v4[1] & 0xff));
                res.add(((v4[2] & 0xff) << 8) | (v4[3] & 0xff));
            } else if (parts[i].matches("[0-9a-fA-F]{1,4}")) {
                res.add(Integer.parseInt(parts[i], 16));
            } else {
                return null;
            }
        }
        return res;
    }

    /** The RFC 5952 text form of 16 bytes (IPv4-mapped addresses end in a dotted quad). */
    static String format(byte[] a) {
        int[] g = new int[8];
        for (int i = 0; i < 8; i++) {
            g[i] = ((a[2 * i] & 0xff) << 8) | (a[2 * i + 1] & 0xff);
        }
        // Five zero groups then 0xffff is the IPv4-mapped form, written as "::ffff:" plus a dotted
        // quad.
        if (g[0] == 0 && g[1] == 0 && g[2] == 0 && g[3] == 0 && g[4] == 0 && g[5] == 0xffff) {
            return "::ffff:" + ConfIPv4.format(java.util.Arrays.copyOfRange(a, 12, 16));
        }
        int bestStart = -1;
        // Starting at 1 means a lone zero group is never compressed, and the strict > keeps the
        // leftmost of equal runs, as RFC 5952 asks.
        int bestLen = 1;
        for (int i = 0; i < 8; i++) {
            int j = i;
            while (j < 8 && g[j] == 0) {
                j++;
            }
            if (j - i > bestLen) {
                bestStart = i;
                bestLen = j - i;
            }
            // Jump past the zero run; the loop's i++ then also skips the group at j, which is
            // non-zero and cannot start a run.
            i = Math.max(i, j);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            if (i == bestStart) {
                sb.append("::");
                // Skip the compressed groups. The trailing ':' of "::" means the next group gets
                // no extra separator.
                i += bestLen - 1;
                continue;
            }
            if (sb.length() > 0 && sb.charAt(sb.length() - 1) != ':') {
                sb.append(':');
            }
            // Lowercase hex with no leading zeros. Groups 2001,db8,0,0,0,0,0,1 give "2001:db8::1",
            // and an all-zero address gives "::".
            sb.append(Integer.toHexString(g[i]));
        }
        return sb.toString();
    }

    /** The 16 bytes of a term <tt>{G1,...,G8}</tt>. */
    static byte[] fromTuple(ConfEObject term) throws ConfException {
        if (!(term instanceof ConfETuple) || ((ConfETuple) term).arity() != 8) {
            throw badTerm("ipv6 address", term, null);
        }
        byte[] res = new byte[16];
        for (int i = 0; i < 8; i++) {
            int g = (int) longValue(((ConfETuple) term).elementAt(i), 0, 0xFFFF);
            res[2 * i] = (byte) (g >> 8);
            res[2 * i + 1] = (byte) g;
        }
        return res;
    }

    /** The term <tt>{G1,...,G8}</tt> of 16 bytes. */
    static ConfETuple toTuple(byte[] a) {
        ConfEObject[] e = new ConfEObject[8];
        for (int i = 0; i < 8; i++) {
            e[i] = new ConfELong(((a[2 * i] & 0xff) << 8) | (a[2 * i + 1] & 0xff));
        }
        return new ConfETuple(e);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof ConfIPv6) && Arrays.equals(((ConfIPv6) o).addr, addr);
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
        return tagged(13, toTuple(addr));
    }

    @Override
    public int compareTo(ConfIPv6 o) {
        // Unsigned byte order, so ff00:: sorts after 2001::.
        return Arrays.compareUnsigned(addr, o.addr);
    }
}
