package com.ralnetra.dp;

import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfInternal;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfValue;
import com.ralnetra.conf.ErrorCode;
import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfERangeException;
import com.ralnetra.proto.ConfETuple;

import java.util.Arrays;

/**
 * A filter on the entries of a list, passed to a data callback's
 * iterator when the callback asks for filters. The callback may use it
 * to skip entries; it need not, since the daemon filters the entries
 * again.
 *
 * <p>A filter is a tree: {@link ListFilterType#CONFD_LF_OR} and
 * {@link ListFilterType#CONFD_LF_AND} combine {@link #getExpr1()} and
 * {@link #getExpr2()}, {@link ListFilterType#CONFD_LF_NOT} negates
 * {@link #getExpr1()}, {@link ListFilterType#CONFD_LF_CMP} and
 * {@link ListFilterType#CONFD_LF_EXEC} apply {@link #getOp()} to the
 * value of {@link #getNode()} and {@link #getValue()},
 * {@link ListFilterType#CONFD_LF_EXISTS} tests that {@link #getNode()}
 * exists, and {@link ListFilterType#CONFD_LF_ORIGIN} tests the origin
 * ({@link #getValue()}).</p>
 *
 * <p>The term is {@code {Type, Expr1, Expr2, Op, Node, Value}}: Type and
 * Op are the integer values of {@link ListFilterType} and
 * {@link ListFilterExprOp}, Expr1/Expr2 are filter terms, Node is a
 * keypath term relative to the list entry (leaf first), Value a value
 * term; absent parts are the atom {@code undefined}.</p>
 */
public class DpListFilter {

    private final ListFilterType type;
    private final DpListFilter expr1;
    private final DpListFilter expr2;
    private final ListFilterExprOp op;
    private final ConfObject[] node;
    private final ConfValue value;

    /**
     * Parses a filter term.
     *
     * @param term the filter term
     * @throws ConfException if the term is not a filter
     */
    public DpListFilter(ConfETuple term) throws ConfException {
        // Every term, nested ones included, must have exactly six elements. Checking first keeps
        // elementAt(0) to elementAt(5) in range.
        if (term.arity() != 6) {
            throw new ConfException("bad list filter: " + term,
                                    ErrorCode.ERR_PROTOUSAGE);
        }
        // The type is required. The atom undefined fails in intOf, and a number that no
        // ListFilterType has fails in typeOf, both with ERR_PROTOUSAGE.
        type = typeOf(intOf(term.elementAt(0)));
        // Sub-filters are parsed recursively, so the whole tree is built or rejected in the
        // constructor.
        expr1 = subFilter(term.elementAt(1));
        expr2 = subFilter(term.elementAt(2));
        ConfEObject o = term.elementAt(3);
        // Op, node and value are optional. A null element or the atom undefined leaves the field
        // null, and the getters return that null.
        op = isUndefined(o) ? null : opOf(intOf(o));
        o = term.elementAt(4);
        node = isUndefined(o) ? null : ConfInternal.hk_keypath(o);
        o = term.elementAt(5);
        value = isUndefined(o) ? null : (ConfValue) ConfObject.decode(o);
    }

    private static boolean isUndefined(ConfEObject o) {
        // A null element and the atom undefined both count as absent.
        return o == null || (o instanceof ConfEAtom
                             && "undefined".equals(((ConfEAtom) o).atomValue()));
    }

    private static DpListFilter subFilter(ConfEObject o) throws ConfException {
        return isUndefined(o) ? null : new DpListFilter((ConfETuple) o);
    }

    private static int intOf(ConfEObject o) throws ConfException {
        // The number must be a ConfELong. Any other term type is a protocol error, not a
        // ClassCastException.
        if (!(o instanceof ConfELong)) {
            throw new ConfException("bad list filter element: " + o,
                                    ErrorCode.ERR_PROTOUSAGE);
        }
        try {
            // intValue rejects values outside the int range. That range error is wrapped so
            // callers only ever see ConfException.
            return ((ConfELong) o).intValue();
        } catch (ConfERangeException e) {
            throw new ConfException("bad list filter element: " + o,
                                    ErrorCode.ERR_PROTOUSAGE, e);
        }
    }

    private static ListFilterType typeOf(int v) throws ConfException {
        // This matches getValue(), not the ordinal, so reordering the enum constants does not
        // change parsing.
        for (ListFilterType t : ListFilterType.values()) {
            if (t.getValue() == v) {
                return t;
            }
        }
        throw new ConfException("bad list filter type: " + v,
                                ErrorCode.ERR_PROTOUSAGE);
    }

    private static ListFilterExprOp opOf(int v) throws ConfException {
        for (ListFilterExprOp t : ListFilterExprOp.values()) {
            if (t.getValue() == v) {
                return t;
            }
        }
        throw new ConfException("bad list filter op: " + v,
                                ErrorCode.ERR_PROTOUSAGE);
    }

    /**
     * @return the kind of filter
     */
    public ListFilterType getType() {
        return type;
    }

    /**
     * @return the first (for NOT the only) sub-filter, or null
     */
    public DpListFilter getExpr1() {
        return expr1;
    }

    /**
     * @return the second sub-filter (OR, AND), or null
     */
    public DpListFilter getExpr2() {
        return expr2;
    }

    /**
     * @return the comparison or function (CMP, EXEC), or null
     */
    public ListFilterExprOp getOp() {
        return op;
    }

    /**
     * @return the node the filter tests, as a keypath relative to the list
     *         entry (leaf first), or null
     */
    public ConfObject[] getNode() {
        return node;
    }

    /**
     * @return the value to compare with (CMP, EXEC, ORIGIN), or null
     */
    public ConfValue getValue() {
        return value;
    }

    @Override
    public String toString() {
        // type is never null here because typeOf throws for unknown numbers. CMP and EXEC fall to
        // the default case.
        switch (type) {
        case CONFD_LF_OR:
        case CONFD_LF_AND:
            return "(" + expr1 + (type == ListFilterType.CONFD_LF_OR
                                  ? " or " : " and ") + expr2 + ")";
        case CONFD_LF_NOT:
            return "not(" + expr1 + ")";
        case CONFD_LF_EXISTS:
            return "exists(" + Arrays.toString(node) + ")";
        case CONFD_LF_ORIGIN:
            return "origin(" + value + ")";
        default:
            return op + "(" + Arrays.toString(node) + ", " + value + ")";
        }
    }
}
