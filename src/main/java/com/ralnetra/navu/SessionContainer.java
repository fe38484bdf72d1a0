/*
 * Holds the handles of one CDB session: root and local Cdb, local socket, database type, session
 * and lock set. Each add method overwrites its field and each getter returns it unchanged.
 */
package com.ralnetra.navu;

import com.ralnetra.cdb.Cdb;
import com.ralnetra.cdb.CdbDBType;
import com.ralnetra.cdb.CdbLockType;
import com.ralnetra.cdb.CdbSession;

import java.net.Socket;
import java.util.EnumSet;

/**
 * Class used to simplify the managing of the session.
 * 
 */
public class SessionContainer {
    /**
     * Every field stays null until its add method is called, and no method checks for null or for
     * a repeated add.
     */
    private Cdb rootCdb;
    private Cdb localCdb;
    private Socket localSocket;
    private CdbDBType dbType;
    private CdbSession cdbSession;
    private EnumSet<CdbLockType> locks;

    public Cdb getRootCdb() {
        return rootCdb;
    }

    public Cdb getLocalCdb() {
        return localCdb;
    }

    public Socket getLocalSocket() {
        return localSocket;
    }

    public CdbDBType getDbType() {
        return dbType;
    }

    public CdbSession getCdbSession() {
        return cdbSession;
    }
    
    public EnumSet<CdbLockType> getLocks() {
        return locks;
    }

    public void addRootCdb(final Cdb rootCdb) {
        this.rootCdb = rootCdb;
    }

    public void addLocalCdb(final Cdb localCdb) {
        this.localCdb = localCdb;
    }

    public void addLocalSocket(final Socket localSocket) {
        this.localSocket = localSocket;
    }

    public void addDbType(final CdbDBType dbType) {
        this.dbType = dbType;
    }

    public void addCdbSession(final CdbSession cdbSession) {
        this.cdbSession = cdbSession;
    }

    /**
     * The given EnumSet is stored, not copied, so changes made through getLocks or by the caller
     * are visible to both.
     */
    public void addLocks(final EnumSet<CdbLockType> locks) {
        this.locks = locks;
    }
}
