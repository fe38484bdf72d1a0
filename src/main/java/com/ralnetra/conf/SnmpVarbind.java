package com.ralnetra.conf;

import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfETuple;

import java.io.Serializable;

/**
 * A variable binding of an SNMP notification: a MIB variable given by name, and its value.
 * Its term is <tt>{{1, NameAtom}, Value}</tt> (1: the variable is given by name).
 */
public class SnmpVarbind implements Serializable {

    private static final long serialVersionUID = -4693310561708046279L;

    private final String name;

    private final ConfValue value;

    /**
     * Create a varbind.
     *
     * @param name the MIB variable's name
     * @param value the value
     */
    public SnmpVarbind(String name, ConfValue value) {
        this.name = name;
        this.value = value;
    }

    /**
     * Encode this varbind to its term.
     *
     * @return <tt>{{1, NameAtom}, Value}</tt>
     */
    public ConfEObject encode() {
        // The inner tuple marks the variable as given by name (the 1) and carries the name as an
        // atom. The value's own encoding follows as the second element.
        return new ConfETuple(new ConfEObject[] {
                new ConfETuple(new ConfEObject[] {new ConfELong(1), new ConfEAtom(name)}),
                value.encode()});
    }

    @Override
    public String toString() {
        // Used only for logging and display. It is not the encoded term.
        return "SnmpVarbind[" + name + "=" + value + "]";
    }
}
