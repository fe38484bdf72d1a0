/*
 * Describes one of three things: a single schema node, a module schema, or the whole schema set.
 * Each constructor sets exactly one of them, and the other two stay null. Most predicates return
 * false unless a schema node was given. Some of them ask the node directly; isCdb, isWritable,
 * isWritableAll and isNotif instead test bits of the node's flags against the NavuNodeType masks.
 * A separately set list-entry flag changes the result of isList. toString and printNodeType turn
 * the held state into text for logging.
 */
package com.ralnetra.navu;

import com.ralnetra.maapi.MaapiSchemas;
import com.ralnetra.maapi.MaapiSchemas.CSNode;
import com.ralnetra.maapi.MaapiSchemas.CSSchema;

/**
 * Representation of the schema dependent properties of a node.
 *
 * Info about individual schemanodes which all instances share.
 *
 */

public class NavuNodeInfo {

    /**
    * Flag bits of a schema node.
    */
    protected enum NavuNodeType {
        /**
         * Each constant is a single-bit mask that is ANDed with node.getNodeInfo().getFlags(); a
         * result above zero means the bit is set. For example, flags 0x06 give 0x06 & 0x02 = 0x02,
         * so the node is writable, and 0x06 & 0x01 = 0, so it is not a list.
         */
        CS_NODE_IS_LIST          (0x01),
        CS_NODE_IS_WRITE         (0x02),
        CS_NODE_IS_CDB           (0x04),
        CS_NODE_IS_ACTION        (0x08),
        CS_NODE_IS_PARAM         (0x10),
        CS_NODE_IS_RESULT        (0x20),
        CS_NODE_IS_NOTIF         (0x40),
        CS_NODE_IS_CASE          (0x80),
        CS_NODE_IS_CONTAINER     (0x100),
        CS_NODE_IS_WRITE_ALL     (0x1000);

        private int value;

        NavuNodeType(int bit) {
            value=bit;
        }

        public int getValue(){
            return value;
        }
    }

    /**
     * Shallow value types of a schema node.
     */
    private enum NavuShallowType {
        C_NOEXISTS(1),
        C_XMLTAG(2),
        C_SYMBOL(3),
        C_STR(4),
        C_BUF(5),
        C_INT8(6),
        C_INT16(7),
        C_INT32(8),
        C_INT64(9),
        C_UINT8(10),
        C_UINT16(11),
        C_UINT32(12),
        C_UINT64(13),
        C_DOUBLE(14),
        C_IPV4(15),
        C_IPV6(16),
        C_BOOL(17),
        C_QNAME(18),
        C_DATETIME(19),
        C_DATE(20),
        C_GYEARMONTH(21),
        C_GYEAR(22),
        C_TIME(23),
        C_GDAY(24),
        C_GMONTHDAY(25),
        C_GMONTH(26),
        C_DURATION(27),
        C_ENUM_HASH(28),
        C_BIT32(29),
        C_BIT64(30),
        C_LIST(31),
        C_XMLBEGIN(32),
        C_XMLEND(33),
        C_OBJECTREF(34),
        C_UNION(35),
        C_PTR(36),
        C_CDBBEGIN(37),
        C_OID(38),
        C_BINARY(39),
        C_IPV4PREFIX(40),
        C_IPV6PREFIX(41),
        C_DEFAULT(42),
        C_DECIMAL64(43),
        C_IDENTITYREF(44),
        C_XMLBEGINDEL(45),
        C_XMLMOVEFIRST(51),
        C_XMLMOVEAFTER(52);

        private int value;

        NavuShallowType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Only one of node, module and root is non-null, depending on which constructor built the
     * instance; isChildNode, isModule and isRootOfModules report which one it is.
     */
    private CSNode node = null;
    private CSSchema module = null;
    private MaapiSchemas root = null;
    /**
     * This flag only affects isList. It starts false and is changed only through the
     * package-private setter.
     */
    private boolean isListEntry = false;

    public NavuNodeInfo(CSNode node) {
        this.node = node;
    }

    /**
     * Setting true makes isList return false for this instance, so one list schema node can
     * describe either the whole list or one entry of it.
     */
    void isListEntry(boolean b) {
        isListEntry = b;
    }

    /**
     * Checks if the node is a specific entry
     * in a list of nodes.
     *
     * @return <code>true</code> if the node is an entry of a list,
     * <code>false</code> otherwise.
     */
    public boolean isListEntry() {
        return isListEntry;
    }

    /**
     * With a module, isModule is true and getCSNode returns the module's root node, but every
     * node-based predicate still returns false because the node field stays null.
     */
    protected NavuNodeInfo(CSSchema module) {
        this.module = module;
    }

    /**
     * With the schema set, isRootOfModules is true and getCSNode returns null.
     */
    protected NavuNodeInfo(MaapiSchemas schemas) {
        this.root = schemas;
    }

    /**
     * Same as getCSNode().
     *
     * @return Yangs rep of node.
     */
    public CSNode getCsNode() {
        return getCSNode();
    }

    /**
     * @return Yangs rep of node.
     */
    public CSNode getCSNode() {
        // The module is checked first, so a module-backed instance returns its root node rather
        // than the null node field.
        if(module != null) {
            return module.getRootNode();
        }
        return node;
    }

    public boolean isAction() {
        return node != null && node.isAction();
    }

    public boolean isCase() {
        return node != null && node.isCase();
    }

    public boolean isCdb() {
        // The answer comes from the CDB flag bit, not from a method on CSNode.
        return node != null &&
            (node.getNodeInfo().getFlags() & NavuNodeType.CS_NODE_IS_CDB.getValue())>0;
    }

    public boolean isContainer() {
        return node!=null && node.isContainer();
    }

    public boolean isEmptyLeaf() {
        return node!=null && node.isEmptyLeaf();
    }

    public boolean isLeaf() {
        return node!=null && node.isLeaf();
    }

    public boolean isLeafList() {
        return node!=null && node.isLeafList();
    }

    public boolean isList() {
        if (node==null) {
            return false;
        }
        // A list schema node counts as a list only while it is not marked as an entry; after
        // isListEntry(true), the same node returns false here.
        return node.isList() && !isListEntry();
    }

    public boolean isActionParam() {
        return node!=null && node.isActionParam();
    }

    public boolean isActionResult() {
        return node!=null && node.isActionResult();
    }

    public boolean isModule() {
        return module !=null;
    }

    public boolean isWritable() {
        return node != null &&
            (node.getNodeInfo().getFlags() & NavuNodeType.CS_NODE_IS_WRITE.getValue()) > 0;
    }

    /**
     * @return Returns true/false if this running
     * content is w/o config=false children items.
     */
    public boolean isWritableAll() {
        // This tests the WRITE_ALL bit on its own, independently of the WRITE bit that isWritable
        // checks.
        return node != null &&
            (node.getNodeInfo().getFlags() & NavuNodeType.CS_NODE_IS_WRITE_ALL.getValue()) > 0;
    }

    public boolean isNotif() {
        return node != null &&
            (node.getNodeInfo().getFlags() & NavuNodeType.CS_NODE_IS_NOTIF.getValue())>0;
    }

    public boolean isLeafref() {
        return node != null && node.isLeafref();
    }

    @Override
    public String toString() {
        // The branches are tried in the order node, root, module. A node prints its tag, its raw
        // integer flags and its shallow type; an instance with nothing set prints "[null]".
        String s = NavuNodeInfo.class.getSimpleName();
        if (node != null) {
            s += "["+node.getTag() +","+
                node.getNodeInfo().getFlags()+","+
                node.getNodeInfo().getShallowType() +"]";
        } else if (root != null) {
            s += "["+root+"]";
        } else if (module != null) {
            s += "["+module.getNS()+"]";
        } else {
            s += "[null]";
        }
        return s;
    }

    /**
     * Checks if the node is operational.
     *
     * @return <code>true</code> if node is operational otherwise <code>false</code>
     */
    public boolean isOper() {
        // Because this is the negation of isWritable, it also returns true when no schema node is
        // held, as for module or schema-set instances.
        return !isWritable();
    }

    /**
     * Prints the properties of a node.
     *
     * @return properties
     */
    public String printNodeType() {
        StringBuffer stb = new StringBuffer();
        // Flags stay 0 when there is no schema node, so the result is then an empty string.
        int flags = 0;
        if(node != null) {
            flags = node.getNodeInfo().getFlags();
        }
        if ((flags & NavuNodeType.CS_NODE_IS_LIST.getValue()) > 0) {
            stb.append("-LIST");
        }
        if ((flags & NavuNodeType.CS_NODE_IS_WRITE.getValue()) > 0) {
            stb.append("-WRITE");
        }
        // Labels follow the order of these checks, not the bit order. For example, flags 0x1003
        // produce "-LIST-WRITE-WRITE_ALL". The container bit has no check here, so it is never
        // printed.
        if ((flags & NavuNodeType.CS_NODE_IS_WRITE_ALL.getValue()) > 0) {
            stb.append("-WRITE_ALL");
        }
        if ((flags & NavuNodeType.CS_NODE_IS_CDB.getValue()) > 0) {
            stb.append("-CDB");
        }
        if ((flags & NavuNodeType.CS_NODE_IS_ACTION.getValue()) > 0) {
            stb.append("-ACTION");
        }
        if ((flags & NavuNodeType.CS_NODE_IS_PARAM.getValue()) > 0) {
            stb.append("-PARAM");
        }
        if ((flags & NavuNodeType.CS_NODE_IS_RESULT.getValue()) > 0) {
            stb.append("-RESULT");
        }
        if ((flags & NavuNodeType.CS_NODE_IS_NOTIF.getValue()) > 0) {
            stb.append("-NOTIF");
        }
        if ((flags & NavuNodeType.CS_NODE_IS_CASE.getValue()) > 0) {
            stb.append("-CASE");
        }
        return stb.toString();
    }


    public CSSchema getCSSchema() {
        return module;
    }

    public MaapiSchemas getCSSchemas() {
        return root;
    }

    public boolean isRootOfModules() {
        return root != null;
    }

    public boolean isChildNode() {
        return node != null;
    }
}
