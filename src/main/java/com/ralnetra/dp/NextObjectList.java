package com.ralnetra.dp;

import java.util.List;

/**
 * List interface used in conjunction with indirect iteration, providing
 * standard List interface and additional timeout which allows NSO to
 * later continue iterating in case when iteration blocks.
 *
 * @param <E>  element type (same as for other List implementations)
 */
public interface NextObjectList<E> extends List<E> {

    /**
     * Only a getter is declared, so setting the timeout is left to implementations such as
     * NextObjectArrayList.
     */
    int getTimeout();

}
