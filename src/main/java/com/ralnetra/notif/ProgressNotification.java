package com.ralnetra.notif;

import com.ralnetra.conf.Conf;
import com.ralnetra.maapi.ProgressAttributeLiteral;
import com.ralnetra.maapi.ProgressAttributeNumber;
import com.ralnetra.maapi.ProgressAttributeValue;
import com.ralnetra.maapi.ProgressLink;

import java.util.List;
import java.util.Map;

/**
 * <p>
 * Class for progress notifications (PROGRESS).
 * For details see getters.
 */
public class ProgressNotification extends Notification {

    /**
     * These are the old int codes for the datastore field. Use getDatastore() or getDatastoreStr()
     * instead.
     */
    @Deprecated
    public static final int DATABASE_NO_DB = 0;
    @Deprecated
    public static final int DATABASE_CANDIDATE = 1;
    @Deprecated
    public static final int DATABASE_RUNNING = 2;
    @Deprecated
    public static final int DATABASE_STARTUP = 3;

    /**
     * The boxed Long fields may be null; toString leaves out a null duration.
     */
    private ProgressEventType progressEventType;
    private Long timestamp;
    private Long duration;
    private String traceId;
    private String spanId;
    private String parentSpanId;
    /**
     * These are primitives, so a missing session, transaction or datastore can only arrive as some
     * int value, never as null.
     */
    private int usid;
    private int tid;
    private int datastore;
    private String context;
    private String subsystem;
    private String message;
    private String annotation;
    private Map<String, ProgressAttributeValue> attributes;
    private List<ProgressLink> links;

    /**
     * Constructor for ProgressNotification.
     *
     * @param type
     *            notification type.
     *
     * @param progressEventType
     *            PROGRESS event type.
     *
     * @param timestamp
     *            PROGRESS timestamp.
     *
     * @param duration
     *            PROGRESS duration.
     *
     * @param traceId
     *            PROGRESS traceId.
     *
     * @param spanId
     *            PROGRESS spanId.
     *
     * @param parentSpanId
     *            PROGRESS parent spanId.
     *
     * @param usid
     *            PROGRESS usid.
     *
     * @param tid
     *            PROGRESS tid.
     *
     * @param datastore
     *            PROGRESS datastore.
     *
     * @param context
     *            PROGRESS context.
     *
     * @param subsystem
     *            PROGRESS subsystem.
     *
     * @param message
     *            PROGRESS message.
     *
     * @param annotation
     *            PROGRESS annotation.
     *
     * @param attributes
     *            PROGRESS attributes.
     *
     * @param links
     *            PROGRESS link.
     */
    public ProgressNotification(NotificationType type,
                                ProgressEventType progressEventType, Long timestamp, Long duration,
                                String traceId, String spanId, String parentSpanId, int usid, int tid,
                                int datastore, String context, String subsystem, String message,
                                String annotation,
                                Map<String, ProgressAttributeValue> attributes,
                                List<ProgressLink> links) {
        // The caller supplies the type; unlike the other notification classes, it is not fixed
        // here.
        this.type = type;

        this.progressEventType = progressEventType;
        this.timestamp = timestamp;
        this.duration = duration;
        this.traceId = traceId;
        this.spanId = spanId;
        this.parentSpanId = parentSpanId;
        this.usid = usid;
        this.tid = tid;
        this.datastore = datastore;
        this.context = context;
        this.subsystem = subsystem;
        this.message = message;
        this.annotation = annotation;
        // The map and the list are kept by reference, not copied. A null attributes map makes
        // getAttributeValue and every deprecated attribute getter throw NullPointerException.
        this.attributes = attributes;
        this.links = links;
    }

    /**
     * Enum for possible progress event types.
     */
    public enum ProgressEventType {
        /**
         * Start event.
         */
        START,
        /**
         * Stop event.
         */
        STOP,
        /**
         * Info event.
         */
        INFO;

        /**
         * The int codes start at 1 and are not ordinal(): START has ordinal 0 but code 1. Code 0,
         * or any code outside 1..3, gives null, which toString prints as UNKNOWN.
         */
        public static ProgressEventType fromInt(int x) {
            switch (x) {
            case 1:
                return START;
            case 2:
                return STOP;
            case 3:
                return INFO;
            default:
                return null;
            }
        }
    }

    /**
     * Overridden method in class Object.
     *
     * @return PROGRESS notification as a string.
     */
    @Override
    public String toString() {
        // "UNKNOWN" stands for a null event type. The default branch cannot be reached with the
        // three current constants.
        String et = "UNKNOWN";
        if (progressEventType != null) {
            switch (progressEventType) {
            case START:
                et = "START";
                break;
            case STOP:
                et = "STOP";
                break;
            case INFO:
                et = "INFO";
                break;
            default:
                break;
            }
        }

        // The datastore is printed through Conf.dbnameToString, not as the raw int.
        String ds = getDatastoreStr();

        // Duration, trace and span ids, subsystem and annotation are left out when null.
        // Timestamp, context and message always appear, as "null" if missing. Attributes and links
        // are never printed.
        return "ProgressNotification[" + et +
                ", timestamp=" + timestamp +
                (duration == null ? "" : ", duration=" + duration) +
                (traceId == null ? "" : ", traceId=" + traceId) +
                (spanId == null ? "" : ", spanId=" + spanId) +
                (parentSpanId == null ? "" : ", parentSpanId=" + parentSpanId) +
                ", usid=" + usid + ", tid=" + tid + ", datastore=" + ds +
                ", context=" + context +
                (subsystem == null ? "" : ", subsystem=" + subsystem) +
                ", message=" + message +
                (annotation == null ? "" : ", annotation=" + annotation) +
                "]";
    }

    /**
     * Gets 'db' from ProgressNotification.
     * Replaced by getDatastore().
     *
     * @return db.
     */
    @Deprecated
    public int getDBName() {
        // The deprecated getters in this group read the same fields as their replacements.
        return datastore;
    }

    /**
     * Gets 'userId' from ProgressNotification.
     * Replaced by getSessionId().
     *
     * @return User ID.
     */
    @Deprecated
    public int getUserId() {
        return usid;
    }

    /**
     * Gets 'transaction' from ProgressNotification.
     * Replaced by getTransactionId().
     *
     * @return Transaction ID.
     */
    @Deprecated
    public int getTransaction() {
        return tid;
    }

    /**
     * Gets 'traceID' from ProgressNotification.
     * Replaced by getTraceId().
     *
     * @return Trace ID string.
     */
    @Deprecated
    public String getTraceID() {
        return traceId;
    }

    /**
     * Gets transaction phase in which the notification was sent.
     * Replaced by getting attribute transaction_phase.
     *
     * @return Transaction phase string.
     */
    @Deprecated
    public String getPhase() {
        // The cast runs before the instanceof test, so the test only turns a missing attribute
        // into null. A stored value of another ProgressAttributeValue kind throws
        // ClassCastException at the cast.
        ProgressAttributeLiteral value =
            (ProgressAttributeLiteral) getAttributeValue("transaction_phase");
        if (value instanceof ProgressAttributeLiteral)
            return value.stringValue();
        return null;
    }

    /**
     * Gets service name string.
     * Replaced by getting attribute service.
     *
     * @return Service string.
     */
    @Deprecated
    public String getService() {
        // Same pattern as getPhase, reading the "service" attribute.
        ProgressAttributeLiteral value =
            (ProgressAttributeLiteral) getAttributeValue("service");
        if (value instanceof ProgressAttributeLiteral)
            return value.stringValue();
        return null;
    }

    /**
     * Gets Service Phase string.
     * Replaced by getting attribute service_phase.
     *
     * @return Phase string
     */
    @Deprecated
    public String getServicePhase() {
        // Same pattern as getPhase, reading the "service_phase" attribute.
        ProgressAttributeLiteral value =
            (ProgressAttributeLiteral) getAttributeValue("service_phase");
        if (value instanceof ProgressAttributeLiteral)
            return value.stringValue();
        return null;
    }

    /**
     * Gets commit queue id.
     * Replaced by getting attribute commit_queue_id.
     *
     * @return Commit queue ID.
     */
    @Deprecated
    public Long getCommitQueueId() {
        // This is the numeric variant of the getPhase pattern. A missing attribute gives null;
        // otherwise longValue() is boxed into the returned Long.
        ProgressAttributeNumber value =
            (ProgressAttributeNumber) getAttributeValue("commit_queue_id");
        if (value instanceof ProgressAttributeNumber)
            return value.longValue();
        return null;
    }

    /**
     * Gets node.
     * Replaced by getting attribute node.
     *
     * @return Node string.
     */
    @Deprecated
    public String getNode() {
        // Same pattern as getPhase, reading the "node" attribute.
        ProgressAttributeLiteral value =
            (ProgressAttributeLiteral) getAttributeValue("node");
        if (value instanceof ProgressAttributeLiteral)
            return value.stringValue();
        return null;
    }

    /**
     * Gets device.
     * Replaced by getting attribute device.
     *
     * @return Device string.
     */
    @Deprecated
    public String getDevice() {
        // Same pattern as getPhase, reading the "device" attribute.
        ProgressAttributeLiteral value =
            (ProgressAttributeLiteral) getAttributeValue("device");
        if (value instanceof ProgressAttributeLiteral)
            return value.stringValue();
        return null;
    }

    /**
     * Gets device phase.
     * Replaced by getting attribute device_phase.
     *
     * @return Device phase string.
     */
    @Deprecated
    public String getDevicePhase() {
        // Same pattern as getPhase, reading the "device_phase" attribute.
        ProgressAttributeLiteral value =
            (ProgressAttributeLiteral) getAttributeValue("device_phase");
        if (value instanceof ProgressAttributeLiteral)
            return value.stringValue();
        return null;
    }

    /**
     * Gets package.
     * Replaced by getting attribute package.
     *
     * @return Package string.
     */
    @Deprecated
    public String getPackage() {
        // Same pattern as getPhase, reading the "package" attribute.
        ProgressAttributeLiteral value =
            (ProgressAttributeLiteral) getAttributeValue("package");
        if (value instanceof ProgressAttributeLiteral)
            return value.stringValue();
        return null;
    }

    /**
     * Gets PROGRESS event type.
     * <br/>
     * Start event indicates the start of a span.
     * Stop event indicates the end of a span.
     * Info event indicates an event without a span.
     *
     * @return ProgressEventType object.
     */
    public ProgressEventType getProgressEventType() {
        return progressEventType;
    }

    /**
     * Gets timestamp.
     *
     * @return Timestamp .
     */
    public Long getTimestamp() {
        return timestamp;
    }

    /**
     * Gets Duration of trace.
     *
     * @return Duration .
     */
    public Long getDuration() {
        return duration;
    }

    /**
     * Gets Trace ID. This is used for displaying all events and
     * spans which belong to a trace.
     *
     * @return Trace ID.
     */
    public String getTraceId() {
        return traceId;
    }

    /**
     * Gets Span ID, which identifies the current span.
     *
     * @return Span ID.
     */
    public String getSpanId() {
        return spanId;
    }

    /**
     * Gets Parent span ID. Parent ID provides a connection
     * to the parent span.
     *
     * @return Parent span ID.
     */
    public String getParentSpanId() {
        return parentSpanId;
    }

    /**
     * Gets Session ID.
     *
     * @return Session ID.
     */
    public int getSessionId() {
        return usid;
    }

    /**
     * Gets Transaction ID.
     *
     * @return Transaction ID.
     */
    public int getTransactionId() {
        return tid;
    }

    /**
     * Gets Datastore. It shows in which datastore the trace has been executed.
     *
     * @return Datastore.
     */
    public int getDatastore() {
        return datastore;
    }

    /**
     * Gets Datastore as string.
     *
     * @return Datastore string.
     */
    public String getDatastoreStr() {
        // This gives the text form of the int kept in datastore.
        return Conf.dbnameToString(datastore);
    }

    /**
     * Gets Context. It tells in which context the event occurred,
     * for examples transaction or a Netconf query.
     *
     * @return Context.
     */
    public String getContext() {
        return context;
    }

    /**
     * Gets Subsystem. It is used for identifying events/spans
     * from different subsystems.
     *
     * @return Subsystem.
     */
    public String getSubsystem() {
        return subsystem;
    }

    /**
     * Gets Message. It is a primary field representing the span/event type
     * and description of the event.
     *
     * @return Message.
     */
    public String getMessage() {
        return message;
    }

    /**
     * Gets Annotation. It is an optional field.
     *
     * @return Annotation.
     */
    public String getAnnotation() {
        return annotation;
    }

    /**
     * Gets list of attributes as a map, keyed by attribute name.
     *
     * @return Map list .
     */
    public Map<String, ProgressAttributeValue> getAttributes() {
        // The stored map itself is returned, so changes the caller makes are seen by this
        // notification.
        return attributes;
    }

    /**
     * Gets the attribute value with the specified name.
     *
     * @param name attribute name.
     * @return attribute value .
     */
    public ProgressAttributeValue getAttributeValue(String name) {
        // A name that is not in the map gives null; a null map throws NullPointerException.
        return attributes.get(name);
    }

    /**
     * Gets Links.
     * PROGRESS span might contain one or more links that represent
     * a connection to another span.
     *
     * @return PROGRESS links.
     */
    public List<ProgressLink> getLinks() {
        // The stored list itself is returned; it may be null if none was given.
        return links;
    }

}
