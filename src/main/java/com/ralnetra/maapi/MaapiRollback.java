/*
 * Decodes one rollback entry, received from the server as a tuple, into plain fields that the
 * getters return unchanged. The constructor does all the work: elements 0 to 3 are required, and
 * elements 4 to 6 are optional and get defaults when absent. Any decoding failure is logged and
 * rethrown as a MaapiException with ERR_INTERNAL.
 */
package com.ralnetra.maapi;

import com.ralnetra.conf.ErrorCode;
import com.ralnetra.proto.ConfEBinary;
import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfETuple;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class representing an allocated rollback file.
 */
public class MaapiRollback {
    private static Logger LOGGER =
            LogManager.getLogger(MaapiRollback.class);

    private int nr;
    private String creator;
    private String date;
    private String via;
    private int fixed_nr;
    private String label;
    private String comment;

    /**
     * Constructor
     *
     * @param file rollback tuple as returned by the server
     */
    public MaapiRollback(ConfETuple file) throws com.ralnetra.maapi.MaapiException {

        // Catching Throwable turns a wrong element type (ClassCastException) or a too-short tuple
        // (index error) into the same MaapiException.
        try {
            this.nr = ((ConfELong)file.elementAt(0)).intValue();
            // Binary elements become Strings using the platform default charset.
            this.creator = new String(((ConfEBinary)file.elementAt(1)).binaryValue());
            this.date = new String(((ConfEBinary)file.elementAt(2)).binaryValue());
            this.via = new String(((ConfEBinary)file.elementAt(3)).binaryValue());

            // With at least five elements, position 4 holds the fixed rollback number. With
            // exactly four elements, fixed_nr is -1, which getFixedNR then reports.
            if (file.arity() > 4) {
                this.fixed_nr = ((ConfELong) file.elementAt(4)).intValue();
            } else {
                this.fixed_nr = -1;
            }

            // Label and comment are read together, only when the tuple has at least seven
            // elements. With five or six elements, both are empty strings.
            if (file.arity() > 6) {
                label = new String(((ConfEBinary)file.elementAt(5)).binaryValue());
                comment = new String(((ConfEBinary)file.elementAt(6)).binaryValue());
            } else {
                label = "";
                comment = "";
            }
        } catch (Throwable e) {
            LOGGER.error("bad server response", e);
            throw new com.ralnetra.maapi.MaapiException("bad server response",
                    ErrorCode.ERR_INTERNAL, e);
        }
    }


    /**
     * Returns a string representation of the rollback
     */
    public String toString() {
        // Only nr, creator, date and via are printed.
        return "Rollback { nr= "+this.nr+", creator="+this.creator+", date="+
                this.date+", via="+this.via+" }";
    }


    /**
     * Returns rollback's number
     */
    public int getNR() {
        return this.nr;
    }


    /**
     * Returns rollback's creator
     */
    public String getCreator() {
        return this.creator;
    }


    /**
     * Returns rollback's date
     */
    public String getDate() {
        return this.date;
    }


    /**
     * Returns rollback's via
     */
    public String getVia() {
        return this.via;
    }


    /**
     * Returns rollback's NR of fixed rollback
     */
    public int getFixedNR() {
        return this.fixed_nr;
    }


    /**
     * Returns rollback's label
     */
    public String getLabel() {
        return this.label;
    }


    /**
     * Returns rollback's comment
     */
    public String getComment() {
        return this.comment;

    }
}
