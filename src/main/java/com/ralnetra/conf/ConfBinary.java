package com.ralnetra.conf;

import com.ralnetra.maapi.MaapiSchemas;
import com.ralnetra.proto.ConfEBinary;
import com.ralnetra.proto.ConfEObject;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Base64;

/**
 * Represents a value of the YANG type <tt>binary</tt>; its term is <tt>{20, Binary}</tt> and
 * its string form is base64. Subclasses (such as {@link ConfOctetList}) hold other byte-string
 * types.
 */
public class ConfBinary extends ConfValue implements Cloneable, Serializable {

    private static final long serialVersionUID = 7390287736493052571L;

    /** The bytes. */
    protected byte[] val;

    /**
     * Transient, so the schema type is not serialized and is null after deserialization.
     */
    private transient MaapiSchemas.CSType csType;

    /**
     * Create an empty instance; subclasses set {@link #val}.
     */
    protected ConfBinary() {
    }

    /**
     * Create a binary from its string form, base64.
     *
     * @param str the base64 string
     * @throws ConfException (ERR_BADTYPE) if the string is not base64
     */
    public ConfBinary(String str) throws ConfException {
        try {
            // Whitespace anywhere is removed first, so wrapped base64 such as "QUJD\nRA==" decodes
            // as "QUJDRA==". Bad base64 and a null string both end up in the catch below.
            this.val = Base64.getDecoder().decode(str.replaceAll("\\s", ""));
        } catch (RuntimeException e) {
            throw badString("binary", str, e);
        }
    }

    /**
     * Create a binary from its term, <tt>{20, Binary}</tt> or a bare binary.
     *
     * @param term the term
     * @throws ConfException if the term is not a binary
     */
    public ConfBinary(ConfEObject term) throws ConfException {
        // Tag 20 is checked here. ConfOctetList values use tag 25 when encoded.
        this.val = binary(untag(term, 20));
    }

    /**
     * Set the schema type of this value.
     *
     * @param type the schema type of the leaf this value belongs to
     */
    public void setCSType(MaapiSchemas.CSType type) {
        this.csType = type;
    }

    /** The bytes of a binary term. */
    static byte[] binary(ConfEObject term) throws ConfException {
        if (!(term instanceof ConfEBinary)) {
            throw badTerm("binary", term, null);
        }
        return ((ConfEBinary) term).binaryValue();
    }

    @Override
    public boolean equals(Object o) {
        // The exact class must match, so a ConfBinary and a ConfOctetList with the same bytes are
        // not equal. They also encode with different tags.
        return (o != null) && o.getClass() == getClass() && Arrays.equals(((ConfBinary) o).val, val);
    }

    @Override
    public int hashCode() {
        // The class is ignored here, which is still consistent with equals.
        return Arrays.hashCode(val);
    }

    /**
     * The bytes in base64.
     */
    @Override
    public String toString() {
        return Base64.getEncoder().encodeToString(val);
    }

    /**
     * Encode as <tt>{20, Binary}</tt>, or <tt>{25, Binary}</tt> for a {@link ConfOctetList}.
     */
    @Override
    public ConfEObject encode() {
        // The tag follows the runtime type: 25 for a ConfOctetList, 20 otherwise.
        return tagged(this instanceof ConfOctetList ? 25 : 20, new ConfEBinary(val));
    }
}
