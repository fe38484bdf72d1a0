package com.ralnetra.conf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * ConfBinary String representation where the byte array is
 * encoded as [nnn].[nnn] ...
 */
public class ConfOctetList extends ConfBinary implements Cloneable, Serializable  {
    private static final long serialVersionUID = -7729760596409420341L;
    private static Logger LOGGER = LogManager.getLogger(ConfOctetList.class);

    /**
     * Create a ConfOctetList from a String.
     * @param str String representation of OctetList
     */
    public ConfOctetList(String str) throws ConfException{
        try{
            ArrayList<Byte> arr = new ArrayList();
            // Empty tokens are skipped, so "1..2" yields two bytes and an empty string yields an
            // empty array.
            StringTokenizer st = new StringTokenizer(str, ".");
            while (st.hasMoreTokens()) {
                String s = st.nextToken();
                // Only the low 8 bits are kept, so a token of 300 becomes 44 and -1 becomes 255.
                byte b = (byte)(Integer.parseInt(s)&0xff); 
                arr.add(new Byte(b));
            }

            this.val = new byte[arr.size()];
            for (int i = 0; i < arr.size(); i++){
                this.val[i] = arr.get(i).byteValue();
            }

        } catch(final Throwable e) {
            LOGGER.error("bad octetList format", e);
            throw new ConfException("bad octetList format: " + str, ErrorCode.ERR_BADTYPE, e);
        }
    }

    /**
     * Create a ConfOctetList from a byte array.
     * @param val byte []
     */
    public ConfOctetList(byte[] val) {
        // The array is kept as given, so later changes by the caller show through.
        this.val = val;
    }

    /**
     * Create a ConfOctetList from a ConfBinary.
     * @param obj ConfBinary
     */
    public ConfOctetList(ConfBinary obj) {
        this.val = obj.val;
    }

    public String toString() {
        String s = new String();
        boolean dot = false;

        for (int i = 0; i < val.length; i++) {
            if (dot)
                s = s + ".";
            dot = true;
            // Bytes print unsigned, so -1 prints as 255, matching what the String constructor
            // accepts.
            s = s + (val[i] & 0xff);
        }

        return s;
    }

}
