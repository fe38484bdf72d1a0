/*
 * Holds one process-wide CDB session pool and forwards session requests and removals to it. The
 * static initializer installs the default pool first. If the system property
 * com.ralnetra.navu.cdb.sessionpool names a class, it then replaces the default with a
 * reflectively created instance of that class, falling back to the default on any failure. setImpl
 * swaps the pool only while the current one reports it is not in use.
 */
package com.ralnetra.navu;

import com.ralnetra.cdb.Cdb;
import com.ralnetra.cdb.CdbDBType;
import com.ralnetra.cdb.CdbLockType;
import com.ralnetra.cdb.CdbSession;
import com.ralnetra.conf.ConfException;

import java.io.IOException;
import java.util.EnumSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class NavuCdbSessionPool {
    private static final Logger log = LogManager.getLogger(NavuCdbSessionPool.class);

    private static NavuCdbSessionPoolable instance=null;
    static {
        useDefaultImpl();

        String clsName=System.getProperty("com.ralnetra.navu.cdb.sessionpool");
        if (clsName != null) {
            try {
                Class cls = Class.forName(clsName);
                instance = (NavuCdbSessionPoolable)cls.newInstance();
            }
            catch (Throwable e) {
                log.error("Could not instatiate cdb sessionpool defined by "+
                          "system property 'com.ralnetra.navu.cdb.sessionpool'", e);
                log.warn("Fallback to cdb sessionpool default implementation");
                useDefaultImpl();
            }
        }
    }

    private static void useDefaultImpl() {
        NavuCdbSessionPool.instance = new NavuCdbSessionPoolImpl();
    }

    public static void setImpl(NavuCdbSessionPoolable pool)
        throws NavuException {
        if (instance.poolInUse())
            throw new NavuException("Pool In Use!", new IllegalStateException());
        instance = pool;
    }

    public static CdbSession getCdbSession(Cdb cdb, CdbDBType dbType) {
        return getCdbSession(cdb, dbType, null);
    }

    /**
     * A null lock set becomes an empty one. Any failure is logged and turned into a null return,
     * so callers must check for null.
     */
    public static CdbSession getCdbSession(Cdb cdb, CdbDBType dbType, EnumSet<CdbLockType> locks) {
        try {
            if (locks==null) {
                locks = EnumSet.noneOf(CdbLockType.class);
            }
            return instance.getSession(cdb, dbType, locks);
        }
        catch (Throwable e) {
            log.error("", e);
        }
        return null;
    }

    /**
     * Failures are logged and not rethrown.
     */
    public static void removeCdbSessions(Cdb cdb) {
        try {
            instance.removeAllForCdb(cdb);
        }
        catch (Throwable e) {
            log.error("", e);
        }
    }

    /**
     * Unlike the other methods here, errors from the pool reach the caller.
     */
    public static void removeAllSessions() throws IOException,ConfException {
        instance.removeAllSessions();
    }

}
