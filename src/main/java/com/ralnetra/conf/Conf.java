package com.ralnetra.conf;

/**
 * Constants shared by the APIs (datastores, transaction modes) and helpers
 * that turn them into text.
 */
public class Conf {

    /** The running datastore (same number as CdbDBType.CDB_RUNNING). */
    public static final int DB_RUNNING = 1;

    /** The operational datastore (same number as CdbDBType.CDB_OPERATIONAL). */
    public static final int DB_OPERATIONAL = 3;

    /** Read-only transaction mode. */
    public static final int MODE_READ = 1;

    /** Read-write transaction mode. */
    public static final int MODE_READ_WRITE = 2;

    /** Data provider transaction mode: no other transaction runs alongside. */
    public static final int DP_TRANS_MODE_EXCLUSIVE = 1;

    /** Data provider transaction mode: shared transactions may run alongside. */
    public static final int DP_TRANS_MODE_SHARED = 2;

    /**
     * The class holds only static members and is never instantiated.
     */
    private Conf() {
    }

    /**
     * Returns the name of a datastore.
     *
     * @param db the datastore number, e.g. {@link #DB_RUNNING}
     * @return "running", "operational" or "db(N)" for another number
     */
    public static String dbnameToString(int db) {
        switch (db) {
        case DB_RUNNING:
            return "running";
        case DB_OPERATIONAL:
            return "operational";
        default:
            // An unknown number is printed rather than rejected, e.g. 2 gives "db(2)".
            return "db(" + db + ")";
        }
    }

    /**
     * Returns the name of a transaction mode.
     *
     * @param mode the mode, e.g. {@link #MODE_READ}
     * @return "read", "read_write" or "mode(N)" for another number
     */
    public static String modeToString(int mode) {
        switch (mode) {
        case MODE_READ:
            return "read";
        case MODE_READ_WRITE:
            return "read_write";
        default:
            // An unknown number is printed rather than rejected, e.g. 7 gives "mode(7)".
            return "mode(" + mode + ")";
        }
    }

    /**
     * Returns a keypath (leaf first, as the daemon sends it) as a path
     * string, e.g. "/prefix:servers/server{www}/ip".
     *
     * @param kp the keypath
     * @return the path string ("/" for an empty keypath)
     */
    public static String kpToString(ConfObject[] kp) {
        // Null gives the string "null" rather than an exception.
        if (kp == null) {
            return "null";
        }
        StringBuilder s = new StringBuilder();
        // Each tag is printed relative to the namespace hash of the tag before it. -1 means there
        // is no tag before it.
        int prevNs = -1;
        // The loop walks backwards because the keypath is leaf first and the string is root first.
        for (int i = kp.length - 1; i >= 0; i--) {
            ConfObject o = kp[i];
            if (o instanceof ConfTag) {
                ConfTag tag = (ConfTag) o;
                s.append('/').append(tag.toString(prevNs));
                prevNs = tag.getNSHash();
            } else {
                // A non-tag element such as a key is appended with no slash, e.g. "{www}" right
                // after "server".
                s.append(o);
            }
        }
        return s.length() == 0 ? "/" : s.toString();
    }
}
