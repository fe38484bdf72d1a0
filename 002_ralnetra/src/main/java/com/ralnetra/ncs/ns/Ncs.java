package com.ralnetra.ncs.ns;

import com.ralnetra.conf.ConfNamespace;

/**
 * Namespace class of the daemon's own data model (module "ncs").
 * Hashes are the tag/namespace hashes the daemon uses for these names.
 */
public class Ncs extends ConfNamespace {
    public static final int hash = 971505590;
    public static final String id = "ncs";
    public static final String uri = "http://ralnetra.example.com/ns/ncs";
    public static final String prefix = "ncs";

    public Ncs() {
    }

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
        return ConfNamespace.truncateToXMLUri(Ncs.uri);
    }

    @Override
    public String prefix() {
        return Ncs.prefix;
    }

    public static final int _devices = 285691546;
    public static final String _devices_ = "devices";
    public static final String _device_ = "device";
    public static final String _device_type_ = "device-type";
    public static final String _ne_type_ = "ne-type";
    public static final int _ned_id = 685766652;
    public static final String _ned_id_ = "ned-id";

    // enumeration log-entry-level (service log entries)
    public static final int _log_entry_level_trace = 0;
    public static final int _log_entry_level_debug = 1;
    public static final int _log_entry_level_info = 2;
    public static final int _log_entry_level_warn = 3;
    public static final int _log_entry_level_error = 4;

    // enumeration outformat (commit dry-run)
    public static final int _outformat_xml = 0;
    public static final int _outformat_cli = 1;
    public static final int _outformat_native = 2;
    public static final int _outformat_cli_c = 3;

    // enumeration error-option (commit queue)
    public static final int _continue_on_error = 0;
    public static final int _rollback_on_error = 1;
    public static final int _stop_on_error = 2;
}
