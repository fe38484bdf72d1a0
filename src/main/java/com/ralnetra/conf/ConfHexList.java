package com.ralnetra.conf;

import com.ralnetra.proto.ConfEBinary;
import com.ralnetra.proto.ConfEObject;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Represents a byte string written as colon-separated hex octets, for example
 * <tt>0a:1b:ff</tt>; its term is <tt>{24, Binary}</tt>.
 */
public class ConfHexList extends ConfValue implements Cloneable, Serializable {

    private static final long serialVersionUID = -2710638867521459826L;

    private byte[] val;

    /**
     * Create a hex list from its string form, such as <tt>0a:1b</tt>.
     *
     * @param str the string form
     * @throws ConfException (ERR_BADTYPE) if the string is not a hex list
     */
    public ConfHexList(String str) throws ConfException {
        // str must not be null. Surrounding whitespace is ignored.
        String s = str.trim();
        // Blank input gives zero bytes, which toString prints back as "".
        if (s.isEmpty()) {
            this.val = new byte[0];
            return;
        }
        // Limit -1 keeps empty parts, so "0a:" or "0a::1b" fails the check below rather than
        // losing a part.
        String[] parts = s.split(":", -1);
        this.val = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Each octet is one or two hex digits. "a" is read as 0x0a and printed back as "0a".
            if (!parts[i].matches("[0-9a-fA-F]{1,2}")) {
                throw badString("hex list", str, null);
            }
            val[i] = (byte) Integer.parseInt(parts[i], 16);
        }
    }

    /**
     * Create a hex list from its term, <tt>{24, Binary}</tt>.
     *
     * @param term the term
     * @throws ConfException if the term is not a hex list
     */
    public ConfHexList(ConfEObject term) throws ConfException {
        this.val = ConfBinary.binary(untag(term, 24));
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof ConfHexList) && Arrays.equals(((ConfHexList) o).val, val);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(val);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < val.length; i++) {
            if (i > 0) {
                sb.append(':');
            }
            // Always two lower-case digits per byte.
            sb.append(String.format("%02x", val[i] & 0xff));
        }
        return sb.toString();
    }

    @Override
    public ConfEObject encode() {
        return tagged(24, new ConfEBinary(val));
    }
}
