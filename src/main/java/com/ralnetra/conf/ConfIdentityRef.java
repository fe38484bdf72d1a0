package com.ralnetra.conf;

import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfETuple;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;

/**
 * Represents a value of a YANG <tt>identityref</tt> type: an identity given by its namespace
 * hash and its name's hash. Its term is <tt>{11, {NsHash, TagHash}}</tt>. Its string form is
 * <tt>prefix:name</tt> when the namespace and the name are known from the loaded schemas, and
 * <tt>NsHash:TagHash</tt> (two decimal numbers) otherwise; the String constructor reads both.
 */
public class ConfIdentityRef extends ConfValue implements Cloneable, Serializable {

    private static final long serialVersionUID = -1950843471658832790L;

    /**
     * Any int, including negatives, as taken from the numeric string or the term.
     */
    private int nsHash;

    private int tagHash;

    /**
     * Create an identityref from its hashes.
     *
     * @param nsHash the namespace hash of the identity's module
     * @param tagHash the hash of the identity's name
     */
    public ConfIdentityRef(int nsHash, int tagHash) {
        this.nsHash = nsHash;
        this.tagHash = tagHash;
    }

    /**
     * Create an identityref from its string form, <tt>prefix:name</tt> or
     * <tt>NsHash:TagHash</tt>.
     *
     * @param str the string form
     * @throws ConfException (ERR_BADTYPE) if the string is neither form or the prefix is unknown
     */
    public ConfIdentityRef(String str) throws ConfException {
        // A null string is treated as empty, so it fails as a bad string rather than with
        // NullPointerException.
        String s = str == null ? "" : str.trim();
        int colon = s.indexOf(':');
        // Rejects a missing or leading colon and an empty name. Only the first colon splits, so
        // the name keeps any later colons.
        if (colon <= 0 || colon == s.length() - 1) {
            throw badString("identityref", str, null);
        }
        String pfx = s.substring(0, colon);
        String name = s.substring(colon + 1);
        // A digit-only prefix is always read as a hash and never looked up; "12:34" gives nsHash
        // 12 and tagHash 34. A number too large for int fails as a bad string.
        if (pfx.matches("-?[0-9]+") && name.matches("-?[0-9]+")) {
            try {
                nsHash = Integer.parseInt(pfx);
                tagHash = Integer.parseInt(name);
            } catch (NumberFormatException e) {
                throw badString("identityref", str, e);
            }
            return;
        }
        ConfNamespace ns = null;
        try {
            ns = ConfNamespace.findNamespaceFromPrefix(pfx, null);
        } catch (RuntimeException e) {
            throw badString("identityref", str, e);
        }
        if (ns == null) {
            throw badString("identityref", str, null);
        }
        nsHash = ns.hash();
        tagHash = nameHash(name);
    }

    /**
     * Create an identityref from its term, <tt>{11, {NsHash, TagHash}}</tt>.
     *
     * @param term the term
     * @throws ConfException if the term is not an identityref
     */
    public ConfIdentityRef(ConfEObject term) throws ConfException {
        ConfEObject v = untag(term, 11);
        if (!(v instanceof ConfETuple) || ((ConfETuple) v).arity() != 2) {
            throw badTerm("identityref", term, null);
        }
        nsHash = (int) longValue(((ConfETuple) v).elementAt(0), Integer.MIN_VALUE, Integer.MAX_VALUE);
        tagHash = (int) longValue(((ConfETuple) v).elementAt(1), Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /** The hash of a name: from the loaded schemas, else the daemon's hash function. */
    private static int nameHash(String name) {
        try {
            int h = ConfNamespace.stringToHash(name);
            // Only a positive hash from the schemas is used; zero or below falls through to the
            // CRC.
            if (h > 0) {
                return h;
            }
        } catch (RuntimeException e) {
            // no schemas loaded: compute the hash as the daemon does
        }
        CRC32 crc = new CRC32();
        crc.update(name.getBytes(StandardCharsets.UTF_8));
        // The mask keeps 30 bits, so this hash is always in 0 to 0x3FFFFFFF and never negative.
        return (int) (crc.getValue() & 0x3FFFFFFF);
    }

    @Override
    public boolean equals(Object o) {
        return (o instanceof ConfIdentityRef) && ((ConfIdentityRef) o).nsHash == nsHash
               && ((ConfIdentityRef) o).tagHash == tagHash;
    }

    @Override
    public int hashCode() {
        return 31 * nsHash + tagHash;
    }

    @Override
    public String toString() {
        try {
            ConfNamespace ns = ConfNamespace.findNamespace(nsHash, null);
            String name = ns == null ? null : ConfNamespace.hashToString(tagHash);
            if (name != null) {
                return ns.prefix() + ":" + name;
            }
        } catch (RuntimeException e) {
            // no schemas loaded: use the numeric form
        }
        // This numeric fallback parses back through the String constructor without any schemas.
        return nsHash + ":" + tagHash;
    }

    @Override
    public ConfEObject encode() {
        return tagged(11, new ConfETuple(new ConfEObject[] {
                new ConfELong(nsHash), new ConfELong(tagHash)}));
    }
}
