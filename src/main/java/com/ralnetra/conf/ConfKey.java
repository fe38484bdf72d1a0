package com.ralnetra.conf;

import com.ralnetra.maapi.MaapiSchemas;
import com.ralnetra.proto.ConfEList;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfETuple;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The ConfKey class is not a base type in the type hierarchy. It is used
 * to represent a part of a list key that may be a composite of several other
 * base types. A keypart can consist of one or more leaves
 * 
 */
public class ConfKey extends ConfObject implements Cloneable, Serializable {

    /**
     * Fixed serial form identifier; changing it makes previously serialized keys fail to
     * deserialize.
     */
    private static final long serialVersionUID = 8738843553290203429L;

    /**
     * May stay null: the array constructor given null and the term constructor given an empty
     * tuple both leave it unset. Every accessor below treats null as a zero-length key.
     */
    private ConfObject[] elems;

    private static Logger log = LogManager.getLogger(ConfKey.class);

    /**
     * Single-leaf key; the element is stored as given.
     */
    public ConfKey(ConfObject o) {
        elems = new ConfObject[1];
        elems[0] = o;
    }

    /**
     * The array is copied, so later changes to the caller's array do not alter the key. A null
     * array leaves the key with no elements.
     */
    public ConfKey(ConfObject[] l){
        if (l != null) {
            elems = new ConfObject[l.length];
            System.arraycopy(l, 0, elems, 0, l.length);
        }
    }

    /**
     * Any failure here, including a term that is not a ConfETuple or an element that fails to
     * decode, is logged and rethrown as ConfBadTermException with ERR_BADTYPE.
     */
    public ConfKey(ConfEObject o) throws ConfException{
        ConfETuple t;
        try {
            t = (ConfETuple) o;
            if (t.arity() > 0){
                ConfEObject[] tuple = t.elements();
                elems = new ConfObject[t.arity()];
                for (int i = 0; i < elems.length; i++)
                    elems[i] = decode(tuple[i]);
            }
        } catch (Throwable e) {
            log.error("need proper tuple to mk key", e);
            throw new ConfBadTermException("need proper tuple to mk key",
                    ErrorCode.ERR_BADTYPE, e);
        }
    }

    /**
     * An index past the end, or a key with no elements, yields null instead of throwing.
     */
    public ConfObject elementAt(int i) {
        if (elems == null || (elems.length <= i)) {
            return null;
        }
        return this.elems[i];
    }

    /**
     * Returns a copy, so callers cannot change the key through it; null when the key has no
     * elements.
     */
    public ConfObject[] elements() {
        if (elems == null) {
            return null;
        }
        final ConfObject[] res = new ConfObject[elems.length];
        System.arraycopy(elems, 0, res, 0, elems.length);
        return res;
    }

    public int length() {
        if (elems == null) {
            return 0;
        }
        return elems.length;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Exact class match, so a subclass instance never equals a plain ConfKey.
        if ((o == null) || (o.getClass() != this.getClass())) {
            return false;
        }
        try {
            final ConfKey l = (ConfKey) o;
            if (l.length() != length()) {
                return false;
            }
            final ConfObject[] oe = l.elements();

            // Both keys are empty here, because the lengths already matched.
            if (oe == null) {
                return true;
            }

            for (int i = 0; i < oe.length; i++) {
                if (!this.elems[i].equals(oe[i])) {
                    return false;
                }
            }

        } catch (final ClassCastException e) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Length is mixed in first, keeping this consistent with equals, which also compares
        // length before elements.
        hash = 31 * hash + length();
        for (int i = 0; i < length(); i++) {
            hash = 31 * hash + elems[i].hashCode();
        }
        return hash;
    }

    protected String toString(boolean strictQuotation) {
        String res = "{";
        if (elems == null) {
            return "{}";
        }
        for (int i = 0; i < elems.length; i++) {
            String val = elems[i].toString();
            // Only buffer, binary and object-ref values are quoted. The others print raw,
            // separated by single spaces, as in "{a b}".
            if (elems[i] instanceof ConfBuf || elems[i] instanceof ConfBinary ||
                elems[i] instanceof ConfObjectRef) {
                val = ConfPath.quoteString(val, strictQuotation);
            }
            if (i > 0) {
                res = res + " ";
            }
            res = res + val;
        }
        res = res + "}";
        return res;
    }

    /**
     * Returns the key as a string, with string-like values strictly quoted.
     *
     * @return the strictly quoted key string
     */
    public String toStrictlyQuotedString() {
        return toString(true);
    }

    @Override
    public String toString() {
        return toString(false);
    }

    @Override
    public ConfEObject encode() {
        // An empty key encodes as an empty ConfEList rather than an empty tuple.
        if (elems == null) {
            return new ConfEList();
        }
        final ConfEObject[] list = new ConfEObject[elems.length];
        for (int i = 0; i < elems.length; i++) {
            list[i] = this.elems[i].encode();
        }
        return new ConfETuple(list);
    }

    /**
     * This method sets CSType to each ConfEnumeration object belonging to the ConfKey.
     * CSType is needed for proper encoding/decoding to/from Maapi.
     *
     * @param path
     */
    public void setPath(InstancePath path){
        // Create a list of the indices of the ConfEnumeration objects
        // in the ConfKey
        List<Integer> enumKeyIndices = new ArrayList<Integer>();
        for (int i = 0; i < length(); i++) {
            if (elems[i] instanceof ConfEnumeration) {
                enumKeyIndices.add(i);
            }
        }

        // Nothing needs a schema type, so the path's schema node is never looked up.
        if (enumKeyIndices.isEmpty())
            return;

        MaapiSchemas.CSNode listCSNode = path.getCSNode();
        if (listCSNode == null) {
            return;
        }

        // A leaf-list entry is keyed by its single value, so only element 0 can be the
        // enumeration.
        if (listCSNode.isLeafList()) {
            ((ConfEnumeration)elems[0]).setCSType(listCSNode.getType());
        } else {
            // Get a list of the leafs in the key of the list-entry
            List<MaapiSchemas.CSNode> listKeys = listCSNode.getKeys();
            // Key elements map to the list's key leaves by position, so this needs exactly one key
            // leaf per element.
            if (listKeys != null && listKeys.size() == length()) {
                // For each ConfEnumeration object in the key, set the correct type
                // by finding the corresponding CSType in the key leaf list
                for (Integer index : enumKeyIndices) {

                    // Get the type
                    MaapiSchemas.CSType type = listKeys.get(index).getType();

                    // Set the type for the object by calling setCSType
                    ((ConfEnumeration) elems[index]).setCSType(type);
                }
            } else {
                // Couldn't retrieve the CSNodes for the containing list. This
                // will of course make decoding of ConfEnumeration type to Maapi values
                // later on fail horribly, and we won't be able to tell exactly why.
                // Thus, print an error message if in debug mode.
                log.debug("Error setting path for ConfKey: the path does not point"
                    + "to the correct list or leaf-list node");
            }

        }

    }
}
