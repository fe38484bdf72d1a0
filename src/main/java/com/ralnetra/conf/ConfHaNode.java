package com.ralnetra.conf;

import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfEBinary;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfETuple;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;

/**
 * A node of an HA cluster: its node id and address. Its term is <tt>{NodeId, Ip}</tt>, where
 * NodeId is a binary or an atom and Ip an IPv4 tuple, an IPv6 tuple or an atom (no address).
 */
public class ConfHaNode implements Serializable {

    private static final long serialVersionUID = 1402931715560883917L;

    private final String nodeId;

    private final ConfIP address;

    /**
     * Private: instances are made only by unpack_ha_node.
     */
    private ConfHaNode(String nodeId, ConfIP address) {
        this.nodeId = nodeId;
        this.address = address;
    }

    /**
     * Decode an HA node term.
     *
     * @param term the term <tt>{NodeId, Ip}</tt>
     * @return the node
     * @throws ConfException if the term does not have that shape
     */
    public static ConfHaNode unpack_ha_node(ConfEObject term) throws ConfException {
        if (!(term instanceof ConfETuple) || ((ConfETuple) term).arity() != 2) {
            throw ConfValue.badTerm("ha node", term, null);
        }
        ConfEObject id = ((ConfETuple) term).elementAt(0);
        ConfEObject ip = ((ConfETuple) term).elementAt(1);
        String nodeId;
        if (id instanceof ConfEBinary) {
            // A binary node id is decoded as UTF-8.
            nodeId = new String(((ConfEBinary) id).binaryValue(), StandardCharsets.UTF_8);
        } else if (id instanceof ConfEAtom) {
            nodeId = ((ConfEAtom) id).atomValue();
        } else {
            throw ConfValue.badTerm("ha node id", id, null);
        }
        // Any Ip other than a 4- or 8-element tuple, such as an atom, leaves the address null.
        // toString then leaves it out.
        ConfIP addr = null;
        if (ip instanceof ConfETuple && ((ConfETuple) ip).arity() == 4) {
            addr = new ConfIPv4(ip);
        } else if (ip instanceof ConfETuple && ((ConfETuple) ip).arity() == 8) {
            addr = new ConfIPv6(ip);
        }
        return new ConfHaNode(nodeId, addr);
    }

    @Override
    public String toString() {
        return "ConfHaNode[" + nodeId + (address != null ? ", " + address : "") + "]";
    }
}
