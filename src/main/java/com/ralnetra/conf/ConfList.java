package com.ralnetra.conf;

import com.ralnetra.proto.ConfEList;
import com.ralnetra.proto.ConfEObject;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ConfList class. This class represents a list.
 * 
 */
public class ConfList extends ConfValue
    implements Cloneable, Serializable, Comparable<ConfList>  {

    private static final long serialVersionUID = -6345321435825289277L;
    /**
     * Starts as an empty array rather than null, so a list built from a null array is still empty
     * and usable.
     */
    private ConfObject[]      elems = new ConfObject[0];
    private static Logger     LOGGER = LogManager.getLogger(ConfList.class);

    /**
     * The WhereTo enum lists the possible destinations of elements inserted
     * into a ConfList
     */
    public enum WhereTo {

        /**
         * Insert first in the list
         */
        FIRST,

        /**
         * Insert last in the list
         */
        LAST,

        /**
         * Insert before a specific element in the list
         */
        BEFORE,

        /**
         * Insert after a specific element in the list
         */
        AFTER
    }

    /**
     * @param l
     *            an array of ConfObjects
     */
    public ConfList(ConfObject[] l) {
        if (l != null) {
            elems = new ConfObject[l.length];
            System.arraycopy(l, 0, elems, 0, l.length);
        }
    }

    public ConfList() {
        this(new ConfObject[0]);
    }

    /**
     * @param o
     *            a ConfEList object
     * @throws ConfException
     */
    public ConfList(ConfEObject o) throws ConfException  {
        ConfEList l;
        try {
            // A term that is not a ConfEList, or any element that fails to decode, ends in
            // ConfBadTermException with ERR_BADTYPE.
            l = (ConfEList) o;
            ConfEObject[] list = l.elements();
            if (l.arity() > 0){
                elems = new ConfObject[l.arity()];
                for (int i = 0; i < elems.length; i++)
                    elems[i] = decode(list[i]);
            }
        } catch (Throwable e) {
            LOGGER.error("need proper list to mk list", e);
            throw new ConfBadTermException("need proper list to mk list",
                                           ErrorCode.ERR_BADTYPE, e);
        }
    }

    /**
     * @param index
     *            Replace element at index with another one
     * @param val
     *            the new object
     * @return If the index exist, return the replaced object, otherwise return
     *         null.
     */
    public ConfObject set(int index, ConfObject val) {
        ConfObject prev = null;
        // An out-of-range index leaves the list unchanged. A null return is also what a replaced
        // null element gives, so null does not prove the index was invalid.
        if (index >= elems.length || index < 0){
            return prev;
        }
        prev = elems[index];
        elems[index] = val;
        return prev;
    }

    /**
     * @param index
     *            the index of the element requested
     * @return the element at index if it exist, otherwise return null.
     */
    public ConfObject get(int index) {
        if ((elems == null) || (index >= elems.length) || (index < 0)){
            return null;
        }
        return this.elems[index];
    }

    public ConfObject[] elements() {
        if (elems == null) {
            return null;
        }
        ConfObject[] res = new ConfObject[elems.length];
        System.arraycopy(this.elems, 0, res, 0, this.elems.length);
        return res;
    }

    /**
     * Add an element once at the end in the list. (endInsert).
     * @param n
     *            the element to be inserted in the list.
     */
    public void addElem(ConfObject n) {
        // Adding an element equal to one already present does nothing, so this never creates
        // duplicates.
        if (isMember(n)) {
            return;
        }
        ConfObject[] elems2 = new ConfObject[elems.length + 1];
        System.arraycopy(this.elems, 0, elems2, 0, this.elems.length);
        elems2[elems.length] = n;
        elems = elems2;
    }

    /**
     * Delete an element from the list.
     *
     * @param n
     *            the element to be deleted from the list.
     */
    public void delete(ConfObject n) {
        List<ConfObject> elList = Arrays.asList(elems);
        LinkedList<ConfObject> ll = new LinkedList<ConfObject>(elList);
        // Removes only the first equal element; an absent element leaves the list as it was.
        ll.remove(n);
        elems = ll.toArray(new ConfObject[0]);
    }

    public void move(ConfObject n, WhereTo where, ConfObject to)
        throws ConfException {

        List<ConfObject> elList = Arrays.asList(elems);
        LinkedList<ConfObject> ll = new LinkedList<ConfObject>(elList);
        int fromOffset = -1;
        int toOffset = -1;
        // The scan does not stop at a match, so with duplicates both offsets refer to the last
        // equal element.
        for (int i = 0; i < elems.length; i++) {
            if (elems[i].equals(n)) {
                fromOffset = i;
            }
            if (elems[i].equals(to)) {
                toOffset = i;
            }
        }
        // Throws before anything is changed, so a failed move leaves the list intact.
        if (fromOffset < 0) {
            throw new ConfException("From-object not found in list");
        }
        ConfObject o = ll.remove(fromOffset);
        switch (where) {
        case FIRST:
            ll.addFirst(o);
            break;
        case LAST:
            ll.addLast(o);
            break;
        case BEFORE:
            if (toOffset < 0) {
                throw new ConfException("To-object not found in list");
            }
            // The removal at fromOffset has already shifted later elements left by one. For
            // example, in [a,b,c,d], moving a BEFORE c gives fromOffset 0 and toOffset 2. After
            // the removal c sits at index 1, so a is inserted there, giving [b,a,c,d]. AFTER
            // inserts at index 2, giving [b,c,a,d].
            if (fromOffset < toOffset) {
                toOffset--;
            } else if (fromOffset == toOffset) {
                return;
            }
            ll.add(toOffset, o);
            break;
        case AFTER:
            if (toOffset < 0) {
                throw new ConfException("To object not found in list");
            }
            if (fromOffset < toOffset) {
                toOffset--;
            } else if (fromOffset == toOffset) {
                return;
            }
            ll.add(toOffset + 1, o);
            break;
        }
        // FIRST and LAST ignore the target, so a missing target is only an error for BEFORE and
        // AFTER.
        elems = ll.toArray(new ConfObject[0]);
        return;
    }

    /**
     * Check if an object is in the list or not.
     * 
     * @param o
     *            the element to be checked
     * @return true if the object is a member in the list, false otherwise.
     */
    public boolean isMember(ConfObject o) {
        for (int i = 0; i < elems.length; i++) {
            if (o.equals(elems[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return The number of elements in the list.
     */
    public int length() {
        if (elems == null) {
            return 0;
        }

        return this.elems.length;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if ((o == null) || (o.getClass() != this.getClass())) {
            return false;
        }
        try {
            ConfList l = (ConfList) o;
            if (l.length() != length()) {
                return false;
            }
            ConfObject[] oe = l.elements();
            if (oe == null){
                return true;
            }
            for (int i = 0; i < oe.length; i++) {
                if (!this.elems[i].equals(oe[i])){
                    return false;
                }
            }

        } catch (ClassCastException e) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // Length is mixed in first, in line with equals, which compares length before elements.
        hash = hash * 31 + elems.length;
        for (int i = 0; i < elems.length; i++){
            hash = hash * 31 + elems[i].hashCode();
        }
        return hash;
    }

    @Override
    public String toString() {
        String res = "";
        // Elements are joined by single spaces; an empty list prints as the empty string.
        if (elems == null || elems.length == 0){
            return "";
        }
        res = elems[0].toString();
        for (int i = 1; i < elems.length; i++)
            res += " " + elems[i].toString();
        return res;
    }

    @Override
    public ConfEObject encode() {
        if (elems == null){
            return new ConfEList();
        }
        ConfEObject[] list = new ConfEObject[elems.length];
        for (int i = 0; i < elems.length; i++) {
            list[i] = elems[i].encode();
        }
        return new ConfEList(list);
    }

    /**
     * Implements Comparable, comparing the lists element by element.
     */
    @Override
    public int compareTo(final ConfList o) {
        final int len = elems.length;
        final int lenb = o.elems.length;
        for (int i = 0; ; i++) {
            ConfObject a = null;
            ConfObject b = null;
            // Past the end of the shorter list, the missing side is passed to compare as null. The
            // loop ends only once i is beyond both lengths.
            if(i < len) {
                a = elems[i];
            } else if(i >= lenb) {
                break;
            }
            if(i < lenb) {
                b = o.elems[i];
            }
            final int res = compare(a, b);
            if(res != 0) {
                return res;
            }
        }
        return 0;
    }
}
