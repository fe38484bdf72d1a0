package com.ralnetra.dp;

import com.ralnetra.conf.ConfAttributeValue;
import com.ralnetra.conf.ConfFindNextType;
import com.ralnetra.conf.ConfKey;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfTag;
import com.ralnetra.conf.ConfValue;
import com.ralnetra.dp.annotations.DataCallback;
import com.ralnetra.dp.proto.DataCBType;

import java.util.Iterator;
import java.util.List;

/**
 * Data callbacks of a callpoint: the daemon calls them, inside a
 * {@link DpTrans}, to read and write the data below the callpoint.
 * Keypaths ({@code kp}) are leaf first: {@code kp[0]} is the node
 * itself, the last element the top tag.
 *
 * <p>The write callbacks return 0 when done, or 1 when the request was
 * only accumulated (see {@link DpTrans#accumulated()}) for the commit.</p>
 *
 * <p>Lists are read by iteration: {@link #iterator} gives an iterator
 * over objects of the callback's choice, and {@link #getIteratorKey} or
 * {@link #getIteratorObject} turn each object into the entry's key or
 * values.</p>
 */
public interface DpDataCallback {

    /**
     * @return the callpoint
     */
    String callpoint();

    /**
     * Which callbacks are implemented: the OR of the {@link DataCBType}
     * values, plus {@link DpProto#MASK_DATA_FIND_NEXT},
     * {@link DpProto#MASK_DATA_FIND_NEXT_OBJECT} and
     * {@link DpProto#MASK_DATA_WANT_FILTER} (iterators that take a
     * {@link DpListFilter}).
     *
     * @return the mask
     */
    int mask();

    /**
     * Starts the iteration over a list.
     *
     * @param trans the transaction
     * @param kp the list
     * @return an iterator over the list's entries, as objects that
     *         getIteratorKey/getIteratorObject understand
     * @throws DpCallbackException to fail the request
     */
    @DataCallback(callPoint = "", callType = DataCBType.ITERATOR)
    Iterator<? extends Object> iterator(DpTrans trans, ConfObject[] kp)
        throws DpCallbackException;

    /**
     * Starts the iteration over a list with a filter (mask has
     * WANT_FILTER); the callback may skip entries that do not pass it.
     *
     * @param trans the transaction
     * @param kp the list
     * @param filter the filter, or null
     * @return an iterator over the list's entries
     * @throws DpCallbackException to fail the request
     */
    @DataCallback(callPoint = "", callType = DataCBType.ITERATOR)
    Iterator<? extends Object> iterator(DpTrans trans, ConfObject[] kp,
                                        DpListFilter filter)
        throws DpCallbackException;

    /**
     * Starts an iteration at a given key (find-next). The iterator must
     * be a {@link DpDataFindNextIterator}.
     *
     * @param trans the transaction
     * @param kp the list
     * @param findType where to start relative to the key
     * @param findKey the key
     * @return a DpDataFindNextIterator
     * @throws DpCallbackException to fail the request
     */
    @DataCallback(callPoint = "", callType = DataCBType.ITERATOR)
    Iterator<? extends Object> iterator(DpTrans trans, ConfObject[] kp,
                                        ConfFindNextType findType,
                                        ConfKey findKey)
        throws DpCallbackException;

    /**
     * Starts an iteration at a given key (find-next) with a filter.
     *
     * @param trans the transaction
     * @param kp the list
     * @param findType where to start relative to the key
     * @param findKey the key
     * @param filter the filter, or null
     * @return a DpDataFindNextIterator
     * @throws DpCallbackException to fail the request
     */
    @DataCallback(callPoint = "", callType = DataCBType.ITERATOR)
    Iterator<? extends Object> iterator(DpTrans trans, ConfObject[] kp,
                                        ConfFindNextType findType,
                                        ConfKey findKey,
                                        DpListFilter filter)
        throws DpCallbackException;

    /**
     * @return the key of the entry that an iterator object stands for
     */
    @DataCallback(callPoint = "", callType = DataCBType.GET_NEXT)
    ConfKey getIteratorKey(DpTrans trans, ConfObject[] kp, Object obj)
        throws DpCallbackException;

    /**
     * @return the values of the entry that an iterator object stands for
     *         (in schema order; ConfNoExists for absent leaves)
     */
    @DataCallback(callPoint = "", callType = DataCBType.GET_NEXT_OBJECT)
    ConfObject[] getIteratorObject(DpTrans trans, ConfObject[] kp, Object obj)
        throws DpCallbackException;

    /**
     * Gives the values of several entries at once, starting with the one
     * that {@code obj} stands for and taking more from {@code iter}.
     *
     * @return the values of each entry
     */
    @DataCallback(callPoint = "", callType = DataCBType.GET_NEXT_OBJECT_LIST)
    List<ConfObject[]> getIteratorObjectList(DpTrans trans, ConfObject[] kp,
                                             Object obj, Iterator<Object> iter)
        throws DpCallbackException;

    /**
     * @return the value of a leaf, or null if it does not exist
     */
    @DataCallback(callPoint = "", callType = DataCBType.GET_ELEM)
    ConfValue getElem(DpTrans trans, ConfObject[] kp)
        throws DpCallbackException;

    /**
     * @return the values of a list entry or container, or null if it does
     *         not exist
     */
    @DataCallback(callPoint = "", callType = DataCBType.GET_OBJECT)
    ConfObject[] getObject(DpTrans trans, ConfObject[] kp)
        throws DpCallbackException;

    /**
     * Sets a leaf.
     *
     * @return 0, or 1 if accumulated
     */
    @DataCallback(callPoint = "", callType = DataCBType.SET_ELEM)
    int setElem(DpTrans trans, ConfObject[] kp, ConfValue newval)
        throws DpCallbackException;

    /**
     * Creates a list entry, presence container or empty leaf.
     *
     * @return 0, or 1 if accumulated
     */
    @DataCallback(callPoint = "", callType = DataCBType.CREATE)
    int create(DpTrans trans, ConfObject[] kp) throws DpCallbackException;

    /**
     * Deletes a node.
     *
     * @return 0, or 1 if accumulated
     */
    @DataCallback(callPoint = "", callType = DataCBType.REMOVE)
    int remove(DpTrans trans, ConfObject[] kp) throws DpCallbackException;

    /**
     * @return whether an optional node (presence container, empty leaf)
     *         exists
     */
    @DataCallback(callPoint = "", callType = DataCBType.EXISTS_OPTIONAL)
    boolean existsOptional(DpTrans trans, ConfObject[] kp)
        throws DpCallbackException;

    /**
     * @return the number of entries of a list
     */
    @DataCallback(callPoint = "", callType = DataCBType.NUM_INSTANCES)
    int numInstances(DpTrans trans, ConfObject[] kp)
        throws DpCallbackException;

    /**
     * @param choice the choice (and case/choice path), leaf first
     * @return the selected case's tag, or null if none
     */
    @DataCallback(callPoint = "", callType = DataCBType.GET_CASE)
    ConfObject getCase(DpTrans trans, ConfObject[] kp, ConfObject[] choice)
        throws DpCallbackException;

    /**
     * Selects a case of a choice (null caseval: no case).
     *
     * @return 0, or 1 if accumulated
     */
    @DataCallback(callPoint = "", callType = DataCBType.SET_CASE)
    int setCase(DpTrans trans, ConfObject[] kp, ConfObject[] choice,
                ConfTag caseval) throws DpCallbackException;

    /**
     * Fills in the values of the attributes in {@code attrList}: the list
     * holds the wanted attributes without values; replace each with one
     * that has a value. Throw IllegalArgumentException if the node does
     * not exist.
     *
     * @return 0, or another number that is sent instead of the values
     */
    @DataCallback(callPoint = "", callType = DataCBType.GET_ATTRS)
    int getAttrs(DpTrans trans, ConfObject[] kp,
                 List<ConfAttributeValue> attrList)
        throws DpCallbackException;

    /**
     * Sets (or, with a null value, removes) an attribute.
     *
     * @return 0, or 1 if accumulated
     */
    @DataCallback(callPoint = "", callType = DataCBType.SET_ATTR)
    int setAttr(DpTrans trans, ConfObject[] kp, ConfAttributeValue attr)
        throws DpCallbackException;

    /**
     * Moves an entry of an ordered-by-user list after another one (null
     * prevKey: first).
     *
     * @return 0, or 1 if accumulated
     */
    @DataCallback(callPoint = "", callType = DataCBType.MOVE_AFTER)
    int moveAfter(DpTrans trans, ConfObject[] kp, ConfKey prevKey)
        throws DpCallbackException;

    /**
     * Writes all the transaction's data in one go (kp is null).
     *
     * @return 0
     */
    @DataCallback(callPoint = "", callType = DataCBType.WRITE_ALL)
    int writeAll(DpTrans trans, ConfObject[] kp) throws DpCallbackException;
}
