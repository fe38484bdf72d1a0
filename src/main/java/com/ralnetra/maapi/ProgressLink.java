package com.ralnetra.maapi;

/**
 * A link from a progress span to another span.
 */
public class ProgressLink {
    /**
     * Both ids are stored as given, with no check for null or format.
     */
    private final String traceId;
    private final String spanId;

    /**
     * Creates a link to a span.
     *
     * @param traceId trace id of the linked span
     * @param spanId span id of the linked span
     */
    public ProgressLink(String traceId, String spanId) {
        this.traceId = traceId;
        this.spanId = spanId;
    }

    /**
     * Returns the trace id of the linked span.
     */
    public String getTraceId() {
        return traceId;
    }

    /**
     * Returns the span id of the linked span.
     */
    public String getSpanId() {
        return spanId;
    }

    /**
     * Only the two ids are printed, so links to the same span print alike.
     */
    public String toString() {
        return "ProgressLink{traceId=" + traceId + ", spanId=" + spanId + "}";
    }
}
