package com.ralnetra.notif;

import com.ralnetra.conf.ConfDatetime;
import com.ralnetra.conf.ConfXMLParam;

import java.util.Arrays;

/**
 * An event on a notification stream: a notification (with its time and
 * content), the end of the stream, the end of the replay, or a failed
 * replay.
 */
public class StreamNotification extends Notification {
    /** A notification with event time and values. */
    public static final int STREAM_NOTIFICATION_EVENT = 1;
    /** The stream subscription has ended. */
    public static final int STREAM_NOTIFICATION_COMPLETE = 2;
    /** The replay of old notifications is complete. */
    public static final int STREAM_REPLAY_COMPLETE = 3;
    /** The replay failed; see the error string. */
    public static final int STREAM_REPLAY_FAILED = 4;

    /**
     * This holds one of the STREAM_ codes 1 to 4; other values are stored unchecked.
     */
    private int streamType;
    private ConfDatetime eventTime;
    private ConfXMLParam[] values;
    private String errorString;

    /**
     * @param streamType one of the STREAM_ constants
     * @param eventTime the event time (for STREAM_NOTIFICATION_EVENT)
     * @param values the notification content (for STREAM_NOTIFICATION_EVENT)
     * @param errorString the error (for STREAM_REPLAY_FAILED)
     */
    public StreamNotification(int streamType, ConfDatetime eventTime,
                              ConfXMLParam[] values, String errorString) {
        // Every stream event shares NOTIF_STREAM_EVENT; streamType tells the four kinds apart.
        this.type = NotificationType.NOTIF_STREAM_EVENT;
        this.streamType = streamType;
        this.eventTime = eventTime;
        this.values = values;
        this.errorString = errorString;
    }

    @Override
    public String toString() {
        // An unknown code prints as STREAM_UNKNOWN, and the raw number is not shown.
        String t = "STREAM_UNKNOWN";
        switch (streamType) {
        case STREAM_NOTIFICATION_EVENT: t = "STREAM_NOTIFICATION_EVENT"; break;
        case STREAM_NOTIFICATION_COMPLETE: t = "STREAM_NOTIFICATION_COMPLETE"; break;
        case STREAM_REPLAY_COMPLETE: t = "STREAM_REPLAY_COMPLETE"; break;
        case STREAM_REPLAY_FAILED: t = "STREAM_REPLAY_FAILED"; break;
        default: break;
        }
        // All fields are printed even when unused for this kind; a null values array prints as
        // "null".
        return "StreamNotification[" + t + ", eventTime=" + eventTime
            + ", values=" + Arrays.toString(values)
            + ", error=" + errorString + "]";
    }

    /** Returns the kind of stream event (one of the STREAM_ constants). */
    public int getStreamNotificationType() { return streamType; }
    /** Returns the event time (for STREAM_NOTIFICATION_EVENT). */
    public ConfDatetime getEventTime() { return eventTime; }
    /** Returns the notification content (for STREAM_NOTIFICATION_EVENT). */
    public ConfXMLParam[] getValues() { return values; }
    /** Returns the error (for STREAM_REPLAY_FAILED). */
    public String getErrorString() { return errorString; }
}
