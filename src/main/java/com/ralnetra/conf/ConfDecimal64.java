package com.ralnetra.conf;

import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfETuple;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * Represents a YANG decimal64.
 * 
 * <p>
 * The decimal64 is internally handled as a ConfInt64 which is representing the decimal64 without
 * any decimal point but simply with a shift specified with the fraction-digits trait.
 * </p>
 * <p>
 * The string representation of the value includes the decimal point.
 * </p>
 * 
 */
public class ConfDecimal64 extends ConfInt64 implements Cloneable, Serializable {
    /**
     * <p>
     * The fraction-digits value.
     * </p>
     * 
     */
    private int fractionDigits;

    private static final long serialVersionUID = 5793810491534644061L;

    /**
     * @param value to represent.
     * @param fractionDigits the decimal point shift
     */
    public ConfDecimal64(long value, int fractionDigits) {
        super(value);
        this.fractionDigits = fractionDigits;
    }

    /**
     * @param value to represent.
     * @param fractionDigits the decimal point shift
     */
    public ConfDecimal64(BigInteger value, int fractionDigits) {
        super(value);
        this.fractionDigits = fractionDigits;
    }

    /**
     * Instantiate a ConfDecimal64 object from ConfEObject.
     * 
     * @param obj to instantiate from.
     * @throws ConfException for unexpected Conf value.
     */
    public ConfDecimal64(ConfEObject obj) throws ConfException {

        // Expects a tuple whose element 0 is the unscaled value and element 1 the fraction digits;
        // other shapes throw ClassCastException.
        super(((ConfETuple) obj).elementAt(0));

        fractionDigits = (int) ((ConfELong) ((ConfETuple) obj).elementAt(1)).longValue();

    }

    /**
     * Instantiate from a text form decimal64, e.g 2.5 -0.5 8 etc.
     * 
     * @param text decimal64 in string format
     */
    public ConfDecimal64(String text) {
        // The value is replaced below.
        super(0L);
        int fraction = 0;
        boolean foundDecimal = false;
        if (text == null || text.trim().length() == 0) {
            throw new NumberFormatException("Cannot interpret '" + text + "' as number");
        }
        StringBuffer stb = new StringBuffer();
        // Every '.' is dropped, and each digit after one counts as a fraction digit. "2.50" gives
        // 250 with 2 digits; "-0.5" gives -5 with 1 digit; "8" gives 8 with 0 digits.
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '.') {
                foundDecimal = true;
            } else {
                stb.append(text.charAt(i));
                if (foundDecimal) {
                    fraction++;
                }
            }
        }
        fractionDigits = fraction;

        // Long.valueOf rejects anything else, including spaces and more than 64 bits, with
        // NumberFormatException.
        val = Long.valueOf(stb.toString());
    }

    /**
     * @return a double representation of the decimal64
     */
    public double doubleValue() {
        // Goes through the text form: 250 with 2 digits becomes "2.50", then 2.5.
        return Double.valueOf(toString());
    }

    /**
     * @return a long value for the whole number part of the decimal64 value
     */
    public long intValue() {
        // Whole part of the text, truncated toward zero: "-2.50" gives -2, and "-0.5" gives 0.
        String str = toString();
        str = str.substring(0, str.indexOf('.'));
        return (Long.valueOf(str)).longValue();
    }

    /**
     * Get the long value of the decimal64. This is just the value field without the fractionDigits
     * info.
     * 
     * @return data of the backend store.
     */
    public long getLongDataBackstore() {
        return this.val;
    }

    /**
     * Get the fraction-digits value.
     * 
     * @return fraction digits
     */
    public int getFractionDigits() {
        return this.fractionDigits;
    }

    /**
     * Test for equality.
     * 
     * @param o object to compare with
     * @return <code>true</code> if it is an equal ConfDecimal64 object.
     */
    @Override
    public boolean equals(Object o) {

        if (o == this) {
            return true;
        }
        if ((o == null) || (o.getClass() != this.getClass())) {
            return false;
        }
        // The scale takes part: 2.5 (25, 1) and 2.50 (250, 2) are not equal.
        return val == ((ConfDecimal64) o).getLongDataBackstore()
               && fractionDigits == ((ConfDecimal64) o).getFractionDigits();
    }

    /**
     * Get hash code.
     * 
     * @return hash code for this object.
     */
    @Override
    public int hashCode() {
        // Hashes the fraction digits only; equal values still share a hash.
        int hash = 7;
        hash = 31 * hash + fractionDigits;
        return hash;
    }

    /**
     * Textual representation of the decimal64 value.
     * 
     * @return textual representation.
     */
    @Override
    public String toString() {
        int sign = (val < 0) ? -1 : 1;
        // For example, 5 with 3 digits prints "0.005", 250 with 2 prints "2.50", and 8 with 0
        // prints "8.".
        String longString = String.valueOf(sign * val); // excluding sign

        StringBuffer stb = new StringBuffer();
        int len = longString.length();
        int offset = 0;
        if (sign < 0) {
            stb.append('-');
        }

        // When every digit is fractional, the whole part is a single 0.
        if (len > fractionDigits) {
            for (; offset < len - fractionDigits; offset++) {
                stb.append(longString.charAt(offset));
            }
        } else {
            stb.append('0');
        }

        if (fractionDigits >= 0) {
            stb.append('.');
        }

        // Adds fractionDigits - (len - offset) leading zeros, e.g. two for 5 with 3 digits.
        for (int fraction = fractionDigits; offset + fraction > len; fraction--) {
            stb.append('0');
        }

        for (; offset < len; offset++) {
            stb.append(longString.charAt(offset));
        }
        return stb.toString();
    }

    @Override
    public ConfEObject encode() {
        // Writes {43, {Value, FractionDigits}}.
        return new ConfETuple(new ConfEObject[] {
                new ConfELong(43L),
                new ConfETuple(new ConfEObject[] {
                        new ConfELong(val),
                        new ConfELong(fractionDigits)
                })
        });
    }

}
