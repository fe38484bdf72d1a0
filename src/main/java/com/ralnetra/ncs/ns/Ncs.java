package com.ralnetra.ncs.ns;

import com.ralnetra.conf.ConfNamespace;

/**
 * Namespace class of the daemon's own data model (module "ncs").
 * Hashes are the tag/namespace hashes the daemon uses for these names.
 */
public class Ncs extends ConfNamespace {
    /** The namespace hash. */
    public static final int hash = 971505590;
    /** The module name. */
    public static final String id = "ncs";
    /** The namespace URI. */
    public static final String uri = "http://ralnetra.example.com/ns/ncs";
    /** The namespace prefix. */
    public static final String prefix = "ncs";

    /** Creates the namespace object. */
    public Ncs() {
    }

    /**
     * Every accessor returns the static constant of the same name. Instances carry no state, so
     * any two Ncs objects describe the same namespace.
     */
    @Override
    public int hash() {
        return Ncs.hash;
    }

    @Override
    public String id() {
        return Ncs.id;
    }

    @Override
    public String uri() {
        return Ncs.uri;
    }

    @Override
    public String xmlUri() {
        // The XML form is computed from uri on every call rather than stored, so changing uri
        // changes both values.
        return ConfNamespace.truncateToXMLUri(Ncs.uri);
    }

    @Override
    public String prefix() {
        // The prefix has the same value as id here, but the two are separate constants and can
        // differ.
        return Ncs.prefix;
    }

    /** Tag hash of "devices". */
    public static final int _devices = 285691546;
    /** Tag name "devices". */
    public static final String _devices_ = "devices";
    /** Tag name "device". */
    public static final String _device_ = "device";
    /** Tag name "device-type". */
    public static final String _device_type_ = "device-type";
    /** Tag name "ne-type". */
    public static final String _ne_type_ = "ne-type";
    /** Tag hash of "ned-id". */
    public static final int _ned_id = 685766652;
    /** Tag name "ned-id". */
    public static final String _ned_id_ = "ned-id";

    // enumeration log-entry-level (service log entries)
    /** Log entry level "trace". */
    public static final int _log_entry_level_trace = 0;
    /** Log entry level "debug". */
    public static final int _log_entry_level_debug = 1;
    /** Log entry level "info". */
    public static final int _log_entry_level_info = 2;
    /** Log entry level "warn". */
    public static final int _log_entry_level_warn = 3;
    /** Log entry level "error". */
    public static final int _log_entry_level_error = 4;

    // enumeration outformat (commit dry-run)
    /** Dry-run output format "xml". */
    public static final int _outformat_xml = 0;
    /** Dry-run output format "cli". */
    public static final int _outformat_cli = 1;
    /** Dry-run output format "native". */
    public static final int _outformat_native = 2;
    /** Dry-run output format "cli-c". */
    public static final int _outformat_cli_c = 3;

    // enumeration error-option (commit queue)
    /** Commit queue error option "continue-on-error". */
    public static final int _continue_on_error = 0;
    /** Commit queue error option "rollback-on-error". */
    public static final int _rollback_on_error = 1;
    /** Commit queue error option "stop-on-error". */
    public static final int _stop_on_error = 2;
}
