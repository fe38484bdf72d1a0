/*
 * Builds a commit-queue result in one of two ways: from an explicit id and numeric status, or by
 * decoding the parameter list of a ConfResponse. Either way it maps the status to the Status enum
 * and, when decoding, collects each failed device with its reason. Both constructors fill the same
 * final fields, and the accessors only return them.
 */
package com.ralnetra.maapi;

import com.ralnetra.conf.ConfBuf;
import com.ralnetra.conf.ConfEnumeration;
import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfResponse;
import com.ralnetra.conf.ConfUInt64;
import com.ralnetra.conf.ConfXMLParam;

import java.util.HashMap;
import java.util.Map;

public class CommitQueueResult extends ApplyResult {

    public final long queue_id;

    public final long status;

    private final Status status_e;


    /**
     * These constants are the values stored in status. The simple constructor maps each one to the
     * Status constant at the same position, so 2 gives COMPLETED and any unlisted value gives
     * NONE.
     */
    public static final int NCS_COMMIT_QUEUE_NONE     = 0;
    public static final int NCS_COMMIT_QUEUE_ASYNC    = 1;
    public static final int NCS_COMMIT_QUEUE_SYNC     = 2;
    public static final int NCS_COMMIT_QUEUE_TIMEOUT  = 3;
    public static final int NCS_COMMIT_QUEUE_DELETED  = 4;
    public static final int NCS_COMMIT_QUEUE_FAILED   = 5;

    /**
     * Enumeration of status the commit entry
     */
    public enum Status {
        NONE,
        ASYNC,
        COMPLETED,
        TIMEOUT,
        DELETED,
        FAILED
    }

    private final Map<String, String> failed_devices;

    /** Create a simple CommitQueueResult with the given
     *  - ID
     *  - status
     */
    public CommitQueueResult(long queue_id, long status)
            throws MaapiException, ConfException {
        // The base class gets an empty ConfResponse because this form has no decoded reply behind
        // it.
        super(new ConfResponse());
        this.queue_id = queue_id;
        this.status = status;
        if (status == NCS_COMMIT_QUEUE_ASYNC)
            this.status_e = Status.ASYNC;
        else if (status == NCS_COMMIT_QUEUE_SYNC)
            this.status_e = Status.COMPLETED;
        else if (status == NCS_COMMIT_QUEUE_TIMEOUT)
            this.status_e = Status.TIMEOUT;
        else if (status == NCS_COMMIT_QUEUE_DELETED)
            this.status_e = Status.DELETED;
        else if (status == NCS_COMMIT_QUEUE_FAILED)
            this.status_e = Status.FAILED;
        else
            this.status_e = Status.NONE;

        // failed_devices stays null here, so getFailedDevices returns null for results built this
        // way, not an empty map.
        this.failed_devices = null;
    }

    public CommitQueueResult(ConfResponse result)
            throws MaapiException, ConfException {
        super(result);

        ConfXMLParam[] params = ConfXMLParam.decodeParams(result.term);

        // These defaults hold when the response has no "id" or "status" tag: id 0, status 0 and
        // Status.NONE.
        long queue_id = 0;
        long status = 0;
        Status status_e = Status.NONE;
        Map<String, String> failed_devices = new HashMap<String, String>();
        for (int i = 0; i < params.length; i++) {
            if (params[i].getTag().equals("id")) {
                queue_id =
                    ((ConfUInt64) params[i].getValue()).
                    bigIntegerValue().longValue();

            } else if (params[i].getTag().equals("status")) {
                // The decoded ordinal is one lower than the matching constant, so ordinal 2
                // becomes NCS_COMMIT_QUEUE_TIMEOUT (3) and Status.TIMEOUT. Ordinals outside 0 to 4
                // leave the defaults in place.
                int statusEnum =
                    ((ConfEnumeration) params[i].getValue()).getOrdinalValue();
                if (statusEnum == 0) {
                    status = NCS_COMMIT_QUEUE_ASYNC;
                    status_e = Status.ASYNC;
                }
                else if (statusEnum == 1) {
                    status = NCS_COMMIT_QUEUE_SYNC;
                    status_e = Status.COMPLETED;
                }
                else if (statusEnum == 2) {
                    status = NCS_COMMIT_QUEUE_TIMEOUT;
                    status_e = Status.TIMEOUT;
                }
                else if (statusEnum == 3) {
                    status = NCS_COMMIT_QUEUE_DELETED;
                    status_e = Status.DELETED;
                }
                else if (statusEnum == 4) {
                    status = NCS_COMMIT_QUEUE_FAILED;
                    status_e = Status.FAILED;
                }
            } else if (params[i].getTag().equals("name")) {
                String name =
                    ((ConfBuf) params[i].getValue()).toString();

                // The reason is read from the parameter right after each "name" tag, so the
                // response must pair the two in that order. A repeated device name keeps only its
                // last reason.
                String reason =
                    ((ConfBuf) params[i+1].getValue()).toString();

                failed_devices.put(name, reason);
            }
        }
        this.queue_id = queue_id;
        this.status = status;
        this.status_e = status_e;
        this.failed_devices = failed_devices;
    }

    public long getId() {
        return queue_id;
    }

    public Status getStatus() {
        return status_e;
    }

    /**
     * Any status other than the five named ones, that is NONE, yields "none".
     */
    public String getStatusAsString() {
        if (status_e == Status.ASYNC)
            return "async";
        if (status_e == Status.COMPLETED)
            return "completed";
        if (status_e == Status.TIMEOUT)
            return "timeout";
        if (status_e == Status.DELETED)
            return "deleted";
        if (status_e == Status.FAILED)
            return "failed";
        return "none";
    }

    /**
     * Returns the internal map itself, which is null when the object was built from an id and
     * status.
     */
    public Map<String, String> getFailedDevices() {
        return failed_devices;
    }
}
