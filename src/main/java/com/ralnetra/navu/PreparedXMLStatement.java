package com.ralnetra.navu;

import com.ralnetra.conf.ConfBinary;
import com.ralnetra.conf.ConfBit32;
import com.ralnetra.conf.ConfBit64;
import com.ralnetra.conf.ConfBool;
import com.ralnetra.conf.ConfBuf;
import com.ralnetra.conf.ConfDate;
import com.ralnetra.conf.ConfDatetime;
import com.ralnetra.conf.ConfDecimal64;
import com.ralnetra.conf.ConfDefault;
import com.ralnetra.conf.ConfDouble;
import com.ralnetra.conf.ConfDuration;
import com.ralnetra.conf.ConfEnumeration;
import com.ralnetra.conf.ConfFloat;
import com.ralnetra.conf.ConfHexList;
import com.ralnetra.conf.ConfIPv4;
import com.ralnetra.conf.ConfIPv4Prefix;
import com.ralnetra.conf.ConfIPv6;
import com.ralnetra.conf.ConfIPv6Prefix;
import com.ralnetra.conf.ConfIdentityRef;
import com.ralnetra.conf.ConfInt16;
import com.ralnetra.conf.ConfInt32;
import com.ralnetra.conf.ConfInt64;
import com.ralnetra.conf.ConfInt8;
import com.ralnetra.conf.ConfKey;
import com.ralnetra.conf.ConfList;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfObjectRef;
import com.ralnetra.conf.ConfUInt16;
import com.ralnetra.conf.ConfUInt32;
import com.ralnetra.conf.ConfUInt64;
import com.ralnetra.conf.ConfUInt8;
import com.ralnetra.conf.ConfValue;
import com.ralnetra.conf.ConfXMLParam;
import com.ralnetra.conf.ConfXMLParamValue;
import com.ralnetra.maapi.Maapi;
import com.ralnetra.maapi.MaapiException;
import com.ralnetra.maapi.MaapiSchemas;

import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A <CODE>PreparedXMLStatement</CODE> holds a set of xml parameters whose
 * values are filled in before applying them on the database. The class
 * implements a set of put/setXxx methods that can be used for
 * setting parameters in the prepared statement.
 *
 */
public class PreparedXMLStatement {
    private static Logger LOGGER = LogManager.getLogger(
            PreparedXMLStatement.class);
    /**
     * Filled in place by put; the same array is returned by getConfXMLParams and written by
     * setValues.
     */
    private ConfXMLParam[] confxmlparams;
    /**
     * Entries are {param index, index in ConfList or -1, CSType}, keyed by placeholder number as
     * built by the prepare handler.
     */
    private Map<Integer, Object[]> paramInfoMap;
    private transient NavuNode node;

    /**
     * Create a prepared xmlparam set.
     *
     * @param params
     * @param paramInfoMap
     * @param node
     */
    public PreparedXMLStatement(
            final ConfXMLParam[] params,
            final Map<Integer, Object[]> paramInfoMap,
            final NavuNode node) {
        this.confxmlparams = params;
        this.paramInfoMap = paramInfoMap;
        this.node = node;
    }

    /**
     * index is the placeholder's position among the "?" values of the XML, counting from 0. An
     * unknown index is ignored without error.
     */
    public void put(final int index, final ConfObject val) {
        Object[] paramInfo = paramInfoMap.get(index);
        if (paramInfo != null) {
            int paramIndex = ((Integer) paramInfo[0]).intValue();
            int localIndex = ((Integer) paramInfo[1]).intValue();
            ConfXMLParamValue value = (ConfXMLParamValue) confxmlparams[paramIndex];
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("SET --> " + value + " TO --> " + val);
            }
            // -1 marks a single leaf; any other value selects an entry inside the leaf-list's
            // ConfList.
            if (localIndex != -1) {
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("paramIndex:" + paramIndex +
                            ",localIndex:" + localIndex);
                }
                ConfList list = ((ConfList) value.getValue());
                list.set(localIndex, val);
            } else {
                value.setValue(val);
            }
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(" RESULT -->" + value);
            }
        }
    }

    /**
     * The string is converted with the schema type recorded for this placeholder. A conversion
     * failure becomes an unchecked RuntimeException, while an unknown index is ignored before any
     * conversion.
     */
    public void put(final int index, final String strval) {
        Object[] paramInfo = paramInfoMap.get(index);
        if (paramInfo != null) {
            MaapiSchemas.CSType type = (MaapiSchemas.CSType) paramInfo[2];
            try {
                ConfValue val = Maapi.getSchemas().stringToValue(type, strval);
                put(index, val);
            } catch (MaapiException e) {
                throw new RuntimeException("Not able to convert value", e);
            }
        }
    }

    /**
     * Only leaf-list slots are set back to ConfDefault; single-leaf slots keep the last value put.
     */
    public void reset() {
        Iterator iterator = paramInfoMap.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            Object[] paramInfo = (Object[]) entry.getValue();
            int paramIndex = ((Integer) paramInfo[0]).intValue();
            int localIndex = ((Integer) paramInfo[1]).intValue();
            ConfXMLParamValue value = (ConfXMLParamValue) confxmlparams[paramIndex];
            if (localIndex != -1) {
                ConfList list = ((ConfList) value.getValue());
                list.set(localIndex, new ConfDefault());
            }
        }
    }

    /**
     * Set the value of parameter <code>i</code> to <code> x</code>
     *
     * @param i index of parameter
     * @param x UInt8 to set
     * @deprecated Use put method instead
     */
    @Deprecated
    public void setUInt8(final int i, final ConfUInt8 x) {
        put(i, x);
    }

    @Deprecated
    public void setUInt16(final int i, final ConfUInt16 x) {
        put(i, x);
    }

    @Deprecated
    public void setUInt32(final int i, final ConfUInt32 x) {
        put(i, x);
    }

    @Deprecated
    public void setUInt64(final int i, final ConfUInt64 x) {
        put(i, x);
    }

    @Deprecated
    public void setInt8(final int i, final ConfInt8 x) {
        put(i, x);
    }

    @Deprecated
    public void setInt16(final int i, final ConfInt16 x) {
        put(i, x);
    }

    @Deprecated
    public void setInt32(final int i, final ConfInt32 x) {
        put(i, x);
    }

    @Deprecated
    public void setInt64(final int i, final ConfInt64 x) {
        put(i, x);
    }

    @Deprecated
    public void setIPv4(final int i, final ConfIPv4 x) {
        put(i, x);
    }

    @Deprecated
    public void setIPv4Prefix(final int i, final ConfIPv4Prefix x) {
        put(i, x);
    }

    @Deprecated
    public void setIPv6(final int i, final ConfIPv6 x) {
        put(i, x);
    }

    @Deprecated
    public void setIPv6Prefix(final int i, final ConfIPv6Prefix x) {
        put(i, x);
    }

    @Deprecated
    public void setBinary(final int i, final ConfBinary x) {
        put(i, x);
    }

    @Deprecated
    public void setHexList(final int i, final ConfHexList x) {
        put(i, x);
    }

    @Deprecated
    public void setBit32(final int i, final ConfBit32 x) {
        put(i, x);
    }

    @Deprecated
    public void setBit64(final int i, final ConfBit64 x) {
        put(i, x);
    }

    @Deprecated
    public void setBool(final int i, final ConfBool b) {
        put(i, b);
    }

    @Deprecated
    public void setBool(final int i, final boolean b) {
        put(i, new ConfBool(b));
    }

    @Deprecated
    public void setBuf(final int i, final ConfBuf s) {
        put(i, s);
    }

    @Deprecated
    public void setBuf(final int i, final String s) {
        put(i, new ConfBuf(s));
    }

    @Deprecated
    public void setDate(final int i, final ConfDate d) {
        put(i, d);
    }

    @Deprecated
    public void setDatetime(final int i, final ConfDatetime dT) {
        put(i, dT);
    }

    @Deprecated
    public void setDuration(final int i, final ConfDuration dur) {
        put(i, dur);
    }

    @Deprecated
    public void setEnumeration(final int i, final ConfEnumeration enum_) {
        put(i, enum_);
    }

    @Deprecated
    public void setDecimal64(final int i, final ConfDecimal64 dec) {
        put(i, dec);
    }

    @Deprecated
    public void setConfDouble(final int i, final ConfDouble dec) {
        put(i, dec);
    }

    @Deprecated
    public void setConfFloat(final int i, final ConfFloat dec) {
        put(i, dec);
    }

    @Deprecated
    public void setConfIdentityRef(final int i, final ConfIdentityRef val) {
        put(i, val);
    }

    @Deprecated
    public void setConfObjectRef(final int i, final ConfObjectRef ref) {
        put(i, ref);
    }

    @Deprecated
    public void setConfHexList(final int i, final ConfHexList val) {
        put(i, val);
    }

    @Deprecated
    public void setConfKey(final int i, final ConfKey k) {
        put(i, k);
    }

    /**
     * Get an array of ConfXMLParam to be used for total control
     * of parameter management in the Maapi api.
     *
     * @return ConfXMLParam[]
     */
    public ConfXMLParam[] getConfXMLParams() {
        // The internal array itself, so later put calls are visible through it.
        return confxmlparams;
    }

    /**
     * Apply all parameter settings in
     * the database.
     *
     * @throws NavuException
     * @deprecated use setValues or sharedSetValues instead
     */
    @Deprecated
    public void set() throws NavuException {
        setValues(node.context());
    }

    /**
     * Apply all parameter settings in
     * the database.
     *
     * @throws NavuException
     * @deprecated use setValues or sharedSetValues instead
     */
    @Deprecated
    public void set(final NavuContext context) throws NavuException {
        setValues(context);
    }

    /**
     * Apply all parameter settings in
     * the database.
     *
     * @throws NavuException
     * @deprecated use setValues or sharedSetValues instead
     */
    @Deprecated
    public void set(final NavuNode node) throws NavuException {
        // Also replaces the stored node used by later calls without a node argument.
        this.node = node;
        set(node.context());
    }

    /**
     * Apply all parameter settings in the database, using the
     * context of the current node.
     *
     * @see #sharedSetValues()
     *
     * @throws NavuException
     */
    public void setValues() throws NavuException {
        setValues(node.context());
    }

    /**
     * Apply all parameter settings in the database through the
     * given context (not shared).
     *
     * @see #sharedSetValues()
     *
     * @param context
     * @throws NavuException
     */
    public void setValues(final NavuContext context) throws NavuException {
        // false requests a plain set; sharedSetValues passes true for a shared set.
        context.setValues(this.node, this.confxmlparams, false);
    }

    /**
     * Apply all parameter settings in the database, using the
     * given node and its context.
     *
     * @param node
     * @throws NavuException
     */
    public void setValues(final NavuNode node) throws NavuException {
        // The given node replaces the stored one for later calls too.
        this.node = node;
        setValues(node.context());
    }

    /**
     * Apply all parameter settings in the database as a shared set,
     * using the context of the current node.
     *
     * @throws NavuException
     */
    public void sharedSetValues() throws NavuException {
        sharedSetValues(node.context());
    }

    /**
     * Apply all parameter settings in the database as a shared set
     * through the given context.
     *
     * @param context
     * @throws NavuException
     */
    public void sharedSetValues(final NavuContext context) throws NavuException {
        context.setValues(this.node, this.confxmlparams, true);
    }

    /**
     * Apply all parameter settings in the database as a shared set,
     * using the given node and its context.
     *
     * @param node
     * @throws NavuException
     */
    public void sharedSetValues(final NavuNode node) throws NavuException {
        // The given node replaces the stored one for later calls too.
        this.node = node;
        sharedSetValues(node.context());
    }
}
