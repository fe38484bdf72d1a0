package com.ralnetra.conf;

import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfEBig;
import com.ralnetra.proto.ConfEBinary;
import com.ralnetra.proto.ConfEDouble;
import com.ralnetra.proto.ConfEList;
import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfETuple;

import java.io.Serializable;

/**
 * Base of all objects the library exchanges with the daemon: values, tags, keys and paths.
 * Each subclass encodes itself to a term with {@link #encode()}; {@link #decode(ConfEObject)}
 * turns a value term back into the matching value object.
 */
public abstract class ConfObject implements Serializable {

    private static final long serialVersionUID = 4102867210939385421L;

    /**
     * Create a ConfObject.
     */
    public ConfObject() {
    }

    /**
     * Encode this object to the term that is sent to the daemon.
     *
     * @return the term
     */
    public abstract ConfEObject encode();

    /**
     * Decode a value term into the matching value object: a binary is a {@link ConfBuf},
     * the atoms <tt>true</tt>/<tt>false</tt>, <tt>default</tt> and <tt>not_found</tt> are
     * {@link ConfBool}, {@link ConfDefault} and {@link ConfNoExists}, a bare integer is a
     * {@link ConfInt32}, a float a {@link ConfDouble}, a list a {@link ConfList}, an improper
     * list <tt>[Ns|Tag]</tt> a {@link ConfTag}, and a tuple <tt>{Type, Value}</tt> the value
     * class of the type number.
     *
     * @param term the term to decode
     * @return the decoded object
     * @throws ConfException if the term is not a value term
     */
    public static ConfObject decode(ConfEObject term) throws ConfException {
        if (term instanceof ConfEBinary) {
            return new ConfBuf(((ConfEBinary) term).binaryValue());
        }
        if (term instanceof ConfEAtom) {
            String atom = ((ConfEAtom) term).atomValue();
            // Only these four atoms are values; any other atom is rejected here.
            if ("true".equals(atom) || "false".equals(atom)) {
                return new ConfBool(term);
            }
            if ("default".equals(atom)) {
                return new ConfDefault();
            }
            if ("not_found".equals(atom)) {
                return new ConfNoExists();
            }
            throw ConfValue.badTerm("value", term, null);
        }
        // Untagged integers of either size become ConfInt32.
        if (term instanceof ConfELong || term instanceof ConfEBig) {
            return new ConfInt32(term);
        }
        if (term instanceof ConfEDouble) {
            return new ConfDouble(term);
        }
        if (term instanceof ConfEList) {
            // An improper list [Ns|Tag] is a tag, so it must be tested before the proper-list
            // case.
            if (!((ConfEList) term).proper()) {
                return new ConfTag(term);
            }
            return new ConfList(term);
        }
        if (term instanceof ConfETuple && ((ConfETuple) term).arity() == 2
            && ((ConfETuple) term).elementAt(0) instanceof ConfELong) {
            // Types 23, 25, 34, 43 and 46 are built from the inner value v. The other cases pass
            // the whole {Type, Value} tuple to their constructor.
            ConfEObject v = ((ConfETuple) term).elementAt(1);
            switch ((int) ((ConfELong) ((ConfETuple) term).elementAt(0)).longValue()) {
            case 1: return new ConfInt8(term);
            case 2: return new ConfInt16(term);
            case 4: return new ConfInt64(term);
            case 5: return new ConfUInt8(term);
            case 6: return new ConfUInt16(term);
            case 7: return new ConfUInt32(term);
            case 8: return new ConfUInt64(term);
            case 9: return new ConfFloat(term);
            case 10: return new ConfEnumeration(term);
            case 11: return new ConfIdentityRef(term);
            case 12: return new ConfIPv4(term);
            case 13: return new ConfIPv6(term);
            case 14: return new ConfIPv4Prefix(term);
            case 15: return new ConfIPv6Prefix(term);
            case 16: return new ConfDate(term);
            case 17: return new ConfDuration(term);
            case 18: return new ConfQname(term);
            case 19: return new ConfDatetime(term);
            case 20: return new ConfBinary(term);
            case 21: return new ConfBit32(term);
            case 22: return new ConfBit64(term);
            case 23: return new ConfTime(v);
            case 24: return new ConfHexList(term);
            case 25: return new ConfOctetList(ConfBinary.binary(v));
            case 34: return new ConfObjectRef(v);
            case 43: return new ConfDecimal64(v);
            case 46: return new ConfDottedQuad(v);
            // Type numbers not listed fall through to the error below.
            default:
                break;
            }
        }
        throw ConfValue.badTerm("value", term, null);
    }
}
