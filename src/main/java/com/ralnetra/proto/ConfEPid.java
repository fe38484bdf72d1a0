package com.ralnetra.proto;

import java.io.Serializable;

/**
 * An Erlang process identifier.
 *
 */
public class ConfEPid extends ConfEObject implements Serializable, Cloneable {

    private static final long serialVersionUID = 6712694263212367392L;

    private final String node;
    private final int id;
    private final int serial;
    private final int creation;

    /**
     * Construct a pid.
     *
     * @param node
     *            The node name
     * @param id
     *            The id (19 bits are kept on the wire)
     * @param serial
     *            The serial (13 bits are kept on the wire)
     * @param creation
     *            The creation (2 bits are kept on the wire)
     */
    public ConfEPid(String node, int id, int serial, int creation) {
        // Stored as given; only decoding masks id, serial and creation to 19, 13 and 2 bits.
        this.node = node;
        this.id = id;
        this.serial = serial;
        this.creation = creation;
    }

    /**
     * Construct a pid from a ConfInputStream.
     *
     * @param buf
     *            The ConfInputStream to read
     * @throws ConfEDecodeException
     *             When the next term is not a pid
     */
    public ConfEPid(ConfInputStream buf) throws ConfEDecodeException {
        // read_pid builds a whole pid, so its fields are copied into this one.
        ConfEPid p = buf.read_pid();
        this.node = p.node;
        this.id = p.id;
        this.serial = p.serial;
        this.creation = p.creation;
    }

    /**
     * A text form of the pid, e.g. "#Pid&lt;node.12.0&gt;".
     */
    @Override
    public String toString() {
        // creation is not shown, so pids that differ only in creation print alike yet are unequal.
        return "#Pid<" + node + "." + id + "." + serial + ">";
    }

    @Override
    public void encode(ConfOutputStream buf) {
        buf.write_pid(node, id, serial, creation);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ConfEPid)) {
            return false;
        }
        ConfEPid p = (ConfEPid) o;
        return node.equals(p.node) && id == p.id && serial == p.serial
            && creation == p.creation;
    }

    @Override
    public int hashCode() {
        // Uses every field that equals compares; node must be non-null for both.
        return ((31 * node.hashCode() + id) * 31 + serial) * 31 + creation;
    }
}
