package com.ralnetra.dp;

import com.ralnetra.conf.ConfDatetime;

/**
 * Replays the logged notifications of a stream when a subscriber asks
 * for a replay. It runs in its own thread (DpNotifReplayThread); when it
 * returns, the replay is reported complete, when it throws, failed.
 */
public interface DpNotifReplayCallback {

    /**
     * Sends the stream's notifications between two times with
     * {@link DpNotifStream#send}.
     *
     * @param stream the stream to send on (a copy bound to the subscriber)
     * @param start the start time
     * @param stop the stop time, or null for up to now
     * @throws DpCallbackException if the replay cannot be done
     */
    void replay(DpNotifStream stream, ConfDatetime start, ConfDatetime stop)
        throws DpCallbackException;
}
