package com.ralnetra.maapi;

import com.ralnetra.conf.ConfBuf;
import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfResponse;
import com.ralnetra.conf.ConfXMLParam;
import com.ralnetra.conf.ConfXMLParamStop;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Encapsulates result of the dry-run operation.
 *
 * The object contains list of entries, multiple entries may correspond to the
 * same node.
 * Format specifies the output format XML, CLI, CLI-C or native.
 */
public class DryRunResult extends ApplyResult implements Iterable<DryRunResult.DryRunEntry>
{
    private final List<DryRunEntry> list;
    private final Format            format;

    /**
     * Enumeration of available formats for dry-run.
     */
    public enum Format {
        XML, CLI, NATIVE, CLI_C
    }
    /**
     * Create a DryRunResult from the given response.
     * @throws ConfException
     */
    public DryRunResult(ConfResponse result)
            throws MaapiException, ConfException {
        super(result);
        ConfXMLParam[] params = ConfXMLParam.decodeParams(result.term);
        Format format = null;
        List<DryRunEntry> list = new ArrayList<DryRunEntry>();

        for (int i = 0; i < params.length; i++) {
            // Stop markers close nested elements and carry nothing to read.
            if (params[i] instanceof ConfXMLParamStop)
                continue;

            // Format tags only set the format; if several appear, the last wins, and if none
            // appears it stays null.
            if (params[i].getTag().equals("result-xml")) {
                format = Format.XML;
            } else if (params[i].getTag().equals("cli")) {
                format = Format.CLI;
            } else if (params[i].getTag().equals("cli-c")) {
                format = Format.CLI_C;
            } else if (params[i].getTag().equals("native")) {
                format = Format.NATIVE;
            } else if (params[i].getTag().equals("local-node")) {
                // Local-node entries have a fixed name; their data is the next param.
                String name = "local-node";
                DryRunEntry.Type type = DryRunEntry.Type.LOCAL_NODE;
                String data = ((ConfBuf) params[i+1].getValue()).toString();
                list.add(new DryRunEntry(name, type, data));
            } else if (params[i].getTag().equals("lsa-node")) {
                // Lsa-node and device entries need two following ConfBuf params: name at i+1 and
                // data at i+2.
                String name = ((ConfBuf) params[i+1].getValue()).toString();
                DryRunEntry.Type type = DryRunEntry.Type.LSA_NODE;
                String data = ((ConfBuf) params[i+2].getValue()).toString();
                list.add(new DryRunEntry(name, type, data));
            } else if (params[i].getTag().equals("device")) {
                String name = ((ConfBuf) params[i+1].getValue()).toString();
                DryRunEntry.Type type = DryRunEntry.Type.DEVICE;
                String data = ((ConfBuf) params[i+2].getValue()).toString();
                list.add(new DryRunEntry(name, type, data));
            }
        }
        this.format = format;
        this.list = list;
    }

    /**
     * Gets format used for dry-run
     */
    public Format getFormat() {
        return format;
    }

    /**
     * Gets format used for dry-run as string representation
     *
     * @return "xml", "cli", "cli-c" or "native" ("xml" is default if format
     * is not specified)
     */
    public String getFormatAsString() {
        // A null format falls through to "xml", the same as XML.
        if (format == Format.CLI)
            return "cli";
        if (format == Format.CLI_C)
            return "cli-c";
        if (format == Format.NATIVE)
            return "native";
        // default if unset
        return "xml";
    }

    /**
     * Entries come in response order, and several may share a name.
     */
    public Iterator<DryRunEntry> iterator() {
        return list.iterator();
    }

    /**
     * One dry-run output block: target name, target kind and the output text in the result's
     * format.
     */
    public static class DryRunEntry {
        private final String name;
        private final Type   type;
        private final String data;

        public enum Type {
            DEVICE, LOCAL_NODE, LSA_NODE
        }

        DryRunEntry(String name, Type type, String data) {
            this.name = name;
            this.type = type;
            this.data = data;
        }

        public String getName() {
            return name;
        }

        public Type getType() {
            return type;
        }

        /**
         * A null type also reports "device".
         */
        public String getTypeAsString() {
            if (type == Type.LOCAL_NODE)
                return "local-node";
            if (type == Type.LSA_NODE)
                return "lsa-node";
            // device type by default
            return "device";
        }

        public String getData() {
            return data;
        }
    }
};
