/*
 * Gives access to a query that already has a handle on the server, through a Maapi connection.
 * reset, resultCount and stop each send one request carrying the handle as an int. An error
 * response becomes a MaapiException, and a ConfERangeException becomes a ConfException that keeps
 * the cause. iterator hands the same connection and handle to a new QueryResultIterator, which
 * does the fetching.
 */
package com.ralnetra.maapi;

import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfResponse;
import com.ralnetra.proto.ConfEInt;
import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfERangeException;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Provides access to the results of a query. Used to iterate over,
 * reset and stop the query.
 */
public class QueryResult<T extends ResultType> implements Iterable<QueryResult.Entry<T>> {

    private Maapi maapi;

    // One result entry of the query

    public static class Entry<E extends ResultType> {
        /**
         * Stores the caller's list by reference, so value returns that same list object.
         */
        private List<E> list;
        Entry(List<E> list) {
            this.list = list;
        }

        public List<E> value() {
            return list;
        }
    }

    /**
     * Query handle sent with every request; intValue narrows it to the int that requestTerm takes.
     */
    private ConfELong qh;

    private static Logger log = LogManager.getLogger(QueryResult.class);

    /**
     * Only stores the handle and connection; no request is sent here, despite the declared
     * exceptions.
     */
    QueryResult(Maapi maapi, ConfELong qh) throws ConfException, MaapiException, IOException {
        this.qh = qh;
        this.maapi = maapi;
    }

    public void reset() throws ConfException, IOException {
        ConfResponse res;

        if (log.isInfoEnabled()) {
            log.info("QUERY_RESULT_RESET -->");
        }

        try {
            // A null argument term marks the plain reset; the overload below sends the same opcode
            // with an offset term instead.
            res = maapi.requestTerm(MaapiProto.MAAPI_QUERY_RESET, qh.intValue(), false, null);
            if (res.error) {
                throw MaapiException.mk(res);
            }
        } catch (ConfERangeException e) {
            log.error("Could not reset QueryResult", e);
            throw new ConfException("Could not reset QueryResult", e);
        }

        if (log.isInfoEnabled()) {
            log.info("QUERY_RESULT_RESET --> OK");
        }
    }

    public void reset(int offset) throws ConfException, IOException {
        ConfResponse res;

        if (log.isInfoEnabled()) {
            log.info("QUERY_RESULT_RESET_TO -->");
        }
        try {
            // The offset goes unchecked as a ConfEInt; any range rule for it is applied by the
            // server's reply, which surfaces through res.error.
            res = maapi.requestTerm(MaapiProto.MAAPI_QUERY_RESET, qh.intValue(), false, new ConfEInt(offset));
            if (res.error) {
                throw MaapiException.mk(res);
            }
        } catch (ConfERangeException e) {
            log.error("Could not reset QueryResult", e);
            throw new ConfException("Could not reset QueryResult", e);
        }

        if (log.isInfoEnabled()) {
            log.info("QUERY_RESULT_RESET_TO --> OK");
        }
    }

    public long resultCount() throws ConfException, IOException {
        ConfResponse res;
        long resultCount=0;

        if (log.isInfoEnabled()) {
            log.info("QUERY_RESULT_COUNT -->");
        }

        try {
            res = maapi.requestTerm(MaapiProto.MAAPI_QUERY_RESULT_COUNT, qh.intValue(), false, null);
            if (res.error) {
                throw MaapiException.mk(res);
            }
            // The reply term is cast to ConfELong without a type check, so a term of another type
            // throws ClassCastException, which is not caught here.
            resultCount=((ConfELong)res.term).longValue();
        } catch (ConfERangeException e) {
            log.error("Could not reset QueryResult", e);
            throw new ConfException("Could not reset QueryResult", e);
        }

        if (log.isInfoEnabled()) {
            log.info("QUERY_RESULT_COUNT --> OK");
        }

        return resultCount;
    }

    public void stop() throws ConfException, IOException {
        ConfResponse res;

        if (log.isInfoEnabled()) {
            log.info("QUERY_RESULT STOP -->");
        }

        try {
            // Sends MAAPI_QUERY_STOP; this object keeps its handle afterwards, and nothing here
            // blocks later calls on it.
            res = maapi.requestTerm(MaapiProto.MAAPI_QUERY_STOP, qh.intValue(), false, null);
            if (res.error) {
                throw MaapiException.mk(res);
            }
        } catch (ConfERangeException e) {
            log.error("Could not stop QueryResult", e);
            throw new ConfException("Could not stop the QueryResult", e);
        }
        if (log.isInfoEnabled()) {
            log.info("QUERY_RESULT STOP --> OK");
        }

    }

    @Override
    public Iterator<QueryResult.Entry<T>> iterator() {
        Iterator<QueryResult.Entry<T>> r;
        if (log.isInfoEnabled()) {
            log.info("Query Iterator get -->");
        }

        r = null;
        try {
            // Each call builds a fresh iterator on the same handle and connection, so iterators
            // obtained from one QueryResult share that handle.
            r = new QueryResultIterator<T>(maapi,qh);
        } catch (ConfException e) {
            log.error("Could not create a iterator", e);
            // Iterable.iterator cannot declare checked exceptions, so ConfException and
            // IOException are wrapped in RuntimeException; a for-each loop over this object can
            // therefore fail unchecked.
            throw new RuntimeException(e);
        } catch (IOException e) {
            log.error("Could not create a iterator", e);
            throw new RuntimeException(e);
        }

        if (log.isInfoEnabled()) {
            log.info("Query Iterator get --> OK");
        }
        return r;
    }
}
