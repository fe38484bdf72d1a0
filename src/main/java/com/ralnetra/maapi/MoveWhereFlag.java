package com.ralnetra.maapi;

/**
 * Where Maapi.moveOrdered() moves an entry of an ordered-by-user list.
 */
public enum MoveWhereFlag {
    /** Move the entry first in the list. */
    MOVE_FIRST,
    /** Move the entry last in the list. */
    MOVE_LAST,
    /** Move the entry just before the given key. */
    MOVE_BEFORE,
    /** Move the entry just after the given key. */
    MOVE_AFTER
}
