package com.ralnetra.progress;

import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.maapi.Maapi;

import java.io.IOException;

/**
 * Class for progress trace.<br/>
 * Progress trace is a method to send progress notifications to the users,
 * recording various events of interest.
 */
public class ProgressTrace {

    /** Maapi object */
    private Maapi maapi = null;
    /** Transaction Id */
    private int tid = -1;
    /** Transaction path */
    private ConfPath path;
    /** Current Span */
    private Span currentSpan = new EmptySpan();

    /**
     * Constructor object from an existing Maapi object.
     *
     * @param maapi  Maapi object.
     *
     * @param tid    Transaction Id.
     *
     * @throws ConfException exception.
     */
    public ProgressTrace(Maapi maapi, int tid) throws ConfException {
        // Defaults the path to the root "/".
        this(maapi, tid, new ConfPath("/"));
    }

    /**
     * Constructor object from an existing Maapi object with a path.
     *
     * @param maapi       Maapi object.
     *
     * @param tid         Transaction Id.
     *
     * @param servicePath service path.
     *
     */
    public ProgressTrace(Maapi maapi, int tid, ConfPath servicePath) {
        this.maapi = maapi;
        this.tid = tid;
        this.path = servicePath;
    }

    /**
     * Gets Current Span object.
     *
     * @return current span.
     */
    public Span getCurrentSpan() {
        // Starts as an EmptySpan until a span is started.
        return currentSpan;
    }

    /**
     * Set the service path. This is used later when
     * using the trace API to emit events and scopes.
     *
     * @param servicePath service path.
     */
    public void setServicePath(ConfPath servicePath) {
        // Read on each later event and startSpan call; calls already made are not affected.
        this.path = servicePath;
    }

    /**
     * Set an event with normal verbosity
     *
     * @param message  message.
     *
     * @throws IOException for IO exceptions.
     *
     * @throws ConfException exception.
     */
    public void event(String message) throws IOException, ConfException {
        // Sends no attributes. This calls maapi directly rather than the three-argument overload,
        // so a subclass overriding only that overload does not reach this path.
        maapi.event(tid, Maapi.Verbosity.NORMAL, message, path, null);
    }

     /**
     * Set an event with verbosity level
     *
     * @param verbosity  Verbosity.
     *
     * @param message  message.
     *
     * @throws IOException for IO exceptions.
     *
     * @throws ConfException exception.
     */
    public void event(Maapi.Verbosity verbosity, String message) throws IOException, ConfException{
        maapi.event(tid, verbosity, message, path, null);
    }

     /**
     * Set an event with verbosity level
     *
     * @param verbosity  Verbosity.
     *
     * @param message    message.
     *
     * @param attributes Attributes.
     *
     * @throws IOException for IO exceptions.
     *
     * @throws ConfException exception.
     */
    public void event(Maapi.Verbosity verbosity, String message, Attributes attributes) throws IOException, ConfException {
        maapi.event(tid, verbosity, message, path, attributes);
    }

    /**
     * Create a new span with normal verbosity.
     *
     * @param message  message.
     *
     * @return Span object.
     *
     * @throws IOException for IO exceptions.
     *
     * @throws ConfException exception.
     */
    public Span startSpan(String message) throws IOException, ConfException {
        // Delegates through the four-argument overload, so a subclass that overrides it also
        // covers this call. Defaults are normal verbosity, no attributes and no links.
        return startSpan(Maapi.Verbosity.NORMAL, message, null, null);
    }

    /**
     * Create a new span.
     *
     * @param verbosity  Verbosity.
     *
     * @param message    message.
     *
     * @return Span object.
     *
     * @throws IOException for IO exceptions.
     *
     * @throws ConfException exception.
     */
    public Span startSpan(Maapi.Verbosity verbosity, String message) throws IOException, ConfException {
        return startSpan(verbosity, message, null, null);
    }

     /**
     * Create a new span.
     *
     * @param verbosity  Verbosity.
     *
     * @param message    Message.
     *
     * @param attrs      Attributes.
     *
     * @param links      Links.
     *
     * @return Span object.
     *
     * @throws IOException for IO exceptions.
     *
     * @throws ConfException exception.
     */
    public Span startSpan(Maapi.Verbosity verbosity, String message,
            Attributes attrs, Span[] links) throws IOException, ConfException {
        // Uses the tid and path held at call time.
        Span resp = maapi.startSpan(tid, verbosity, message, path, attrs, links);
        // Only the latest started span is kept; the previously current span is overwritten, not
        // stacked.
        currentSpan = resp;
        return resp;
    }

    /**
     * End a span.
     *
     * @param span  Span object.
     *
     * @throws IOException
     *             for IO exceptions.
     *
     * @throws ConfException
     *             exception.
     */
    public void endSpan(Span span) throws IOException, ConfException {
        // Ends with no annotation.
        endSpan(span, null);
    }

    /**
     * End a span with annotation.
     *
     * @param span        Span object.
     *
     * @param annotation  Annotation.
     *
     * @throws IOException for IO exceptions.
     *
     * @throws ConfException exception.
     */
    public void endSpan(Span span, String annotation) throws IOException, ConfException
    {
        // The span ended need not be the current one. The current span becomes whatever maapi
        // returns, and a null result falls back to a new EmptySpan.
        Span resp = maapi.endSpan(span,annotation);
        if (resp == null)
            currentSpan = new EmptySpan();
        else
            currentSpan = resp;
    }

}
