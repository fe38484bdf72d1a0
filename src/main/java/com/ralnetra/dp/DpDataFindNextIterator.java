package com.ralnetra.dp;

import com.ralnetra.conf.ConfFindNextType;
import com.ralnetra.conf.ConfKey;
import com.ralnetra.conf.ConfObject;

import java.util.Iterator;

/**
 * An iterator that a data callback returns for find-next requests: the
 * daemon asks for the first entry relative to a key, then goes on with
 * the ordinary iteration.
 *
 * @param <T> the iterator objects
 */
public interface DpDataFindNextIterator<T> extends Iterator<T> {

    /**
     * Positions the iterator at the first entry after (or at) a key and
     * returns it.
     *
     * @param trans the transaction
     * @param kp the list
     * @param findType whether the entry at the key itself counts
     * @param findKey the key
     * @return the entry's iterator object, or null if there is none
     * @throws DpCallbackException to fail the request
     */
    T findNext(DpTrans trans, ConfObject[] kp, ConfFindNextType findType,
               ConfKey findKey) throws DpCallbackException;
}
