package com.ralnetra.cdb;

import com.ralnetra.conf.ConfException;

import java.io.IOException;
import java.util.EnumSet;

/**
 * A CDB session used during a CDB upgrade.
 * <p>
 * Started with {@link Cdb#startUpgradeSession()} and its variants. The
 * session is opened without hashed tags, and the daemon allows writes to
 * the configuration datastores in it.
 */
public class CdbUpgradeSession extends CdbSession {

    /**
     * Starts an upgrade session towards the given datastore.
     *
     * @param cdb the Cdb connection
     * @param dbtype the datastore
     * @throws ConfException An error returned from CDB.
     * @throws IOException Communication error.
     */
    public CdbUpgradeSession(Cdb cdb, CdbDBType dbtype)
            throws ConfException, IOException {
        // The session start is done entirely by CdbSession. This class adds no state or steps of
        // its own.
        super(cdb, dbtype);
    }

    /**
     * Starts an upgrade session towards the given datastore with the given lock flags.
     *
     * @param cdb the Cdb connection
     * @param dbtype the datastore
     * @param lockflags lock flags
     * @throws ConfException An error returned from CDB.
     * @throws IOException Communication error.
     */
    public CdbUpgradeSession(Cdb cdb, CdbDBType dbtype, EnumSet<CdbLockType> lockflags)
            throws ConfException, IOException {
        // The lock flags are passed on unchanged. What each flag locks is decided in CdbSession.
        super(cdb, dbtype, lockflags);
    }
}
