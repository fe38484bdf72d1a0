package com.ralnetra.notif;

import com.ralnetra.conf.ConfDatetime;
import com.ralnetra.conf.ConfNoExists;
import com.ralnetra.conf.ConfValue;
import com.ralnetra.maapi.Maapi;

/**
 * Settings of a {@link Notif} subscription: heartbeat and health check
 * intervals and, for {@link NotificationType#NOTIF_STREAM_EVENT}, the
 * stream to read and where to start the replay.
 */
public class NotificationCfg {

    private int heartbeatInterval;
    private int healthCheckInterval;
    /**
     * Null until set; the class description ties the stream settings to NOTIF_STREAM_EVENT
     * subscriptions.
     */
    private String streamName = null;
    /**
     * Both times start as ConfNoExists, not null, and the setters map null back to it, so
     * getStartTime and getStopTime never return null.
     */
    private ConfValue startTime = new ConfNoExists();
    private ConfValue stopTime = new ConfNoExists();
    private String xpathFilter = null;
    private int usid = 0;
    /**
     * Null means normal verbosity, per the getter's contract.
     */
    private Maapi.Verbosity verbosity = null;

    /**
     * Creates settings with no heartbeat, no health check and no stream.
     */
    public NotificationCfg() {
        // Zero for both intervals means neither heartbeats nor health checks.
        this(0, 0);
    }

    /**
     * Creates settings with the given intervals.
     *
     * @param heartbeatInterval heartbeat interval in seconds (0: none)
     * @param healthCheckInterval health check interval in seconds (0: none)
     */
    public NotificationCfg(int heartbeatInterval, int healthCheckInterval) {
        // Values are stored as given; nothing here rejects negative intervals.
        this.heartbeatInterval = heartbeatInterval;
        this.healthCheckInterval = healthCheckInterval;
    }

    /**
     * @return the heartbeat interval in seconds
     */
    public int getHeartbeatInterval() {
        return heartbeatInterval;
    }

    /**
     * @return the health check interval in seconds
     */
    public int getHealthCheckInterval() {
        return healthCheckInterval;
    }

    /**
     * @return the name of the notification stream, or null
     */
    public String getStreamName() {
        return streamName;
    }

    /**
     * Sets the notification stream to subscribe to.
     *
     * @param streamName the stream name
     */
    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }

    /**
     * @return the replay start time, {@link ConfNoExists} for no replay
     */
    public ConfValue getStartTime() {
        return startTime;
    }

    /**
     * Sets the time from which the stream's notifications are replayed.
     *
     * @param startTime the replay start time; null for no replay
     */
    public void setStartTime(ConfDatetime startTime) {
        // A fresh ConfNoExists stands for "no replay", keeping getStartTime non-null.
        this.startTime = (startTime == null)
            ? new ConfNoExists() : startTime;
    }

    /**
     * @return the replay stop time, {@link ConfNoExists} for none
     */
    public ConfValue getStopTime() {
        return stopTime;
    }

    /**
     * Sets the time at which the replay stops.
     *
     * @param stopTime the replay stop time; null for none
     */
    public void setStopTime(ConfDatetime stopTime) {
        // Same null mapping as setStartTime, so "no stop time" is always ConfNoExists.
        this.stopTime = (stopTime == null)
            ? new ConfNoExists() : stopTime;
    }

    /**
     * @return the XPath filter of the stream subscription, or null
     */
    public String getXPathFilter() {
        return xpathFilter;
    }

    /**
     * Sets the XPath filter of the stream subscription: only the
     * notifications it selects are sent.
     *
     * @param xpathFilter the XPath expression; null for no filter
     */
    public void setXPathFilter(String xpathFilter) {
        // Null clears the filter; the expression is stored as given, without being checked here.
        this.xpathFilter = xpathFilter;
    }

    /**
     * @return the user session id of the stream subscription
     */
    public int getUsid() {
        return usid;
    }

    /**
     * Sets the user session id of the stream subscription.
     *
     * @param usid the user session id
     */
    public void setUsid(int usid) {
        this.usid = usid;
    }

    /**
     * @return the verbosity of progress notifications, or null for normal
     */
    public Maapi.Verbosity getVerbosity() {
        return verbosity;
    }

    /**
     * Sets the verbosity of progress notifications.
     *
     * @param verbosity the verbosity; null for normal
     */
    public void setVerbosity(Maapi.Verbosity verbosity) {
        this.verbosity = verbosity;
    }
}
