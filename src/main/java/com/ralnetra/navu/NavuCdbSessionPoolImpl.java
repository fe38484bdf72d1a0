/*
 * Caches one CdbSession per combination of root Cdb, database type and lock set, so repeated
 * requests with the same three keys share a session. getSession builds the three-level map lazily
 * under the map's monitor and, on a miss, opens a socket, a new Cdb over it and a session.
 * removeAllForCdb and removeAllSessions end those sessions and close their sockets under the same
 * monitor. Each instance also registers a shutdown hook that calls the static
 * NavuCdbSessionPool.removeAllSessions.
 */
package com.ralnetra.navu;

import com.ralnetra.cdb.Cdb;
import com.ralnetra.cdb.CdbDBType;
import com.ralnetra.cdb.CdbLockType;
import com.ralnetra.cdb.CdbSession;
import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.SocketFactory;

import java.io.IOException;
import java.net.Socket;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Manages a pool of sessions to CDB, one per Cdb, database type and
 * set of locks.
 */
class NavuCdbSessionPoolImpl implements NavuCdbSessionPoolable {
    private static final Logger log =
        LogManager.getLogger(NavuCdbSessionPoolImpl.class);

    /**
     * Suffix for pooled Cdb names, so the first pooled Cdb for a root named "r" is "r-pool:0". It
     * is incremented before the Cdb constructor runs, so a failed attempt still uses up a number.
     */
    private int counter = 0;
    /**
     * Set by every getSession call, even one that then fails, and never reset.
     */
    private boolean inUse = false;

    /**
     * Root Cdb -> database type -> lock set -> container. EnumSet keys compare by contents, so two
     * distinct sets holding the same locks reach the same entry.
     */
    private Map<Cdb, Map<CdbDBType, Map<EnumSet<CdbLockType>, SessionContainer>>> sessionMap =
        new HashMap<Cdb, Map<CdbDBType,Map<EnumSet<CdbLockType>,SessionContainer>>>();

    public NavuCdbSessionPoolImpl() {
        // Any Throwable from cleanup is swallowed so that shutdown proceeds.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            public void run() {
                try {
                    NavuCdbSessionPool.removeAllSessions();
                } catch (Throwable t) {
                    //pass
                }
            }
        });
    }

    /* (non-Javadoc)
     * @see com.ralnetra.navu.NavuCdbSessionPoolable#poolInUse()
     */
    @Override
    public boolean poolInUse() {
        return this.inUse;
    }

    /* (non-Javadoc)
     * @see com.ralnetra.navu.NavuCdbSessionPoolable#getSession(com.ralnetra.cdb.Cdb, com.ralnetra.cdb.CdbDBType, java.util.EnumSet)
     */
    @Override
    public CdbSession getSession(Cdb rootCdb, CdbDBType dbType,
            EnumSet<CdbLockType> locks) throws IOException, ConfException {

        this.inUse = true;

        CdbSession cdbSession = null;
        synchronized (sessionMap) {
            //1 - is CDB already in map?
            Map<CdbDBType, Map<EnumSet<CdbLockType>, SessionContainer>> dbTypeMap = sessionMap.get(rootCdb);
            if (dbTypeMap == null) {
                dbTypeMap = new HashMap<CdbDBType, Map<EnumSet<CdbLockType>, SessionContainer>>();
                sessionMap.put(rootCdb, dbTypeMap);
            }

            //2 - is CdbDBtype in map?
            Map<EnumSet<CdbLockType>, SessionContainer> dbLockTypeMap = dbTypeMap.get(dbType);
            if (dbLockTypeMap == null) {
                dbLockTypeMap = new HashMap<EnumSet<CdbLockType>, SessionContainer>();
                dbTypeMap.put(dbType, dbLockTypeMap);
            }

            //3 - is EnumSet<CdbLockType> in map?
            SessionContainer sessContainer = dbLockTypeMap.get(locks);
            // Only a miss creates a socket, Cdb and session; a hit returns the cached session with
            // no new connection.
            if (sessContainer == null) {
                sessContainer = new SessionContainer();
                sessContainer.addRootCdb(rootCdb);
                sessContainer.addDbType(dbType);
                sessContainer.addLocks(locks);

                //init socket
                Socket localSocket = SocketFactory.getSocket(this);
                sessContainer.addLocalSocket(localSocket);
                try {
                    Cdb cdb = new Cdb(rootCdb.getName()+"-pool:"+counter++, sessContainer.getLocalSocket());
                    sessContainer.addLocalCdb(cdb);
                    sessContainer.addCdbSession(sessContainer.getLocalCdb().startSession(dbType, locks));
                } catch (IOException | ConfException e) {
                    // On failure the socket is closed and the container never reaches the map, so
                    // the next call with the same keys retries from scratch. The intermediate maps
                    // created above stay in place.
                    localSocket.close();
                    throw e;
                }

                dbLockTypeMap.put(locks, sessContainer);
            }

            cdbSession = sessContainer.getCdbSession();
        }
        return cdbSession;
    }

    /* (non-Javadoc)
     * @see com.ralnetra.navu.NavuCdbSessionPoolable#removeAllForCdb(com.ralnetra.cdb.Cdb)
     */
    @Override
    public void removeAllForCdb(Cdb rootCdb) throws IOException, ConfException {
        synchronized (sessionMap) {
            Map<CdbDBType, Map<EnumSet<CdbLockType>, SessionContainer>> dbTypeMap = sessionMap.get(rootCdb);
            if (dbTypeMap != null) {

                for (Map<EnumSet<CdbLockType>, SessionContainer> dbLockTMap :
                    dbTypeMap.values()) {
                    if (dbLockTMap != null) {
                        //close sockets
                        for (SessionContainer  sessC : dbLockTMap.values()) {
                            // The finally closes the socket even when endSession throws, but that
                            // exception leaves the loop, so later containers stay open and the
                            // maps are not cleared.
                            try {
                                sessC.getCdbSession().endSession();
                            } finally {
                                sessC.getLocalSocket().close();
                            }
                        }
                        dbLockTMap.clear();
                    }
                }

                // The root Cdb keeps its now-empty entry in sessionMap; only removeAllSessions
                // removes keys.
                dbTypeMap.clear();
            }
        }
    }

    /* (non-Javadoc)
     * @see com.ralnetra.navu.NavuCdbSessionPoolable#removeAllSessions()
     */
    @Override
    public void removeAllSessions() throws IOException, ConfException {
        synchronized (sessionMap) {
            for (Map.Entry<Cdb, Map<CdbDBType, Map<EnumSet<CdbLockType>, SessionContainer>>> sesMapEn :
                sessionMap.entrySet()) {
                // Re-entering the same monitor is allowed, and removeAllForCdb only clears inner
                // maps, so iterating the outer entry set here does not conflict with it.
                this.removeAllForCdb(sesMapEn.getKey());
            }
            sessionMap.clear();
        }
    }

}
