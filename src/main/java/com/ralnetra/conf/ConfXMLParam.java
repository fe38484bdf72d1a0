package com.ralnetra.conf;

import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfEList;
import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfETuple;

import java.util.ArrayList;
import java.util.List;

/**
 * One element of a tagged value array: a start tag (ConfXMLParamStart),
 * a stop tag (ConfXMLParamStop), a leaf without a value (ConfXMLParamLeaf)
 * or a leaf with a value (ConfXMLParamValue). An array of them describes
 * a subtree, like an XML document, and is used to read and write many
 * values in one request.
 * <p>
 * On the wire an array is a list of <code>{Tag, V}</code> tuples. Tag is
 * <code>[NsHash|TagHash]</code> (hashed form, HKP) or
 * <code>[NsUri|Name]</code> with atoms (URI form, IKP, used by CDB upgrade
 * sessions). V is the atom <code>start</code>, <code>stop</code> or
 * <code>leaf</code>, or a value term.
 */
public abstract class ConfXMLParam extends ConfObject {
    private static final long serialVersionUID = -3452098411745923021L;

    /**
     * The namespace hash is fixed at construction. The tag name and tag hash are filled in lazily
     * from each other, and a tagHash of -1 means the hash is not yet known.
     */
    private final int nsHash;
    private int tagHash;
    private String tag;

    /**
     * @param nsHash namespace hash
     * @param tagHash tag hash
     */
    protected ConfXMLParam(int nsHash, int tagHash) {
        this.nsHash = nsHash;
        this.tagHash = tagHash;
    }

    /**
     * @param ns namespace of the tag
     * @param tag tag name
     */
    protected ConfXMLParam(ConfNamespace ns, String tag) {
        this.nsHash = ns.hash();
        // -1 marks the hash as unknown until tagHash() computes it from the name.
        this.tagHash = -1;
        this.tag = tag;
    }

    ConfXMLParam(int nsHash, int tagHash, String tag) {
        this.nsHash = nsHash;
        this.tagHash = tagHash;
        this.tag = tag;
    }

    /**
     * @return the tag name (looked up from the tag hash in the loaded
     *         schemas when the param was made from hashes)
     */
    public String getTag() {
        // Looks the name up once and caches it. If the lookup fails, null is returned, nothing is
        // cached and the lookup runs again on the next call.
        if (tag == null && tagHash != -1) {
            try {
                tag = ConfNamespace.hashToString(tagHash);
            } catch (RuntimeException e) {
                return null;
            }
        }
        return tag;
    }

    /**
     * @return the namespace hash of the tag
     */
    public Integer getNSHash() {
        return nsHash;
    }

    /**
     * @return the value of a ConfXMLParamValue, null for other params
     */
    public ConfObject getValue() {
        return null;
    }

    int tagHash() {
        // Computed from the name on first use and cached.
        if (tagHash == -1 && tag != null) {
            tagHash = ConfNamespace.stringToHash(tag);
        }
        return tagHash;
    }

    /** The V part of the {Tag, V} tuple. */
    abstract ConfEObject valueTerm();

    ConfEObject hashedTag() {
        ConfEList l = new ConfEList(new ConfEObject[] {
                new ConfELong(ConfTag.hashToLong(nsHash)),
                new ConfELong(ConfTag.hashToLong(tagHash())) });
        // Improper list, so the term is the cons [NsHash|TagHash], not a two-element list.
        l.setProper(false);
        return l;
    }

    ConfEObject uriTag() {
        ConfNamespace ns = ConfNamespace.findNamespace(nsHash, null);
        String name = getTag();
        // Falls back to the hashed form when the namespace or name is not found, so one list can
        // mix both tag forms.
        if (ns == null || name == null) {
            return hashedTag();
        }
        ConfEList l = new ConfEList(new ConfEObject[] {
                new ConfEAtom(ns.uri()), new ConfEAtom(name) });
        l.setProper(false);
        return l;
    }

    /**
     * Encode this param as <code>{[NsHash|TagHash], V}</code>.
     *
     * @return the term
     */
    @Override
    public ConfEObject encode() {
        return new ConfETuple(new ConfEObject[] {hashedTag(), valueTerm()});
    }

    /**
     * Encode an array of params (hashed tags).
     *
     * @param params the params
     * @return a list of <code>{[NsHash|TagHash], V}</code>
     */
    public static ConfEObject encode(ConfXMLParam[] params) {
        return encodeHKP(params);
    }

    /**
     * Encode an array of params with hashed tags.
     *
     * @param params the params
     * @return a list of <code>{[NsHash|TagHash], V}</code>
     */
    public static ConfEObject encodeHKP(ConfXMLParam[] params) {
        ConfEObject[] arr = new ConfEObject[params.length];
        for (int i = 0; i < params.length; i++) {
            arr[i] = params[i].encode();
        }
        return new ConfEList(arr);
    }

    /**
     * Encode an array of params with hashed tags.
     *
     * @param mountId mount id of the path the params are relative to
     *        (tag hashes are the same in every mount, so it is not needed)
     * @param params the params
     * @return a list of <code>{[NsHash|TagHash], V}</code>
     */
    public static ConfEObject encodeHKP(List<String> mountId,
                                        ConfXMLParam[] params) {
        // Tag hashes do not depend on the mount, so the mount id is ignored.
        return encodeHKP(params);
    }

    /**
     * Encode an array of params with namespace URI and tag name atoms,
     * as used by CDB upgrade sessions.
     *
     * @param mountId mount id of the path the params are relative to
     * @param params the params
     * @return a list of <code>{[NsUri|Name], V}</code>
     */
    public static ConfEObject encodeIKP(List<String> mountId,
                                        ConfXMLParam[] params) {
        ConfEObject[] arr = new ConfEObject[params.length];
        for (int i = 0; i < params.length; i++) {
            arr[i] = new ConfETuple(new ConfEObject[] {
                    params[i].uriTag(), params[i].valueTerm()});
        }
        return new ConfEList(arr);
    }

    /**
     * Decode a list of <code>{Tag, V}</code> tuples. A tag is
     * <code>[NsHash|TagHash]</code>, <code>[NsUri|Name]</code> or a bare
     * TagHash (namespace of the enclosing start tag).
     *
     * @param term the list
     * @return the params
     * @throws ConfException if the term is not a param list
     */
    public static ConfXMLParam[] decodeParams(ConfEObject term)
        throws ConfException {
        if (!(term instanceof ConfEList)) {
            throw new ConfBadTermException("not a param list: " + term,
                                           ErrorCode.ERR_BADTYPE, null);
        }
        ConfEList list = (ConfEList) term;
        List<ConfXMLParam> res = new ArrayList<ConfXMLParam>();
        // Namespaces of the open start tags; a bare TagHash takes the innermost one.
        List<Integer> nsStack = new ArrayList<Integer>();
        // With no open start tag, a bare TagHash takes the previous element's namespace, or -1 for
        // the first element.
        int prevNs = -1;
        for (int i = 0; i < list.arity(); i++) {
            ConfEObject e = list.elementAt(i);
            try {
                ConfETuple t = (ConfETuple) e;
                ConfEObject et = t.elementAt(0);
                int ns;
                int tagHash = -1;
                String name = null;
                if (et instanceof ConfEList) {
                    ConfEList tl = (ConfEList) et;
                    if (tl.elementAt(0) instanceof ConfEAtom) {
                        String uri = ((ConfEAtom) tl.elementAt(0)).atomValue();
                        name = ((ConfEAtom) tl.elementAt(1)).atomValue();
                        ConfNamespace nso = ConfNamespace.findNamespace(uri, null);
                        // An unknown URI gives namespace -1; the tag name from the atom is still
                        // kept.
                        ns = nso == null ? -1 : nso.hash();
                    } else {
                        ns = ConfTag.hashToInt((ConfELong) tl.elementAt(0));
                        tagHash = ConfTag.hashToInt((ConfELong) tl.elementAt(1));
                    }
                } else {
                    ns = nsStack.isEmpty() ? prevNs
                        : nsStack.get(nsStack.size() - 1);
                    tagHash = ConfTag.hashToInt((ConfELong) et);
                }
                // Remembered for a later bare tag outside any start tag.
                prevNs = ns;
                ConfEObject v = t.elementAt(1);
                String atom = v instanceof ConfEAtom
                    ? ((ConfEAtom) v).atomValue() : null;
                if ("start".equals(atom)) {
                    res.add(new ConfXMLParamStart(ns, tagHash, name));
                    nsStack.add(ns);
                } else if ("stop".equals(atom)) {
                    res.add(new ConfXMLParamStop(ns, tagHash, name));
                    // A stop with no open start is still added to the result, and decoding goes on
                    // without failing.
                    if (!nsStack.isEmpty()) {
                        nsStack.remove(nsStack.size() - 1);
                    }
                } else if ("leaf".equals(atom)) {
                    res.add(new ConfXMLParamLeaf(ns, tagHash, name));
                } else {
                    // Any V other than the three atoms, including other atoms, is decoded as a
                    // value.
                    res.add(new ConfXMLParamValue(ns, tagHash, name,
                                                  ConfObject.decode(v)));
                }
            } catch (ConfException ex) {
                // Errors from decoding the value pass through unchanged. Casts, indexes and other
                // runtime failures on a malformed element become a bad-term error naming that
                // element.
                throw ex;
            } catch (RuntimeException ex) {
                throw new ConfBadTermException("bad param " + e,
                                               ErrorCode.ERR_BADTYPE, ex);
            }
        }
        return res.toArray(new ConfXMLParam[0]);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o == null || o.getClass() != getClass()) {
            return false;
        }
        ConfXMLParam p = (ConfXMLParam) o;
        if (nsHash != p.nsHash) {
            return false;
        }
        String a = getTag();
        String b = p.getTag();
        // Names are compared when both sides have them, otherwise hashes; this may compute a hash
        // from a name.
        if (a != null && b != null) {
            if (!a.equals(b)) {
                return false;
            }
        } else if (tagHash() != p.tagHash()) {
            return false;
        }
        ConfObject va = getValue();
        ConfObject vb = p.getValue();
        // Values matter only for params that carry one; other kinds are null on both sides.
        return va == null ? vb == null : va.equals(vb);
    }

    @Override
    public int hashCode() {
        // Uses only the class and the namespace, which equal params always share. Tags may compare
        // by name for one pair and by hash for another.
        return 31 * getClass().hashCode() + nsHash;
    }

    @Override
    public String toString() {
        String name = getTag();
        if (name == null) {
            // Params whose name cannot be found print as nsHash:tagHash.
            name = nsHash + ":" + tagHash;
        }
        return getClass().getSimpleName() + "[" + name
            + (getValue() != null ? "=" + getValue() : "") + "]";
    }
}
