package com.ralnetra.notif;

/**
 * A NSO CDB compaction notification holds information about a CDB
 * compaction event. <br/>
 */
public class CompactionNotification extends Notification {
    /**
     * Contains the CDB file instance
     */
    public enum CompactionFile {
        /**
         * Decoding goes only through the explicit switch in fromInt, not through ordinal, so
         * reordering these constants leaves the wire codes unchanged.
         */
        COMPACTION_A_CDB,
        COMPACTION_O_CDB,
        COMPACTION_S_CDB;

        /**
         * Maps wire code 1, 2 or 3 to a file. Any other code, including 0 or a negative one, gives
         * null rather than an exception, so getCompactionFile can return null.
         */
        public static CompactionFile fromInt(int dbfile) {
            switch (dbfile) {
            case 1:
                return COMPACTION_A_CDB;
            case 2:
                return COMPACTION_O_CDB;
            case 3:
                return COMPACTION_S_CDB;
 
            default:
                return null;
            }
        }
    };

    public enum CompactionType {
        COMPACTION_AUTOMATIC,
        COMPACTION_MANUAL;

        /**
         * Maps 1 to automatic and 2 to manual. Any other code gives null, which toString prints as
         * UNKNOWN COMPACTION TYPE.
         */
        public static CompactionType fromInt(int type) {
            switch (type) {
            case 1:
                return COMPACTION_AUTOMATIC;
            case 2:
                return COMPACTION_MANUAL;
            default:
                return null;
            }
        }
    };

    /**
     * Constructor
     * @param dbFile CDB file that was compacted, see {@link CompactionFile}
     * @param compactionType The compaction type i.e automatic or manual, see {@link CompactionType}
     * @param fsizeStart the file size of dbFile before compaction
     * @param fsizeEnd the file size of dbFile after compaction
     * @param fsizeLast the file size of dbFile after previous compaction
     * @param timeStart the start time of the compaction event
	 * @param duration the duration of the compaction event
     * @param nTrans the number of transactions performed since previous compaction
     */
    public CompactionNotification(int dbFile, int compactionType,
            long fsizeStart, long fsizeEnd, long fsizeLast, long timeStart,
            long duration, int nTrans) {
        // Unknown codes are stored as null rather than rejected, so a notification is still built
        // for a file or type these enums do not list.
        type = NotificationType.NOTIF_COMPACTION;
        this.dbFile = CompactionFile.fromInt(dbFile);
        this.compactionType = CompactionType.fromInt(compactionType);
        this.fsizeStart = fsizeStart;
        this.fsizeEnd = fsizeEnd;
        this.fsizeLast = fsizeLast;
        this.timeStart = timeStart;
        this.duration = duration;
        this.nTrans = nTrans;
    }

    /**
     * Return the CDB file compacted.
     * @return the CDB file.
     */
    public CompactionFile getCompactionFile() {
        return dbFile;
    }

    /**
     * Fetch the compaction type - automatic or manual.
     * @return the type of compaction.
     */
    public CompactionType getCompactionType() {
        return compactionType;
    }

    /**
     * Return the file size prior compaction.
     *
     * @return the filesize of CDB file prior compaction
     */
    public long getFsizeStart() {
        return fsizeStart;
    }

    /**
     * Return the file size after compaction.
     *
     * @return the file size of CDB file after compaction
     */
    public long getFsizeEnd() {
        return fsizeEnd;
    }
    
    /**
     * Return the file size after previous compaction.
     *
     * @return the filesize after previous cdb compaction
     */
    public long getFsizeLast() {
        return fsizeLast;
    }

    /**
     * Fetch start time for this compaction event.
     * @return the start timestamp for this compaction event.
     */
    public long getTimeStart() {
        return timeStart;
    }

    /**
     * Fetch the duration of this compaction event.
     * @return the duration of this compaction event.
     */
    public long getDuration() {
        return duration;
    }

    /**
     * Fetch number of transactions performed since previous compaction event
     * @return number of transactions since previous compaction.
     */
    public int getNTrans() {
        return nTrans;
    }

    /**
     * Return description of this CDB compaction notification.
     * 
     * @return description containing information about a CDB compaction event.
     */
    @Override
    public String toString() {
        // These defaults cover the null that fromInt leaves for an unknown code. Switching on a
        // null enum throws NullPointerException, hence the null checks before each switch.
        String db = "UNKNOWN COMPACTION FILE";
        String ct = "UNKNOWN COMPACTION TYPE";
        if (dbFile != null) {
            switch (dbFile) {
            case COMPACTION_A_CDB:
                db = "A.cdb";
                break;
            case COMPACTION_O_CDB:
                db = "O.cdb";
                break;
            case COMPACTION_S_CDB:
                db = "S.cdb";
                break;
            }
        }
        if (compactionType != null) {
            switch (compactionType) {
            case COMPACTION_AUTOMATIC:
                ct = "automatic";
                break;
            case COMPACTION_MANUAL:
                ct = "manual";
                break;
            }
        }
        return "CompactionNotification["
                + db + ", compactionType=" + ct
                + ", fsizeStart=" + fsizeStart
                + ", fsizeEnd=" + fsizeEnd
                + ", fsizeLast=" + fsizeLast
                + ", timeStart=" + timeStart
                + ", duration=" + duration
                + ", ntrans=" + nTrans + "]";
    }

    private CompactionFile dbFile;
    private CompactionType compactionType;
    private long fsizeStart;
    private long fsizeEnd;
    private long fsizeLast;
    private long timeStart;
    private long duration;
    private int nTrans;
}
