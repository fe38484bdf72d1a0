package com.ralnetra.progress;

/**
 * Special span type used for representing an empty span
 */
public class EmptySpan extends Span {

    /**
     * Default constructor
     */
    public EmptySpan() {
        super(null, null);
    }

    /**
     * Constructor with trace reference (traceId)
     * @param traceId - trace reference
     */
    public EmptySpan(String traceId) {
        // The first Span argument stays null; only the trace reference is carried.
        super(null, traceId);
    }

}
