package com.ralnetra.conf;

import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfEList;
import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A tag corresponds to an XML tag, i.e. a (Namespace,name) tuple. Namespaces
 * can be defined by name or by an integer hash.<br/>
 * 
 * A tag can also have an associated prefix-URI pair, taken from its
 * namespace object.
 */
@SuppressWarnings("serial")
public class ConfTag extends ConfObject implements Cloneable, Serializable {

    /**
     * Read by uriEquals(): when true, tags that agree on name or hash are equal even if neither
     * side carries namespace data.
     */
    private boolean lenient = true;
    private static final long serialVersionUID = -6045297536011601577L;
    private static Logger LOGGER = LogManager.getLogger(ConfTag.class);
    /** Tag's integer value. -1 == not set */
    private int tag = -1;
    /** Tag's namespace hash (integer) value. -1 == not set */
    private int ns = -1;
    /** Tag's name */
    private String tagname = null;
    /** The tag's namespace object. */
    private ConfNamespace nsObj = null;

    /** The tag's namespace prefix. */
    private String nsPrefix = null;

    /**
     * Creates an empty ConfTag, used by ConfTagDefault.
     */
    protected ConfTag() {
        super();
    }

    /**
     * Returns whenever equality comparisons should be lenient, i.e. if
     * ConfNamespace objects not are available on both sides ignore that
     * property. This is used to allow comparisons between ConfObjects that does
     * not have information about namespaces and ConfObjects that have.<br/>
     * 
     * Default: true
     */
    public boolean isLenient() {
        return lenient;
    }

    /** @see ConfTag#isLenient() */
    public void setLenient(boolean lenient) {
        this.lenient = lenient;
    }

    /**
     * @return The {@link ConfNamespace} for this ConfTag, may be null.
     */
    public ConfNamespace getConfNamespace() {
        return nsObj;
    }

    /**
     * Sets this tags namespace object
     * 
     * @param ns_obj Namespace object
     */
    public void setConfNamespace(ConfNamespace ns_obj) {
        nsObj = ns_obj;
        // A null namespace clears nsObj but leaves ns and nsPrefix as they were.
        if (nsObj != null) {
            // Fills in whichever of name and hash is missing; a tag hash of 0 or below counts as
            // unset here.
            if (tagname == null && tag > 0) {
                tagname = ConfNamespace.hashToString(tag);
            } else if (tagname != null && tag <= 0) {
                tag = ConfNamespace.stringToHash(tagname);
            }
            ns = nsObj.hash();
            nsPrefix = nsObj.prefix();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true; // Same object
        }
        if ((o == null) || (o.getClass() != this.getClass())) {
            return false; // unequal objects
        }

        // variables more easily seen
        ConfTag d = (ConfTag) o;

        // fast compare
        if (tagname != null && d.tagname != null) {

            // fast compare
            if (tagname.equals(d.tagname)) {
                // Names decide when both sides have one; hashes are compared only when a name is
                // missing on either side. Matching names or hashes still need the namespace data
                // to agree.
                return uriEquals(d);
            }
        } else if (tag != -1 && d.tag != -1) {
            if (tag == d.tag) {
                return uriEquals(d);
            }
        }
        // Reached when names differ, hashes differ, or neither a name pair nor a hash pair is
        // available.
        return false;
    }

    private boolean uriEquals(ConfTag d) {

        // URI, namespace hash and prefix are each compared only when both sides have them; any
        // compared mismatch makes the tags unequal.
        boolean equalINnsUri = false;
        boolean equalINns = false;
        boolean equalINprefix = false;

        // URI comparison
        if (this.getURI() != null && d.getURI() != null) {
            if (!this.getURI().equals(d.getURI())) {
                LOGGER.warn(d + " and " + this
                        + " is not equal in nsUri");
                return false;
            } else {
                equalINnsUri = true;
            }
        }

        // equals, ns
        if (this.ns != -1 && d.ns != -1) {
            if (this.ns != d.ns) {
                LOGGER.warn(d + " and " + this
                        + " is not equal in ns");
                return false;
            } else {
                equalINns = true;
            }
        }
        if (this.nsPrefix != null && d.nsPrefix != null) {
            if (!this.nsPrefix.equals(d.nsPrefix)) {
                LOGGER
                        .warn(d + " and " + this
                                + " is not equal in nsPrefix");
                return false;
            } else {
                equalINprefix = true;
            }
        }

        // Lenient mode needs nothing to have been compared; strict mode needs at least one of the
        // three present on both sides and matching.
        if (this.isLenient()) {
            return true;
        } else if (equalINnsUri || equalINns || equalINprefix) {
            return true;
        }

        return false;

    }

    @Override
    public int hashCode() {
        // only what equals() always compares: the name, or else the tag hash
        int hash = 7;
        if (tagname != null) {
            hash = 31 * hash + this.tagname.hashCode();
        } else {
            hash = 31 * hash + this.tag;
        }
        return hash;

    }

    /**
     * Get tag's integer identifier.
     * 
     * @return Hash code for tag, or -1 if it has not been initiated yet.
     */
    public int getTagHash() {
        return tag;
    }

    /**
     * Get tag's namespace integer identifier.
     * 
     * @return Namespace hash code for tag, or -1 if it has not been initiated
     *         yet.
     */
    public int getNSHash() {
        return ns;
    }

    /**
     * @return The tag name, or null if it has not been set.
     */
    public String getTag() {
        return tagname;
    }

    /**
     * @param ns Namespace hash
     * @param tagname The tag name
     */
    public ConfTag(int ns, String tagname) {
        // When the hash matches no known namespace, tag stays -1 and nsPrefix null, so equals()
        // can match only on the name.
        this.nsObj = ConfNamespace.findNamespace(ns, null);
        this.ns = ns;
        this.tagname = tagname;
        if (nsObj != null) {
            this.tag = ConfNamespace.stringToHash(tagname);
            this.nsPrefix = this.nsObj.prefix();
        }

    }

    public ConfTag(String nsURI, int tag) {
        // When the URI is unknown, only the tag hash is set; ns stays -1 and no name is derived.
        this.nsObj = ConfNamespace.findNamespace(nsURI, null);
        this.tag = tag;
        if (nsObj != null) {
            this.nsPrefix = nsObj.prefix();
            this.ns = nsObj.hash();
            this.tagname = ConfNamespace.hashToString(tag);
        }
    }

    /**
     * 
     * @param ns The namespace hash for this tag
     * @param tag Tag's hash
     */
    public ConfTag(int ns, int tag) {
        this.ns = ns;
        this.tag = tag;
        // When the hash matches no known namespace, the name stays null, so the tag prints and
        // encodes by its hashes.
        this.nsObj = ConfNamespace.lookupNamespaceFromHash(ns);
        if (nsObj != null) {
            this.nsPrefix = nsObj.prefix();
            this.tagname = ConfNamespace.hashToString(tag);
        }
    }

    /**
     * @param ns_obj The namespace object for this tag
     * @param tag Tag's hash
     */
    public ConfTag(ConfNamespace ns_obj, int tag) {
        nsObj = ns_obj;
        this.tag = tag;
        if (nsObj != null) {
            this.ns = nsObj.hash();
            this.nsPrefix = nsObj.prefix();
            this.tagname = ConfNamespace.hashToString(tag);
        }
    }

    /**
     * @param ns_obj The namespace object for this tag
     * @param tagName The tag name
     */
    public ConfTag(ConfNamespace ns_obj, String tagName) {
        nsObj = ns_obj;
        this.tagname = tagName;
        // The hash is derived from the name even without a namespace object, so hash-based
        // comparison works either way.
        this.tag = ConfNamespace.stringToHash(tagName);
        if (nsObj != null) {
            this.ns = nsObj.hash();
            this.nsPrefix = nsObj.prefix();
        }
    }

    /**
     * Create a ConfTag from a {@link ConfEObject}.
     * 
     * @param o
     *            {@link ConfEObject} to copy from.
     * @throws ConfException
     */
    public ConfTag(ConfEObject o) throws ConfException {
        try {
            // A list is [NsHash, TagHash] with unsigned hash values, or [Prefix, Name] with the
            // prefix looked up among known namespaces. An empty list leaves ns and tag at -1.
            if (o instanceof ConfEList) {
                ConfEList l = (ConfEList) o;
                if (l.arity() != 0) {
                    if (l.elementAt(0) instanceof ConfELong) {
                        this.ns = hashToInt((ConfELong) l.elementAt(0));
                        this.tag = hashToInt((ConfELong) l.elementAt(1));
                    } else {
                        String ns_str = ((ConfEAtom) l.elementAt(0))
                                .atomValue();
                        String tag_str = ((ConfEAtom) l.elementAt(1))
                                .atomValue();
                        ConfNamespace namespace = ConfNamespace
                                .findNamespaceFromPrefix(ns_str, null);
                        if (namespace == null) {
                            throw new ConfException("unknown namespace: "
                                    + ns_str);
                        } else {
                            this.ns = namespace.hash();
                            this.tag = ConfNamespace.stringToHash(tag_str);
                        }
                    }
                }
            } else {
                // Any other term must be a bare tag hash; ns stays -1.
                this.tag = hashToInt((ConfELong) o);
            }
            this.nsObj = ConfNamespace.findNamespace(this.ns, null);
            if (nsObj != null) {
                tagname = ConfNamespace.hashToString(tag);
                nsPrefix = nsObj.prefix();
            }

        } catch (Throwable e) {
            // Every failure, including an unknown prefix, surfaces as ConfBadTermException with
            // ERR_INTERNAL.
            LOGGER.error("", e); 
            throw new ConfBadTermException("cannot decode tag",
                    ErrorCode.ERR_INTERNAL, e);
        }
    }

    /**
     * 
     * @param tagName The tag name
     */
    public ConfTag(String tagName) {
        this.tagname = tagName;
    }

    /**
     * 
     * @param nsPrefix The namespace prefix
     * @param tagName The tag name
     */
    public ConfTag(String nsPrefix, String tagName) {
        this.tagname = tagName;
        this.nsPrefix = nsPrefix;
    }

    /**
     * Get the prefix. If ConfNamespace has been set during the session this
     * holds the namespace prefix.
     * 
     * @return The namespace prefix
     */
    public String getPrefix() {
        return nsPrefix;
    }

    /**
     * Get the namespace URI from the namespace object, if one is set.
     * 
     * @return The namespace URI, or null
     */
    public String getURI() {
        if (this.nsObj != null) {
            return this.nsObj.uri();
        }
        return null;
    }

    /**
     * Get string representation of this ConfObject's value. If the tag name
     * has not been set the integer hashes are used.
     * 
     * @return Tag string, on the form "prefix:tagName", "tagName",
     *         "nsHash:tagHash" or "tagHash".
     */
    @Override
    public String toString() {
        return toString(-1);
    }

    /**
     * Get string representation of the ConfTag.
     * 
     * @param prev_ns integer namespace identifier of previous tag.
     * @return A string representation of this tag.
     */
    String toString(int prev_ns) {
        // prefix for namespace if any
        if (tagname != null) {
            // The prefix is left out when this tag shares the previous tag's namespace, as in a
            // path; toString() passes -1.
            if ((nsPrefix != null) && (ns != prev_ns)) {
                return nsPrefix + ":" + tagname;
            } else {
                return tagname;
            }
        } else {
            return ((ns == -1) ? (tag + "") : (ns + ":" + tag));
        }
    }

    /**
     * Get string representation of the ConfTag.
     * 
     * @param prevNsObj
     *            Previous namespace object.
     * @return A string representation of this tag.
     */
    String toString(ConfNamespace prevNsObj) {
        // prefix for namespace if any
        if (tagname != null) {
            if (nsObj != null) {
                // URIs are compared, not hashes; without a namespace object the bare name is
                // returned.
                if (prevNsObj != null
                        && nsObj.uri().equals(prevNsObj.uri())) {
                    return tagname;
                } else {// concat prefix
                    return nsPrefix + ":" + tagname;
                }
            } else { // no obj
                return tagname;
            }
        } else {
            if (prevNsObj != null) {
                return ConfNamespace.hashToString(tag);
            } else {
                return ns + ":" + tag;
            }
        }
    }

    @Override
    public ConfEObject encode() {
        if (tagname != null) {// use tag name

            ConfEObject el;
            // With a prefix the tag goes out as a two-element list marked improper via
            // setProper(false); otherwise the name alone is sent as an atom.
            if (nsPrefix != null) {
                el = new ConfEList(new ConfEObject[] {
                        new ConfEAtom(nsPrefix), new ConfEAtom(tagname) });
                ((ConfEList) el).setProper(false);
            } else {
                el = new ConfEAtom(tagname);
            }

            return el;

        } else if (ns > 0) {
            // Only a positive namespace hash is sent; -1 and any negative value from hashToInt
            // fall to the bare tag hash.
            ConfEList l = new ConfEList(new ConfEObject[] {
                    new ConfELong(ConfTag.hashToLong(ns)),
                    new ConfELong(ConfTag.hashToLong(tag)) });
            l.setProper(false);
            return l;
        } else {
            return new ConfELong(ConfTag.hashToLong(tag));
        }
    }

    /**
     * Encodes the tag using the namespace URI instead of the prefix.
     * 
     * @return ConfEObject
     */
    public ConfEObject encodeIKP() {
        if (tagname != null) {
            ConfEObject el;
            // Same shapes as encode(), but the namespace URI replaces the prefix; without a
            // namespace object the name goes out alone.
            if (this.getURI() != null) {
                el = new ConfEList(new ConfEObject[] {
                        new ConfEAtom(this.getURI()), new ConfEAtom(tagname) });
                ((ConfEList) el).setProper(false);
            } else {
                el = new ConfEAtom(tagname);
            }

            return el;

        } else if (ns > 0) {
            ConfEList l = new ConfEList(new ConfEObject[] {
                    new ConfELong(ConfTag.hashToLong(ns)),
                    new ConfELong(ConfTag.hashToLong(tag)) });
            l.setProper(false);
            return l;
        } else {
            return new ConfELong(ConfTag.hashToLong(tag));
        }
    }

    /**
     * Converts a signed int hash to its unsigned long value.
     * 
     * @param hash
     *            int
     * @return long
     */
    public static long hashToLong(int hash) {
        // Example: -1 becomes 4294967295 and 5 stays 5, so hashes are sent unsigned.
        return ((hash >= 0) ? hash : (4294967296L + hash));
    }

    /**
     * Converts an unsigned hash to a signed int.
     * 
     * @param hash
     *            ConfELong
     * @return int
     */
    public static int hashToInt(ConfELong hash) {
        return hashToInt(hash.longValue());
    }

    /**
     * Converts an unsigned hash to a signed int.
     * 
     * @param hash
     *            long
     * @return int
     */
    public static int hashToInt(long hash) {
        // Inverse of hashToLong: 4294967295 becomes -1; values below 2147483647 are kept as they
        // are.
        return (int) ((hash < 2147483647) ? hash : (hash - 4294967296L));
    }
}
