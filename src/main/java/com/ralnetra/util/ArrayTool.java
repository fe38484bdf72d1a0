package com.ralnetra.util;

import java.util.Arrays;

/**
 * Small array helpers.
 */
public class ArrayTool {

    /**
     * Only static helpers; the class is never instantiated.
     */
    private ArrayTool() {
    }

    /**
     * Returns a new array holding the elements of <code>a</code> followed by
     * those of <code>b</code>.
     *
     * @param a the first elements (null counts as empty)
     * @param b the elements to add (null counts as empty)
     * @return the joined array
     */
    public static Object[] concatArrays(Object[] a, Object... b) {
        int na = a == null ? 0 : a.length;
        int nb = b == null ? 0 : b.length;
        Object[] res = new Object[na + nb];
        // The guards skip arraycopy when a side is null or empty, because arraycopy throws on a
        // null source even when the length is 0.
        if (na > 0) {
            System.arraycopy(a, 0, res, 0, na);
        }
        if (nb > 0) {
            System.arraycopy(b, 0, res, na, nb);
        }
        return res;
    }

    /**
     * Returns a copy of a range of an array, of the same array type.
     *
     * @param <T> the element type
     * @param original the array
     * @param from the first index, inclusive
     * @param to the last index, exclusive (may be past the end: nulls fill)
     * @return the copy
     */
    public static <T> T[] copyOfRange(T[] original, int from, int to) {
        // The copy keeps the runtime array type of original. It throws when from > to or when from
        // is outside 0..length.
        return Arrays.copyOfRange(original, from, to);
    }
}
