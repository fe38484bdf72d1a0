package com.ralnetra.proto;

import java.io.Serializable;
import java.util.Arrays;

/**
 * An Erlang reference.
 *
 */
public class ConfERef extends ConfEObject implements Serializable, Cloneable {

    private static final long serialVersionUID = -2860437587062478519L;

    private final String node;
    /**
     * Not final so that clone can assign a copy of the array.
     */
    private int[] ids;
    private final int creation;

    /**
     * Construct a reference with a single id.
     *
     * @param node
     *            The node name
     * @param id
     *            The id (18 bits are kept on the wire)
     * @param creation
     *            The creation (2 bits are kept on the wire)
     */
    public ConfERef(String node, int id, int creation) {
        this(node, new int[] {id}, creation);
    }

    /**
     * Construct a reference with several ids.
     *
     * @param node
     *            The node name
     * @param ids
     *            The ids (at least one)
     * @param creation
     *            The creation
     */
    public ConfERef(String node, int[] ids, int creation) {
        if (ids == null || ids.length == 0) {
            throw new IllegalArgumentException("a reference needs an id");
        }
        this.node = node;
        // Copied so later changes to the caller's array cannot change this reference.
        this.ids = ids.clone();
        this.creation = creation;
    }

    /**
     * Construct a reference from a ConfInputStream.
     *
     * @param buf
     *            The ConfInputStream to read
     * @throws ConfEDecodeException
     *             When the next term is not a reference
     */
    public ConfERef(ConfInputStream buf) throws ConfEDecodeException {
        ConfERef r = buf.read_ref();
        this.node = r.node;
        // Shares the array of the temporary from read_ref, which nothing else holds.
        this.ids = r.ids;
        this.creation = r.creation;
    }

    /**
     * A text form of the reference, e.g. "#Ref&lt;node.1.2.3&gt;".
     */
    @Override
    public String toString() {
        // For example, node n with ids 1, 2, 3 prints as #Ref<n.1.2.3>; creation is not shown.
        StringBuilder s = new StringBuilder("#Ref<").append(node);
        for (int id : ids) {
            s.append('.').append(id);
        }
        return s.append('>').toString();
    }

    @Override
    public void encode(ConfOutputStream buf) {
        buf.write_ref(node, ids, creation);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ConfERef)) {
            return false;
        }
        ConfERef r = (ConfERef) o;
        // Ids are compared by content and order.
        return node.equals(r.node) && Arrays.equals(ids, r.ids)
            && creation == r.creation;
    }

    @Override
    public int hashCode() {
        return 31 * (31 * node.hashCode() + Arrays.hashCode(ids)) + creation;
    }

    @Override
    public Object clone() {
        ConfERef r = (ConfERef) super.clone();
        // The base clone shares ids; copying keeps the clone's ids apart from this one's.
        r.ids = ids.clone();
        return r;
    }
}
