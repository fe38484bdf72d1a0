/*
 * Kinds of list filter node, each with an integer code from 0 to 6 that getValue returns, equal to
 * its declaration position.
 */
package com.ralnetra.dp;

/*
 * ListFilterType Enum Values
 */

public enum ListFilterType {

    CONFD_LF_OR(0),
    CONFD_LF_AND(1),
    CONFD_LF_NOT(2),
    CONFD_LF_CMP(3),
    CONFD_LF_EXISTS(4),
    CONFD_LF_EXEC(5),
    CONFD_LF_ORIGIN(6);

    private int value;

    ListFilterType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
