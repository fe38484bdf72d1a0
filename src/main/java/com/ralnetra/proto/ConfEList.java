package com.ralnetra.proto;

import java.io.Serializable;

/**
 * ConfEList is the root class for Erlang Lists, i.e. both proper and improper
 * lists. It contains an array of ConfEObjects, which can themselves be any
 * Erlang type including lists. For an improper list the tail is stored as the
 * last element of the array.
 *
 */
public class ConfEList extends ConfEObject
    implements Serializable, Cloneable {

    static final long serialVersionUID = 5999112769036676548L;

    /**
     * Null stands for the empty list, since no constructor here stores an empty array. For an
     * improper list the last slot holds the tail.
     */
    private ConfEObject[] elems = null;
    private boolean proper = true;

    /**
     * Construct an empty list
     */
    public ConfEList() {
        elems = null;
    }

    /**
     * Construct a list from a String.
     *
     * @param str
     *            The String to convert to a list.
     */
    public ConfEList(String str) {
        int len = 0;
        if (str != null) {
            len = str.length();
        }
        if (len > 0) {
            elems = new ConfEObject[len];
            for (int i = 0; i < len; i++) {
                // One element per UTF-16 unit, so a character outside the Basic Multilingual Plane
                // gives two ConfEChar elements.
                elems[i] = new ConfEChar(str.charAt(i));
            }
        }
    }

    /**
     * Create a list containing one element
     *
     * @param elem
     *            The first element.
     */
    public ConfEList(ConfEObject elem) {
        elems = new ConfEObject[1];
        elems[0] = elem;
    }

    /**
     * Create a list containing all of the elements in the array
     *
     * @param elems
     *            The array of elements to contain in the array
     */
    public ConfEList(ConfEObject[] elems) {
        this(elems, 0, elems.length);
    }

    /**
     * Create a list containing count elements of the array from start
     *
     * @param elems
     *            The array of elements to insert
     * @param start
     *            the index of the first element of the array to insert
     * @param count
     *            the number of elements of the array to insert
     */
    public ConfEList(ConfEObject[] elems, int start, int count) {
        // Null or a count of 0 or less gives the empty list; otherwise start and count must lie
        // within elems or arraycopy throws.
        if (elems == null || count <= 0) {
            return;
        }
        this.elems = new ConfEObject[count];
        // The array is copied, the elements are not.
        System.arraycopy(elems, start, this.elems, 0, count);
    }

    /**
     * Construct a list from a ConfInputStream
     *
     * @param buf
     *            The ConfInputStream to read
     *
     * @throws ConfEDecodeException
     *             When decode fails, when the ConfInputStream with the
     *             arguments is incomplete.
     */
    public ConfEList(ConfInputStream buf) throws ConfEDecodeException {

        elems = null;

        /* how many elements ? */
        int arity = buf.read_list_head();

        // An empty list is the nil tag alone, so no tail is read when arity is 0.
        if (arity > 0) {
            elems = new ConfEObject[arity];

            for (int i = 0; i < arity; i++) {
                elems[i] = buf.read_any();
            }

            // we read the tail, it could be anything..
            ConfEObject tail = buf.read_any();
            // A proper list ends in nil, which decodes as an empty ConfEList; any other tail is
            // kept, e.g. [a|b] becomes elems a, b with proper false.
            if (!(tail instanceof ConfEList)) {
                // non-proper list: keep the tail as the last element
                ConfEObject[] elems2 = new ConfEObject[arity+1];
                this.proper = false;

                System.arraycopy(this.elems, 0, elems2, 0, this.elems.length);
                elems2[arity] = tail;
                this.elems = elems2;
            }
        }
    }

    /**
     * Is this list proper or not.
     *
     * @return Whether or not this list is proper.
     */
    public boolean proper() {
        return proper;
    }

    /**
     * Set the property of this list
     *
     * @param p
     *            Using <code><b>true</b></code> indicates the list is proper,
     *            using <code><b>false</b></code> indicates improper.
     */
    public void setProper(boolean p) {
        this.proper = p;
    }

    /**
     * The number of elements in the list.
     *
     * @return The length of the list.
     */
    public int arity() {
        // Counts the tail of an improper list too, so [a|b] has arity 2.
        if (elems == null) {
            return 0;
        }
        return elems.length;
    }

    /**
     * Get an element of the list as an ErlangObject
     *
     * @param i
     *            the index of the element to return
     * @return The element of the list (ErlangObject) at the speciffied index or
     *         <code><b>null</b></code> when <code>i >= arity()</code> or
     *         <code>i < 0</code>.
     */
    public ConfEObject elementAt(int i) {
        if (i >= arity() || i < 0) {
            return null;
        }
        return elems[i];
    }

    /**
     * Return the elements of this list as an array of ErlangObjects
     *
     * @return An array of ErlangObjects representing the elements of the list.
     */
    public ConfEObject[] elements() {
        // The empty list gives null rather than an empty array; otherwise a new array is returned.
        if (arity() == 0) {
            return null;
        }
        ConfEObject[] res = new ConfEObject[arity()];
        System.arraycopy(elems, 0, res, 0, res.length);
        return res;
    }

    /**
     * Reverse the list
     *
     * @return Reversed list
     */
    public ConfEList reverse() {
        if (elems == null) {
            return new ConfEList();
        }
        ConfEList list = new ConfEList(elems);
        list.rev();
        return list;
    }

    private void rev() {
        for (int left=0, right=elems.length-1; left < right; left++, right--) {
           // swap the values at the left and right indices
           ConfEObject temp = elems[left];
           elems[left]  = elems[right];
           elems[right] = temp;
        }
    }


    /**
     * Generate a text representation of the list
     *
     * @return A textual representation of the list, e.g "[a,"hej",12]".
     */
    @Override
    public String toString() {
        StringBuffer s = new StringBuffer();
        int arity = arity();

        s.append("[");
        for (int i = 0; i < arity; i++) {
            // Before the tail of an improper list the separator is |, e.g. [a,b|c].
            if (i == (arity - 1) && !this.proper ) {
                s.append("|");
            } else if (i > 0) {
                s.append(",");
            }
            s.append(elems[i].toString());
        }
        s.append("]");
        return s.toString();
    }

    @Override
    public void encode(ConfOutputStream buf) {
        int arity = arity();
        if (!this.proper ) {
            arity--;
        }
        // No head is written when there are no elements, so the empty list encodes as nil alone.
        if (arity > 0) {
            buf.write_list_head(arity);

            for (int i = 0; i < arity; i++) {
                buf.write_any(elems[i]);
            }
        }
        if (this.proper ) {
            buf.write_nil();
        } else {
            // The tail takes the place of nil, e.g. [a|b] encodes as a head of 1, then a, then b.
            buf.write_any(elems[arity]);
        }
    }

    @Override
    public boolean equals(Object o) {
        // both are references to the same object: same
        if(o == this) {
            return true;
        }
        // o is null or not the same class: different
        if(o == null || o.getClass() != getClass()) {
            return false;
        }
        if(!(o instanceof ConfEList))
            return false;

        ConfEList l = (ConfEList) o;

        int a = arity();
        if (a != l.arity())
        {
            return false;
        }

        for (int i=0; i<a; i++) {
            if (!elems[i].equals(l.elems[i])) {
                return false;
            }
        }

        // Checked last so [a,b] and [a|b] differ even with equal elements.
        return (proper() == l.proper());
    }

    /**
     * Return a hash value based on the elements of this list.
     *
     * @return A hash value for this list.
     */
    @Override
    public int hashCode() {
        int hash = 7;

        // proper is not hashed, so [a,b] and [a|b] share a hash; unequal objects may share one.
        hash = 31 * hash + arity();
        for (int i = 0; i < arity(); i++) {
            hash = 31 * hash + elems[i].hashCode();
        }
        return hash;
    }

    public Object clone() {
        ConfEList newList = (ConfEList) super.clone();
        newList.elems = this.elems == null ? null
            : this.elems.clone();
        return newList;
    }
}
