package com.ralnetra.proto;

import java.io.Serializable;

/**
 * An Erlang tuple: a fixed number of terms.
 *
 */
public class ConfETuple extends ConfEObject implements Serializable, Cloneable {

    private static final long serialVersionUID = 4327893287016924718L;

    private ConfEObject[] elems;

    /**
     * Construct a tuple holding the terms of an array.
     *
     * @param elems
     *            The elements of the tuple (null gives the empty tuple)
     */
    public ConfETuple(ConfEObject[] elems) {
        // A null array gives the empty tuple; any other array is kept, not copied, so the caller's
        // later changes show through.
        this.elems = elems == null ? new ConfEObject[0] : elems;
    }

    /**
     * Construct a tuple from a ConfInputStream.
     *
     * @param buf
     *            The ConfInputStream to read
     * @throws ConfEDecodeException
     *             When the next term is not a tuple or is incomplete
     */
    public ConfETuple(ConfInputStream buf) throws ConfEDecodeException {
        int arity = buf.read_tuple_head();
        // Sized by the arity from the stream; a small tuple allows up to 255 elements.
        elems = new ConfEObject[arity];
        for (int i = 0; i < arity; i++) {
            elems[i] = buf.read_any();
        }
    }

    /**
     * The number of elements in the tuple.
     *
     * @return The arity of the tuple
     */
    public int arity() {
        return elems.length;
    }

    /**
     * Returns an element of the tuple.
     *
     * @param i
     *            The index of the element (0 is the first)
     * @return The element, or <code>null</code> when <code>i</code> is out
     *         of range
     */
    public ConfEObject elementAt(int i) {
        if (i < 0 || i >= elems.length) {
            return null;
        }
        return elems[i];
    }

    /**
     * Returns the elements of the tuple as a new array.
     *
     * @return The elements
     */
    public ConfEObject[] elements() {
        // Always a new array, empty for the empty tuple, unlike ConfEList.elements which returns
        // null.
        return elems.clone();
    }

    /**
     * A text form of the tuple, e.g. "{a,1,"x"}".
     */
    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("{");
        for (int i = 0; i < elems.length; i++) {
            if (i > 0) {
                s.append(",");
            }
            // A null element prints as null.
            s.append(elems[i]);
        }
        return s.append("}").toString();
    }

    @Override
    public void encode(ConfOutputStream buf) {
        buf.write_tuple_head(elems.length);
        for (ConfEObject e : elems) {
            buf.write_any(e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof ConfETuple)) {
            return false;
        }
        ConfETuple t = (ConfETuple) o;
        if (t.elems.length != elems.length) {
            return false;
        }
        for (int i = 0; i < elems.length; i++) {
            // Null elements are allowed and match only null.
            if (elems[i] == null ? t.elems[i] != null
                : !elems[i].equals(t.elems[i])) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 11;
        for (ConfEObject e : elems) {
            // A null element hashes as 0, matching equals.
            hash = 31 * hash + (e == null ? 0 : e.hashCode());
        }
        return hash;
    }

    @Override
    public Object clone() {
        ConfETuple t = (ConfETuple) super.clone();
        // Copies the array but shares the elements.
        t.elems = elems.clone();
        return t;
    }
}
