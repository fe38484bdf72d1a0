package com.ralnetra.conf;

import com.ralnetra.proto.ConfEBinary;
import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfETuple;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Represents a NETCONF dotted quad.
 * 
 */
public class ConfDottedQuad extends ConfValue
    implements Cloneable, Serializable, Comparable<ConfDottedQuad> {

    private static final long serialVersionUID = -2127710425973683239L;

    private static Logger LOGGER = LogManager.getLogger(ConfDottedQuad.class);

    private byte[] val;

    /**
     * Instantiate from a text form dotted quad.
     * 
     * @param text to which the value is set
     * @throws ConfException for invalid value
     */
    public ConfDottedQuad(String text) throws ConfException {

        try {
            ArrayList<Byte> arr = new ArrayList<Byte>();
            // StringTokenizer yields no empty tokens, so leading, trailing or doubled dots are not
            // counted as octets. A null text throws here and is reported below as ERR_BADTYPE.
            StringTokenizer st = new StringTokenizer(text, ".");
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                // parse the decimal octet, 0 .. 255, into a byte
                int octet = Integer.parseInt(s);
                if (octet < 0 || octet > 255) {
                    throw new NumberFormatException("octet out of range: " + s);
                }
                byte b = (byte) octet;
                arr.add(new Byte(b));
            }
            // copy the Byte objects into the byte array
            this.val = new byte[arr.size()];
            for (int i = 0; i < arr.size(); i++) {
                this.val[i] = arr.get(i).byteValue();
            }
        } catch (Throwable e) {
            LOGGER.error("bad dottedQuad format", e);
            throw new ConfException("bad octet string format: " + text, ErrorCode.ERR_BADTYPE, e);
        }

        // This check sits outside the try, so its exception is thrown as is rather than logged and
        // wrapped.
        if (val.length != 4)
            throw new ConfException("bad octet string format: " + text + "expected 4 octets but "
                                    + "got" + val.length, ErrorCode.ERR_BADTYPE);
    }

    /**
     * Instantiate from byte array.
     * 
     * @param val to which the value is set
     * @throws ConfException for invalid value
     */
    public ConfDottedQuad(byte[] val) throws ConfException {
        // The array is stored without copying, so later changes by the caller show through. A null
        // array throws at the length check.
        this.val = val;
        if (val.length != 4)
            throw new ConfException("bad byte array value: expected 4 bytes but " + "got"
                                    + val.length, ErrorCode.ERR_BADTYPE);
    }

    /**
     * Instantiate from Conf binary.
     * 
     * @param obj to which the value is set
     * @throws ConfException for invalid value
     */
    public ConfDottedQuad(ConfBinary obj) throws ConfException {
        // The byte array is shared with the ConfBinary, not copied.
        this.val = obj.val;
        if (val.length != 4) {
            throw new ConfException("bad ConfBinary value: expected 4 bytes but " + "got"
                                    + val.length, ErrorCode.ERR_BADTYPE);
        }
    }

    /**
     * Instantiate dotted quad from ConfEObject.
     * @throws ConfException if the object is not a ConfEBinary
     */
    public ConfDottedQuad(ConfEObject obj) throws ConfException {
        // This constructor does not check the byte count. compareTo, equals and hashCode work for
        // any length.
        if (obj instanceof ConfEBinary) {
            val = ((ConfEBinary) obj).binaryValue();
        } else {
            LOGGER.error("not a ConfEBinary " + obj);
            throw new ConfBadTermException("not a ConfEBinary: " + obj, ErrorCode.ERR_BADTYPE,
                    new IllegalArgumentException());
        }
    }

    /**
     * Get textual representation of the dotted quad.
     * 
     * @return textual representation.
     */
    @Override
    public String toString() {
        String s = new String();
        boolean dot = false;
        for (int i = 0; i < val.length; i++) {
            if (dot) {
                s += ".";
            }
            dot = true;
            // Masking prints each byte as 0..255 rather than as a signed value.
            s += (val[i] & 0xff);
        }
        return s;
    }

    /**
     * Compare two dotted quads.
     *
     * @param o object to be compared.
     * @return <ul>
     *                   <li> a negative integer if this dotted quad is less than the specified
     *                   object,
     *                   <li> zero if they are equal,
     *                   <li> or a positive integer if this dotted quad is greater than the
     *                   specified object.
     *                   </ul>
     */
    @Override
    public int compareTo(ConfDottedQuad o) {
        int len = val.length;
        int lenb = o.val.length;
        // The loop ends at the break once i is past both lengths, or at the first differing byte.
        for (int i = 0;; i++) {
            int thisByte = 0;
            int otherByte = 0;
            if (i < len) {
                thisByte = (val[i] & 0xff);
            } else if (i >= lenb) {
                break;
            }

            if (i < lenb) {
                otherByte = (o.val[i] & 0xff);
            }

            if (thisByte > otherByte) {
                return 1;
            } else if (otherByte > thisByte) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Check equality.
     * 
     * @param o to check for equality.
     * @return <code>true</code> if equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if ((o == null) || !(o instanceof ConfDottedQuad)) {
            return false;
        }
        byte[] other = ((ConfDottedQuad) o).val;
        if (val.length != other.length) {
            return false;
        }
        for (int i = 0; i < val.length; i++) {
            if (val[i] != other[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Get a hash code calculation.
     * 
     * @return hash code calculation.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        hash = 31 * hash + val.length;
        for (int i = 0; i < val.length; i++) {
            // The signed byte value is used here. Equal arrays still give equal hashes, as equals
            // requires.
            hash = 31 * hash + val[i];
        }
        return hash;
    }

    @Override
    public ConfEObject encode() {
        // Encodes as the 2-tuple of the long 46 and the raw bytes.
        return new ConfETuple(new ConfEObject[] {
                new ConfELong(46L),
                new ConfEBinary(val)
        });
    }

}
