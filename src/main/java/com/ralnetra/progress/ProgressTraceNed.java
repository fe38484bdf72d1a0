package com.ralnetra.progress;

import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.maapi.Maapi;

import java.io.IOException;

/**
 * Class for progress trace from a netconf-ned
 *
 */
public class ProgressTraceNed extends ProgressTrace{
    /**
     * Device and phase attributes sent with every event and span from this object. Caller
     * attributes are merged on top of them.
     */
    private Attributes internalAttrs = new Attributes();

    private static final String DEV = "device";
    private static final String DEV_PHASE = "device_phase";

    /**
     * Constructor object creation, the progress trace is not attached
     * to a running transaction.
     *
     * @param maapi Maapi object.
     * @param deviceId deviceId string.
     *
     * @throws ConfException exception.
     */
    public ProgressTraceNed(Maapi maapi, String deviceId) throws ConfException {
        // A tid of -1 means the trace is not attached to a running transaction.
        super(maapi, -1, new ConfPath("/"));
        // Only the constructor rejects a null or empty id; setDeviceId applies no such check.
        if (deviceId == null || deviceId.equals("")) {
            throw new ConfException("unexpected device Id");
        }
        internalAttrs.set(DEV, deviceId);
    }

    /**
     * Set the device Id
     *
     * @param deviceId deviceId string.
     */
    public void setDeviceId(String deviceId) {
        internalAttrs.set(DEV, deviceId);
    }

    /**
     * Set the device transaction phase
     *
     * @param phase the device phase
     */
    public void setPhase(String phase) {
        // Must be called before any event or span is sent. The constructor sets only the device,
        // and ensureDeviceIdPhaseSet throws without a phase.
        internalAttrs.set(DEV_PHASE, phase);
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
    @Override
    public void event(String message) throws IOException, ConfException {
        // internalAttrs is passed as the user attributes too; merging it with itself gives the
        // same set.
        event(Maapi.Verbosity.NORMAL, message, internalAttrs);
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
    @Override
    public void event(Maapi.Verbosity verbosity, String message) throws IOException, ConfException{
        event(verbosity, message, internalAttrs);
   }


    /**
     * Set an event with verbosity level
     *
     * @param verbosity  Verbosity.
     *
     * @param message  message.
     *
     * @param attributes - user-defined attributes, on top of the
     * device attributes
     *
     * @throws IOException for IO exceptions.
     *
     * @throws ConfException exception.
     */
    @Override
    public void event(Maapi.Verbosity verbosity, String message, Attributes attributes) throws IOException, ConfException {
        // Checks only internalAttrs, so caller attributes cannot supply a missing device or phase.
        ensureDeviceIdPhaseSet();
        // merge returns a new object, so internalAttrs stays unchanged. Caller values override
        // ones with the same name. Example: {device=r1, device_phase=commit} merged with
        // {device_phase=x} sends device_phase=x.
        super.event(verbosity, message, internalAttrs.merge(attributes));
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
    @Override
    public Span startSpan(String message) throws IOException, ConfException {
        return startSpan(Maapi.Verbosity.NORMAL, message, internalAttrs, null);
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
    @Override
    public Span startSpan(Maapi.Verbosity verbosity, String message) throws IOException, ConfException {
        return startSpan(verbosity, message, internalAttrs, null);
    }

    /**
     * Create a new span.
     *
     * @param verbosity  Verbosity.
     *
     * @param message    Message.
     *
     * @param attributes Attributes.
     *
     * @param links      Links.
     *
     * @return Span object.
     *
     * @throws IOException for IO exceptions.
     *
     * @throws ConfException exception.
     */
    @Override
    public Span startSpan(Maapi.Verbosity verbosity, String message, Attributes attributes, Span[] links) throws
    IOException, ConfException {
        ensureDeviceIdPhaseSet();
        // Same check and merge order as event; a null attributes argument sends only the device
        // and phase.
        return super.startSpan(verbosity, message, internalAttrs.merge(attributes), links);
    }

    /**
     * Only presence is tested, so a name that was set to a null value still passes.
     */
    private void ensureDeviceIdPhaseSet() throws ConfException{
        if (!internalAttrs.contains(DEV)) {
            throw new ConfException("missing device Id");
        }
        if (!internalAttrs.contains(DEV_PHASE)) {
            throw new ConfException("missing device phase");
        }
    }
}
