/*
 * Builds list-filter terms by hand as six-element tuples and checks what DpListFilter makes of
 * them. The integer type and operator map to enums, nested expressions parse recursively, and an
 * unknown type throws a ConfException that names the number. Slots a node type does not use hold
 * the atom U.
 */
package com.ralnetra.dp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ralnetra.conf.ConfException;
import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfEBinary;
import com.ralnetra.proto.ConfEInt;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfETuple;

import org.junit.Test;

/**
 * Parsing the list filter term {Type, Expr1, Expr2, Op, Node, Value}.
 */
public class DpListFilterTest {

    /**
     * Fills unused tuple slots; a Node slot of U reads back as null.
     */
    private static final ConfEAtom U = new ConfEAtom("undefined");

    private static ConfETuple t(ConfEObject... e) {
        return new ConfETuple(e);
    }

    @Test
    public void parsesFilterTree() throws Exception {
        // Type 3 and operator 1 read back as CMP and EQ, per the assertions; the value is a
        // binary.
        ConfETuple cmp = t(new ConfEInt(3), U, U, new ConfEInt(1), U, new ConfEBinary("eth0"));
        ConfETuple not = t(new ConfEInt(2), cmp, U, U, U, U);
        // The same cmp tuple is parsed twice, once directly and once inside the NOT.
        ConfETuple and = t(new ConfEInt(1), cmp, not, U, U, U);
        DpListFilter f = new DpListFilter(and);
        assertEquals(ListFilterType.CONFD_LF_AND, f.getType());
        assertEquals(ListFilterType.CONFD_LF_NOT, f.getExpr2().getType());
        DpListFilter c = f.getExpr1();
        assertEquals(ListFilterType.CONFD_LF_CMP, c.getType());
        assertEquals(ListFilterExprOp.CONFD_CMP_EQ, c.getOp());
        assertEquals("eth0", c.getValue().toString());
        assertNull(c.getNode());
        // Both parses of cmp give the same operator.
        assertEquals(c.getOp(), f.getExpr2().getExpr1().getOp());
    }

    @Test
    public void rejectsUnknownType() {
        try {
            new DpListFilter(t(new ConfEInt(42), U, U, U, U, U));
            fail("bad type accepted");
        } catch (ConfException e) {
            assertEquals("bad list filter type: 42", e.getMessage());
        }
    }
}
