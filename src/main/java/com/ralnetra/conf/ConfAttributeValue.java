package com.ralnetra.conf;

import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfETuple;

import java.io.Serializable;

/**
 * An attribute of a data node: its type and value. Its term is <tt>{TypeNumber, Value}</tt>;
 * an attribute that is to be removed (or has no value) has the value <tt>not_found</tt>.
 */
public class ConfAttributeValue extends ConfObject implements Serializable {

    private static final long serialVersionUID = 6208716384467003358L;

    private ConfAttributeType type;

    private ConfValue value;

    private boolean remove;

    /**
     * Create an attribute.
     *
     * @param type the attribute type
     * @param value the value (null when the value is not known yet)
     */
    public ConfAttributeValue(ConfAttributeType type, ConfValue value) {
        this.type = type;
        this.value = value;
    }

    /**
     * Get the attribute type.
     *
     * @return the type
     */
    public ConfAttributeType getAttributeType() {
        return type;
    }

    /**
     * Get the value.
     *
     * @return the value, or null
     */
    public ConfValue getAttributeValue() {
        return value;
    }

    /**
     * Mark this attribute as one to remove: it has no value.
     */
    public void setRemoveValue() {
        // The value is cleared so that encode() sends not_found and toString() shows <remove>.
        this.remove = true;
        this.value = null;
    }

    @Override
    public ConfEObject encode() {
        // A null type encodes as 0 instead of failing.
        int t = type == null ? 0 : type.getValue();
        // A removed attribute and one with no value yet both encode as not_found, so they look the
        // same on the wire.
        ConfEObject v = (remove || value == null) ? new ConfEAtom("not_found") : value.encode();
        return new ConfETuple(new ConfEObject[] {new ConfELong(t), v});
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ConfAttributeValue)) {
            return false;
        }
        ConfAttributeValue a = (ConfAttributeValue) o;
        // The remove flag is compared, so a removed attribute differs from one with a null value
        // even though both encode alike.
        return type == a.type && remove == a.remove
               && (value == null ? a.value == null : value.equals(a.value));
    }

    @Override
    public int hashCode() {
        // The remove flag is left out of the hash. Equal objects still share type and value, so
        // their hashes match.
        return 31 * (type == null ? 0 : type.hashCode()) + (value == null ? 0 : value.hashCode());
    }

    @Override
    public String toString() {
        return "ConfAttributeValue[" + type + "=" + (remove ? "<remove>" : value) + "]";
    }
}
