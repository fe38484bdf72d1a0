package com.ralnetra.navu;

import com.ralnetra.conf.ConfKey;
import com.ralnetra.conf.DiffIterateOperFlag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Change presentation data class used to represent NavuNodes involved
 * in a Maapi Navu DiffIterate change.. 
 * @see Maapi DiffIterate
 */
public class NavuChange {
    private ConfKey key;
    /**
     * Duplicates are kept, so add always returns true and size counts repeats.
     */
    private ArrayList<NavuNode> changes = new ArrayList<NavuNode>();
    /**
     * Stays null until setChange is called; the constructor sets only the key.
     */
    private DiffIterateOperFlag change;
    
    protected NavuChange(ConfKey key) {
        this.key = key;
    }
    
    /**
     * 
     * @see List
     */
    public boolean add(NavuNode e) {
        return changes.add(e);
    }
    
    /**
     * @see List
     */
    public boolean contains(NavuNode node) {
        return changes.contains(node);
    }
    
    /**
     * @see List
     */
    public NavuNode get(int index) {
        // Throws IndexOutOfBoundsException outside 0 to size() - 1.
        return changes.get(index);
    }
    
    public DiffIterateOperFlag getChange() {
        return change;
    }
    
    public ConfKey getKey() {
        return key;
    }
    
    public boolean isEmpty() {
        return changes.isEmpty();
    }

    /**
     * @see List
     */
    public Iterator<NavuNode> iterator() {
        return changes.iterator();
    }
    
    /**
     * 
     * @param op
     */
    public void setChange(DiffIterateOperFlag op) {
        change = op;
    }
    
    public int size() {
        return changes.size();
    }
    
    /**
     * @see List
     */
    public List<NavuNode> subList(int startIndex, int stopindex) {
        // The returned list is a view on this change's nodes, so edits through it alter this
        // object.
        return changes.subList(startIndex, stopindex);
    }
    
    /**
     * @see List
     */
    public Object[] toArray() {
        return changes.toArray();
    }
    
    /**
     * @see List
     * 
     * @param a
     */
    public <T> T[] toArray(T[] a) {
        return changes.toArray(a);
    }
}
