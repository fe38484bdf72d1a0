package com.ralnetra.navu;

import com.ralnetra.cdb.Cdb;
import com.ralnetra.cdb.CdbDBType;
import com.ralnetra.cdb.CdbLockType;
import com.ralnetra.cdb.CdbSession;
import com.ralnetra.conf.ConfException;

import java.io.IOException;
import java.util.EnumSet;

/**
 * Pool that hands out CdbSession objects cached per Cdb, reusing one for a later request with the
 * same Cdb, db type and locks. Sessions it hands out are released through the remove methods.
 */
public interface NavuCdbSessionPoolable {

    /**
     * Get a cached session to CDB, or a new one if it does not exist.
     * @param rootCdb Cdb on which session is made
     * @param dbType CDB db instance to use.
     * @param locks Locks which should be taken
     * @return a session with correct parameters
     * @throws IOException
     * @throws ConfException
     */
    CdbSession getSession(Cdb rootCdb, CdbDBType dbType,
            EnumSet<CdbLockType> locks) throws IOException, ConfException;

    /**
     * Release all sessions which are cached for the specified CDB.
     * @param rootCdb
     * @throws IOException
     * @throws ConfException
     */
    void removeAllForCdb(Cdb rootCdb) throws IOException, ConfException;

    /**
     * Remove and release all sessions cached.
     * @throws IOException
     * @throws ConfException
     */
    void removeAllSessions() throws IOException, ConfException;

    /**
     * Has a session been requested from the pool during its lifetime?
     * @return true if a session has been requested.
     */
    boolean poolInUse();
}
