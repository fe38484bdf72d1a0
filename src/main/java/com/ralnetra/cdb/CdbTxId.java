package com.ralnetra.cdb;

import java.util.Objects;

/**
 * A CDB transaction id, as returned by {@link Cdb#getTxId()}.
 * Two ids are equal when the configuration has not changed between them.
 */
public class CdbTxId {

    private final String node;
    private final int s1;
    private final int s2;
    private final int s3;

    /**
     * Creates a transaction id.
     *
     * @param node the node that made the transaction (null on a single node)
     * @param s1 first part of the id
     * @param s2 second part of the id
     * @param s3 third part of the id
     */
    public CdbTxId(String node, int s1, int s2, int s3) {
        this.node = node;
        this.s1 = s1;
        this.s2 = s2;
        this.s3 = s3;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CdbTxId)) {
            return false;
        }
        CdbTxId t = (CdbTxId) o;
        // Node is compared with Objects.equals, so two ids with a null node (single node) can be
        // equal.
        return Objects.equals(node, t.node) && s1 == t.s1 && s2 == t.s2 && s3 == t.s3;
    }

    @Override
    public int hashCode() {
        return Objects.hash(node, s1, s2, s3);
    }

    @Override
    public String toString() {
        // Example: node null with parts 1, 2, 3 gives "CdbTxId[1.2.3]". Node "n1" with the same
        // parts gives "CdbTxId[n1:1.2.3]".
        return "CdbTxId[" + (node == null ? "" : node + ":") + s1 + "." + s2 + "." + s3 + "]";
    }
}
