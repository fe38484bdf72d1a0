package com.ralnetra.conf;

import com.ralnetra.maapi.MaapiSchemas;
import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;

import java.io.Serializable;

/**
 * Represents a value of a YANG <tt>enumeration</tt> type by its ordinal (the enum's value);
 * its term is <tt>{10, Ordinal}</tt>. The label of an ordinal is known only from the schema
 * type, see {@link #setCSType(MaapiSchemas.CSType)}.
 */
public class ConfEnumeration extends ConfValue
    implements Cloneable, Serializable, Comparable<ConfEnumeration> {

    private static final long serialVersionUID = -1406257372394858911L;

    private int ordinal;

    /**
     * Transient: the schema type is not serialized and is null after deserialization until
     * setCSType is called again.
     */
    private transient MaapiSchemas.CSType csType;

    /**
     * Create an enumeration value from its ordinal.
     *
     * @param ordinal the enum's value
     * @throws ConfException never for a plain ordinal (declared for callers)
     */
    public ConfEnumeration(int ordinal) throws ConfException {
        this.ordinal = ordinal;
    }

    /**
     * Create an enumeration value from its string form, the ordinal in decimal.
     *
     * @param str the string form
     * @throws ConfException (ERR_BADTYPE) if the string is not an ordinal
     */
    public ConfEnumeration(String str) throws ConfException {
        // The bounds keep the value within int range, so the cast cannot truncate.
        this.ordinal = (int) parseLong("enumeration", str, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Create an enumeration value from its term, <tt>{10, Ordinal}</tt>.
     *
     * @param term the term
     * @throws ConfException if the term is not an enumeration
     */
    public ConfEnumeration(ConfEObject term) throws ConfException {
        // The term must be tagged 10 and hold a value within int range. The cast then loses
        // nothing.
        this.ordinal = (int) longValue(untag(term, 10), Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Get the ordinal.
     *
     * @return the enum's value
     */
    public int getOrdinalValue() {
        return ordinal;
    }

    /**
     * Set the schema type of this value (used to map the ordinal to its label).
     *
     * @param type the schema type of the leaf this value belongs to
     */
    public void setCSType(MaapiSchemas.CSType type) {
        this.csType = type;
    }

    @Override
    public boolean equals(Object o) {
        // Only the ordinal counts. The schema type is ignored here and in hashCode and compareTo.
        return (o instanceof ConfEnumeration) && ((ConfEnumeration) o).ordinal == ordinal;
    }

    @Override
    public int hashCode() {
        return 31 * 7 + ordinal;
    }

    /**
     * The ordinal in decimal.
     */
    @Override
    public String toString() {
        // Always the number, never the label, even when a schema type is set.
        return String.valueOf(ordinal);
    }

    @Override
    public ConfEObject encode() {
        return tagged(10, new ConfELong(ordinal));
    }

    @Override
    public int compareTo(ConfEnumeration o) {
        return Integer.compare(ordinal, o.ordinal);
    }
}
