/*
 * Comparison and match operators for list filter expressions, each with a fixed integer code from
 * 0 to 10 that getValue returns and that equals its declaration position.
 */
package com.ralnetra.dp;

/**
 *
 * ListFilterExprOP Enums values
 *
 */

public enum ListFilterExprOp {

    CONFD_CMP_NOP(0),
    CONFD_CMP_EQ(1),
    CONFD_CMP_NEQ(2),
    CONFD_CMP_GT(3),
    CONFD_CMP_GTE(4),
    CONFD_CMP_LT(5),
    CONFD_CMP_LTE(6),
    CONFD_EXEC_STARTS_WITH(7),
    CONFD_EXEC_RE_MATCH(8),
    CONFD_EXEC_DERIVED_FROM(9),
    CONFD_EXEC_DERIVED_FROM_OR_SELF(10);

    private int value;

    ListFilterExprOp(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
