/*
 * Iterates over query results by asking the daemon for one chunk at a time with the query handle;
 * each chunk is a list whose elements are result entries. The constructor fetches the first chunk,
 * and hasNext fetches the next chunk once the current one is used up. An empty chunk ends the
 * iteration. next turns each entry's tuples of keypath and value into KeyPathValue items, where
 * the atom "undefined" gives null. Iterator methods cannot throw checked exceptions, so fetch and
 * decode failures inside hasNext or next are rethrown as IllegalStateException.
 */
package com.ralnetra.maapi;

import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfInternal;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfResponse;
import com.ralnetra.conf.ConfValue;
import com.ralnetra.conf.ErrorCode;
import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfEList;
import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfETuple;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Iterates over the results of a query, fetching them from the daemon
 * one chunk at a time (MAAPI_QUERY_RESULT).
 */
public class QueryResultIterator<T extends ResultType>
        implements Iterator<QueryResult.Entry<T>> {

    private final Maapi maapi;
    private final int qh;
    /**
     * The current chunk, and the index of its next unread entry; fetch resets both together.
     */
    private ConfEList chunk;
    private int pos;

    QueryResultIterator(Maapi maapi, ConfELong qh)
            throws ConfException, IOException {
        this.maapi = maapi;
        // The handle arrives as a long term but is sent back as an int in every request.
        this.qh = (int) qh.longValue();
        fetch();
    }

    private void fetch() throws ConfException, IOException {
        ConfResponse res = maapi.requestTerm(MaapiProto.MAAPI_QUERY_RESULT,
                                             qh, false, null);
        if (res.error) {
            throw MaapiException.mk(res);
        }
        if (!(res.term instanceof ConfEList)) {
            throw new MaapiException("bad query result: " + res.term,
                                     ErrorCode.ERR_INTERNAL);
        }
        chunk = (ConfEList) res.term;
        pos = 0;
    }

    @Override
    public boolean hasNext() {
        if (pos < chunk.arity()) {
            return true;
        }
        // An empty chunk means the daemon has no more results, so later calls return false without
        // sending another request.
        if (chunk.arity() == 0) {
            return false;
        }
        try {
            fetch();
        } catch (ConfException | IOException e) {
            throw new IllegalStateException("failed to fetch query result", e);
        }
        return pos < chunk.arity();
    }

    @Override
    @SuppressWarnings("unchecked")
    public QueryResult.Entry<T> next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        ConfEList items = (ConfEList) chunk.elementAt(pos++);
        List<T> list = new ArrayList<T>();
        try {
            for (ConfEObject o : items.elements()) {
                ConfETuple t = (ConfETuple) o;
                // Element 0 of each tuple is the keypath and element 1 is the value.
                ConfObject[] kp = isUndefined(t.elementAt(0)) ? null
                    : ConfInternal.hk_keypath(t.elementAt(0));
                ConfValue v = isUndefined(t.elementAt(1)) ? null
                    : (ConfValue) ConfObject.decode(t.elementAt(1));
                // Every item is built as a KeyPathValue whatever T is; the cast is unchecked.
                list.add((T) new ResultType.KeyPathValue(kp, v));
            }
        } catch (ConfException e) {
            throw new IllegalStateException("bad query result", e);
        }
        return new QueryResult.Entry<T>(list);
    }

    private static boolean isUndefined(ConfEObject o) {
        return o instanceof ConfEAtom
            && "undefined".equals(((ConfEAtom) o).atomValue());
    }
}
