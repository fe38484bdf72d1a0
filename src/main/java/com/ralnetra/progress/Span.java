package com.ralnetra.progress;

/**
 * A progress trace span, as started by Maapi.startSpan().
 */
public class Span {
    /**
     * Either id may be null; the span keeps them as given, and toString prints a null id as the
     * text null.
     */
    private final String spanId;
    private final String traceId;

    /**
     * Creates a span.
     *
     * @param spanId span id (null for an empty span)
     * @param traceId trace id, or null
     */
    public Span(String spanId, String traceId) {
        this.spanId = spanId;
        this.traceId = traceId;
    }

    /** Returns the span id. */
    public String getSpanId() {
        return spanId;
    }

    /** Returns the trace id. */
    public String getTraceId() {
        return traceId;
    }

    public String toString() {
        return "Span{spanId=" + spanId + ", traceId=" + traceId + "}";
    }
}
