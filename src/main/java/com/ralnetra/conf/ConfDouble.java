package com.ralnetra.conf;

import com.ralnetra.proto.ConfEDouble;
import com.ralnetra.proto.ConfEObject;

import java.io.Serializable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Represents a NETCONF double value and implements a <code>double</code> in Java.
 * 
 */
public class ConfDouble extends ConfValue
    implements Cloneable, Serializable, Comparable<ConfDouble> {
 
    private static final long serialVersionUID = -6692170746705450465L;

    private static Logger LOGGER = LogManager.getLogger(ConfDouble.class);

    private double val;

    /**
     * Instantiate directly with the specified value.
     * 
     * @param value to instantiate with.
     */
    public ConfDouble(double value) {
        this.val = value;
    }
    
    /**
     * Instantiate a ConfDouble from a ConfEObject.
     * 
     * @param obj to instantiate from.
     * @throws ConfException for unexpected Conf values.
     */
    public ConfDouble(ConfEObject obj) throws ConfException {
        try {
            // Any term other than a ConfEDouble, including null, is caught and reported as
            // ConfBadTermException with ERR_BADTYPE.
            ConfEDouble d = (ConfEDouble) obj;
            val = d.doubleValue();
        } catch (Throwable e) {
            LOGGER.error("not a good double");
            throw new ConfBadTermException("not a good double", ErrorCode.ERR_BADTYPE, e);
        }
    }

    /**
     * Get value of double.
     * 
     * @return double value
     */
    public double doubleValue() {
        return val;
    }

    /**
     * Test for equality.
     * 
     * @param o object to test for equality.
     * @return <code>true</code> if the object has the same double value as this object.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ConfDouble)) {
            return false;
        }
        // Double.compare makes NaN equal to NaN and 0.0 unequal to -0.0. This matches hashCode,
        // which is built from the same bit pattern.
        return Double.compare(this.val, ((ConfDouble)o).doubleValue()) == 0;
    }

    /**
     * Get a hash code calculation.
     * 
     * @return hash code calculation.
     */
    @Override
    public int hashCode() {
        int hash = 7;
        // Folds the 64-bit pattern into 32 bits, as Double.hashCode does, so equal values hash
        // equally.
        hash = hash * 31 + (int) (Double.doubleToLongBits(this.val)
                ^ (Double.doubleToLongBits(this.val) >>> 32));
        return hash;
    }

    @Override
    public String toString() {
        return new Double(val).toString();
    }

    @Override
    public ConfEObject encode() {
        return new ConfEDouble(val);
    }

    /**
     * Compare two doubles.
     *
     * @param o object to be compared.
     * @return <ul>
     *                   <li> a negative integer if this double is less than the specified object,
     *                   <li> zero if they are equal,
     *                   <li> or a positive integer if this double is greater than the specified
     *                   object.
     *                   </ul>
     */
    @Override
    public int compareTo(ConfDouble o) {
        // Ordinary values are decided by < and >. Only equal values, NaN or the pair 0.0 / -0.0
        // reach Double.compare, which puts -0.0 before 0.0 and NaN after everything.
        if (val < o.val) {
            return -1;
        } else if (val > o.val) {
            return 1;
        }
        return Double.compare(val, o.val);
    }

}
