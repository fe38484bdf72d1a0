/*
 * Wraps a subclass's getNext() in a one-element lookahead so that callers get a standard Iterator
 * over leaf-list values. The constructor fetches the first value ahead of time. Each next()
 * returns that buffered value and fetches the following one, so hasNext() only checks whether a
 * value is buffered. remove() deletes the most recently returned value from the owning leaf-list.
 */
package com.ralnetra.navu;

import com.ralnetra.conf.ConfValue;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Abstract class that handles default functionality for iterators used in
 * NavuLeaflist
 */
public abstract class NavuLeafListIterator implements Iterator<ConfValue> {

    private static final Logger log = LogManager.getLogger(NavuLeafListIterator.class);

    /**
     * Buffered lookahead value, where null means the iteration is finished; because of this, a
     * subclass must return null from getNext() only at the end.
     */
    private ConfValue next;

    /**
     * The value last returned by next(), which is the value that remove() deletes.
     */
    private ConfValue current;

    protected NavuLeafList navuLeafList;

    protected NavuLeafListIterator(NavuLeafList navuLeafList)
            throws NavuException {
        this.navuLeafList = navuLeafList;
        try {
            this.next = this.getNext();
        } catch (Exception e) {
            throw new NavuException(e);
        }
    }

    @Override
    public boolean hasNext() {
        return (null != this.next);
    }

    @Override
    public ConfValue next() {
        if (next == null) {
            throw new NoSuchElementException();
        }
        this.current = this.next;
        try {
            this.next = this.getNext();
        } catch (Exception e) {
            log.error("Aborting leaf-list iteration:", e);
            this.next = null;
        }
        return this.current;
    }

    /**
     * Gets the next element in the iterator or null if there is not another
     * element
     *
     * @return Next value in iterator
     * @throws Exception
     */
    protected abstract ConfValue getNext() throws Exception;

    @Override
    public void remove() {
        if (null != this.current) {
            try {
                this.navuLeafList.delete(this.current);
            } catch (NavuException e) {
                log.error("Cannot remove leaf-list element", e);
                throw new RuntimeException(e);
            }
            // Clearing the value makes a second remove() without an intervening next() do nothing.
            this.current = null;
        }
    }

}
