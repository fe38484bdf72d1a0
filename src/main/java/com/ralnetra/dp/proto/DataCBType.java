/*
 * Numeric codes for data callback kinds. Apart from ITERATOR, whose code is zero and sets no bit,
 * each code is a distinct single bit and can be OR-ed into a mask.
 */
package com.ralnetra.dp.proto;

public enum DataCBType {

    ITERATOR(0x00),
    EXISTS_OPTIONAL(0x01),
    GET_ELEM(0x02),
    GET_NEXT(0x04),
    SET_ELEM(0x08),
    CREATE(0x10),
    REMOVE(0x20),
    NUM_INSTANCES(0x40),
    GET_OBJECT(0x80),
    GET_NEXT_OBJECT(0x100),
    GET_NEXT_OBJECT_LIST(0x40000000),
    GET_CASE(1 << 9),
    SET_CASE(1 << 10),
    GET_ATTRS(1 << 11),
    SET_ATTR(1 << 12),
    MOVE_AFTER(1 << 13),
    WRITE_ALL(1 << 14);

    private int value;

    private DataCBType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

}
