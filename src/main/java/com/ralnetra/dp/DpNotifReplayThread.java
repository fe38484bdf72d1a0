package com.ralnetra.dp;

import com.ralnetra.conf.ConfDatetime;
import com.ralnetra.conf.ConfException;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Thread handling replay of notifications.
 * An instance of this thread is created each time ConfD issues a
 * replay request.
 *
 * The callback {@link DpNotifReplayCallback#replay} is invoked by
 * the {@link DpNotifReplayThread#run()} method.
 * Once replay() returns, {@link DpNotifStream#sendReplayComplete()} is
 * invoked.
 *
 * Note - If the application is not able to replay notifications at this
 * point, the replay() method should raise an exception instead of returning
 * normaly.
 *
 */
public class DpNotifReplayThread
    extends Thread {

    /**
     * Shared by every replay thread; failures in a replay are reported here and also sent to
     * ConfD.
     */
    private static Logger LOGGER =
        LogManager.getLogger(DpNotifReplayThread.class);

    private DpNotifStream stream;
    private ConfDatetime start;
    private ConfDatetime stop;

    /**
     * Constructor of DpNotifReplayThread.
     * @param stream The DpNotifStream which is requesting replay
     * @param start Start time for the replay request
     * @param stop Stop time for the replay request
     * @throws IOException
     * @throws ConfException
     */
    DpNotifReplayThread(DpNotifStream stream,
                        ConfDatetime start, ConfDatetime stop)
        throws IOException, ConfException {
        // The stream and times are stored as given. Nothing is checked here, so a null shows up
        // only when run() uses it.
        this.stream = stream;
        this.start = start;
        this.stop = stop;
    }

    /**
     * The method running the replay thread.
     * See {@link Thread#run()}
     */
    public void run() {
        try {
            // The callback is read from the stream when the thread runs, not when it is built.
            DpNotifReplayCallback cb = stream.getReplayCb();
            cb.replay(stream, start, stop);
            // Reached only if replay() returned normally. If sending the completion throws, the
            // catch below also sends a replay failure.
            stream.sendReplayComplete();
        } catch (Throwable t) {
            // Catches Throwable, so Errors from the callback are reported to ConfD too.
            LOGGER.error( "", t);
            // We report any error that has occured
            // to ConfD.
            try {
                // getMessage() can be null for exceptions built without a message, and that null
                // is passed on as is.
                stream.sendReplayFailed(t.getMessage());
            } catch (Throwable t1) {
                // A failure to report is only logged. The thread then ends without rethrowing.
                LOGGER.error("Error when sending Replay Failed:", t1);
            }
        }
    }

    /**
     * Get the NotifStream object.
     * @return NotifStream
     */
    public DpNotifStream getNotifStream() {
        return this.stream;
    }

    /**
     * Get the replay start time.
     * @return start point for replay request
     */
    public ConfDatetime getStart() {
        return this.start;
    }

    /**
     * Get the replay stop time.
     * @return stop point for replay request
     */
    public ConfDatetime getStop() {
        return this.stop;
    }
}
