/*
 * Models a single default marker value: every instance equals any other, hashes to the same
 * constant, compares as zero, encodes as the atom default and prints as a fixed string, so any two
 * instances are interchangeable.
 */
package com.ralnetra.conf;

import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfEObject;

import java.io.Serializable;

/**
 * Represents a NETCONF default type.
 * 
 * <p>
 * All values in this class are treated as equal.
 * </p>
 * 
 */
public class ConfDefault extends ConfValue implements Cloneable, Serializable, Comparable<ConfDefault> {

    private static final long serialVersionUID = -5945135693913531600L;

    public ConfDefault() {}

    @Override
    public boolean equals(Object o){
        if(o==null) return false;
        if(this==o) return true;
        // Uses instanceof, so subclass instances also count as equal; the constant hash code keeps
        // this consistent.
        if(!(o instanceof ConfDefault)) return false;
        return true;
    }

    @Override
    public int hashCode() {
        return 31;
    }

    @Override
    public ConfEObject encode() {
        return new ConfEAtom("default");
    }

    @Override
    public String toString(){
        return "J_DEFAULT";
    }

    @Override
    public int compareTo(ConfDefault o) {
        return 0;
    }

}
