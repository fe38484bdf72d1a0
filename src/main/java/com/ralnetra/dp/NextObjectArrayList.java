package com.ralnetra.dp;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Array-backed NextObjectList implementation. Same as regular ArrayList but
 * adds the timeout property (i.e. implements NextObjectList interface).
 *
 * @param <E>  element type (same as for other List implementations)
 */
public class NextObjectArrayList<E> extends ArrayList<E>
    implements NextObjectList<E> {

    /**
     * The timeout is 0 until setTimeout is called. The copying constructor takes only the
     * elements, never a timeout from the source.
     */
    private int timeout;

    public NextObjectArrayList(int initialCapacity) {
        super(initialCapacity);
    }

    public NextObjectArrayList() {
        super();
    }

    public NextObjectArrayList(Collection<? extends E> c) {
        super(c);
    }

    /**
     * Any int is accepted, including zero and negative values.
     */
    public void setTimeout(int newTimeout) {
        timeout = newTimeout;
    }

    public int getTimeout() {
        return timeout;
    }

}
