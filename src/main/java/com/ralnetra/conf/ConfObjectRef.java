package com.ralnetra.conf;

import com.ralnetra.maapi.Maapi;
import com.ralnetra.maapi.MaapiException;
import com.ralnetra.maapi.MaapiSchemas;
import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfEList;
import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfETuple;

import java.io.Serializable;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ConfValue object reference. The reference can be stored as a list of ConfKeys
 * and tags or as an XPath expression.
 */
public class ConfObjectRef
        extends ConfValue
        implements Cloneable, Serializable, Comparable<ConfObjectRef> {
    private static final long serialVersionUID = 5498424613651134903L;

    private String theXPath;
    private static Logger LOGGER = LogManager.getLogger(ConfObjectRef.class);
    /**
     * May be null. equals, hashCode, toString, encode and compareTo all handle the null case.
     */
    private ConfObject[] elems; /* elems array starts with lowest item */

    /**
     * Create a ConfObjectRef from a list of ConfObjects. The last
     * (top level node) in the list must be in the first position in
     * the array. And the last term is a ConfTag.
     * @param elems array of ConfObjects.
     */
    public ConfObjectRef(final ConfObject[] elems) {
        this.elems = elems;
    }

    /**
     * Create a ConfObjectRef from an erlang ConfEObject.
     * @param o erlang encoded object reference.
     * @exception ConfException
     */
    public ConfObjectRef(final ConfEObject o) throws ConfException {
        // Elements are walked from the last (top-level) to the first so that the namespace hash
        // carried in a [Ns|Tag] element applies to the plain tags deeper in the path.
        try {
            final ConfEObject[] list = ((ConfEList)o).elements();
            if (list == null) {
                this.elems = null;
                return;
            }
            String nstag = "";
            int nstagi = 0;
            this.elems = new ConfObject[list.length];
            for (int i =this.elems.length-1; i >= 0; i--) {
                final ConfEObject e = list[i];
                // A bare integer is a tag hash in the namespace last seen.
                if (e instanceof ConfELong) {
                    final ConfELong lval = (ConfELong)e;
                    this.elems[i] = new ConfTag(nstagi, ConfTag.hashToInt(lval));
                } else if (e instanceof com.ralnetra.proto.ConfEAtom) {
                    final ConfEAtom aval = (ConfEAtom)e;
                    this.elems[i] = new ConfTag(nstagi, aval.atomValue());
                } else if (e instanceof ConfEList) {
                    final ConfEList l = (ConfEList)e;
                    // If the namespace atom is not found, nstagi keeps the previous hash.
                    if (l.elementAt(0) instanceof ConfEAtom) {
                        nstag = ((ConfEAtom)l.elementAt(0)).atomValue();
                        final ConfNamespace namespace =
                            ConfNamespace.findNamespace(nstag, null);
                        if (namespace != null) {
                            nstagi = namespace.hash();
                        }
                        this.elems[i] = new ConfTag(e);
                    } else if (l.elementAt(0) instanceof ConfELong) {
                        nstagi =
                            ConfTag.hashToInt((ConfELong)l.elementAt(0));
                        this.elems[i] = new ConfTag(e);
                    }
                } else if (e instanceof ConfETuple) {
                    //List instance
                    final ConfObject [] listPathElems =
                        Arrays.copyOfRange(elems, i+1, elems.length);
                    final ConfPath listPath = new ConfPath(listPathElems);
                    this.elems[i] = new ConfKey(e);
                    ((ConfKey)this.elems[i]).setPath(listPath);

                } else {
                    LOGGER.error("cannot mk oref");
                    throw new ConfBadTermException("cannot mk oref",
                                                   ErrorCode.ERR_BADTYPE,
                                                   new IllegalArgumentException());
                }
            }
        } catch (final Throwable e) {
            LOGGER.error("need list to mk oref");
            throw new ConfBadTermException("need list to mk oref",
                                           ErrorCode.ERR_BADTYPE, e);
        }
    }

    /**
     * Create a ConfObjectRef from an XPath string. Since the
     * namespace prefix used for tags in the XPath string are local to
     * each opened session, this string representation is not used by
     * the library when emitting messages. The representation here is
     * just provided for logging purposes.
     * @param xpath XPath string.
     * @exception ConfException
     */
    public ConfObjectRef(final String xpath) throws ConfException {
        final ConfXPath xp = new ConfXPath(xpath);
        this.theXPath = xpath;
        this.elems = xp.getKP();
    }

    /**
     * While initially resolving XPath expression, a CB may be needed to look up what mount point behind is.
     * Create a ConfObjectRef from an XPath string. Since the
     * namespace prefix used for tags in the XPath string are local to
     * each opened session, this string representation is not used by
     * the library when emitting messages. The representation here is
     * just provided for logging purposes.
     * @param xpath String XPath string.
     * @param mountGetter Callback to obtain a mount point id.
     * @exception ConfException
     */
    public ConfObjectRef(final String xpath, MountIdInterface mountGetter) throws ConfException {
        final ConfXPath xp = new ConfXPath(xpath, mountGetter);
        this.theXPath = xpath;
        this.elems = xp.getKP();
    }

    /**
     * Create a ConfObjectRef from a ConfPath.
     * @param path Path to object.
     * @exception ConfException
     */
    public ConfObjectRef(final ConfPath path) throws ConfException {
        // Only absolute paths are accepted; a relative one fails with ERR_BADPATH.
        if (path.isRel()) {
            throw new ConfException("Object ref path is relative",
                                    ErrorCode.ERR_BADPATH);
        }
        this.elems = path.getKP();
    }

    public boolean equals(final Object o) {
        if (o == this)
            return true;
        if ((o == null) || (o.getClass() != this.getClass()))
            return false;
        final ConfObject[] oelems = ((ConfObjectRef)o).getElems();
        // Two refs with null elems are equal, while null and non-null are not. theXPath is not
        // compared.
        if (this.elems == null || oelems == null)
            return this.elems == oelems;
        if (oelems.length != this.elems.length)
            return false;
        for (int i =0; i < oelems.length; i++) {
            if (!this.elems[i].equals(oelems[i])) return false;
        }
        return true;
    }

    /**
     * Only elems is hashed, matching equals; null elems give 7.
     */
    public int hashCode() {
        int hash = 7;
        for (int i = 0; this.elems != null && i < this.elems.length; i++) {
            hash = hash * 31 + this.elems[i].hashCode();
        }
        return hash;
    }

    /**
     * Get the list of ConfObjects that constitutes this
     * ConfObjectRef.
     * @return copy of the array of ConfObjects, or null.
     */
    public ConfObject[] getElems() {
        if (this.elems == null) return null;
        final ConfObject[] res = new ConfObject[this.elems.length];
        System.arraycopy(this.elems, 0, res, 0, res.length);
        return res;
    }

    public String toString() {
        if (this.elems == null) return "";
        String res = "";
        String XPathres = "";
        ConfTag lastTag =  null;
        for (int i = this.elems.length-1; i >= 0; i--) {
            if (this.elems[i] instanceof ConfKey) {
                final ConfKey key = (ConfKey)this.elems[i];
                try {
                        // The key predicate needs the list's schema node. It is looked up under
                        // the last tag's URI and the plain path so far, then retried under the
                        // top-level tag's URI.
                        MaapiSchemas.CSNode listNode = Maapi.getSchemas().
                            findCSNode((MountIdInterface)null, lastTag.getURI(), res);
                        if (listNode == null) {
                            if (!(this.elems[this.elems.length-1] instanceof ConfTag))
                                throw new MaapiException("Could not find CSNode"+
                                        "for tag for " + lastTag);
                            ConfTag topTag = (ConfTag)elems[this.elems.length-1];
                            listNode = Maapi.getSchemas().findCSNode((MountIdInterface)null, topTag.getURI(), res);
                        }
                        int j = 0;
                        if (listNode.getNodeInfo().getKeys() != null) {
                            for (int keyHash : listNode.getNodeInfo().
                                    getKeys()) {
                                final String keyName =
                                    Maapi.getSchemas().hashToString(keyHash);
                                // Each key becomes a predicate; with prefix p, key name k and
                                // value v this gives [p:k='v'].
                                XPathres += "["  +
                                    ConfNamespace.findNamespace(listNode.
                                            getNSHash(), null).prefix() +
                                    ":" + keyName + "='" + key.elementAt(j++) + "']";
                            }
                            res += this.elems[i].toString();
                        } else {
                            res += this.elems[i].toString();
                            XPathres += this.elems[i].toString();
                        }
                } catch (final MaapiException ee) {
                    if(LOGGER.isInfoEnabled()) {
                        LOGGER.info("", ee);
                    }
                }
            }
            else if (this.elems[i] instanceof ConfValue) {
                XPathres += "[.='" + this.elems[i] + "']";
            }
            else {
                res += "/" + this.elems[i].toString();
                XPathres += "/" + this.elems[i].toString();
                lastTag = ((ConfTag)this.elems[i]);
            }
        }
        // Only the XPath form is returned; res is used just for the schema lookups.
        return XPathres;
    }

    /**
     * Encode this instance to an erlang encoded term which a C process
     * can understand. Erlang lists of pairs (ConfTag[erlang]) are used
     * as the internal representation.
     * @return Erlang ConfEObject representation of this path.
     */
    public ConfEObject encode() {
        // Null elems encode to a bare empty list, not to the type 34 tuple.
        if (this.elems == null) return new ConfEList();
        final ConfEObject[] list = new ConfEObject[this.elems.length];
        // The namespace of the previous tag is cached while walking top down. A tag whose
        // namespace differs from that one is sent as the improper list [NsHash|TagHash], otherwise
        // as a bare TagHash. For example, /a:x/a:y/b:z sends [Na|x], y, [Nb|z]. The decoding
        // constructor relies on this top-down order to carry the namespace forward.
        int nstag = -1; // previous nstag, used as cache
        for (int i = list.length-1; i >= 0; i--) {
            final ConfObject o = this.elems[i];
            if (o instanceof ConfTag) {
                final ConfTag tag = (ConfTag)o;
                if (tag.getNSHash() != nstag) {
                    final int taghash =
                        ConfNamespace.stringToTag(tag.getTag(), null);
                    final ConfEList l = new
                        ConfEList(new ConfEObject[] {
                            new ConfELong(ConfTag.hashToLong(tag.getNSHash())),
                            new ConfELong(ConfTag.hashToLong(taghash))});
                    l.setProper(false);
                    nstag = tag.getNSHash();
                    list[i] = l;
                } else {
                    list[i] = new
                        ConfELong(ConfTag.hashToLong(ConfNamespace.stringToTag(
                                                         tag.getTag(), null)));
                }
            }
            else if (this.elems[i] instanceof ConfKey) {
                final ConfKey key = (ConfKey)this.elems[i];
                final ConfObject [] keylist = key.elements();
                final ConfEObject [] enclist = new ConfEObject[keylist.length];
                for (int j =0; j<keylist.length; j++){
                    enclist[j] = keylist[j].encode();
                }
                // A key becomes a tuple of its encoded values, which the decoding constructor
                // recognises as a ConfETuple.
                list[i] = new ConfETuple(enclist);
            }
            else {
                list[i] = this.elems[i].encode();
            }
        }

        // The type number 34 is the one ConfObject.decode maps back to ConfObjectRef.
        return new
            ConfETuple(new ConfEObject[] { new ConfELong(34L),
                                   new ConfEList(list)});
    }

    /**
     * Elements are compared from elems[0] onward, and null elems count as length 0. If all shared
     * elements are equal, the shorter ref sorts first, so lengths 2 and 3 give -1.
     */
    public int compareTo(final ConfObjectRef o) {
        final int len = this.elems == null ? 0 : this.elems.length;
        final int lenb = o.elems == null ? 0 : o.elems.length;
        int i;
        for (i = 0; i < len; i++) {
            ConfObject a = null;
            ConfObject b = null;
            a = this.elems[i];
            if (i < lenb) b = o.elems[i];
            else return 1;
            final int res = ConfValue.compare(a,b);
            if (res != 0) return res;
        }
        if (i == lenb) return 0;
        else return -1;
    }
}
