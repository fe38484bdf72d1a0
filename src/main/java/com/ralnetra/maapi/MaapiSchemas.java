package com.ralnetra.maapi;

import com.ralnetra.conf.ConfEnumeration;
import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfList;
import com.ralnetra.conf.ConfNamespace;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.ConfResponse;
import com.ralnetra.conf.ConfValue;
import com.ralnetra.conf.ConfDatetime;
import com.ralnetra.conf.MountIdInterface;
import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfEBig;
import com.ralnetra.proto.ConfEBinary;
import com.ralnetra.proto.ConfEDouble;
import com.ralnetra.proto.ConfEList;
import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfETuple;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The schemas loaded from the daemon: namespaces, the tag hash db, the
 * schema node trees with their types, and the mount namespace maps.
 */
public class MaapiSchemas {
    private static final Logger LOGGER = LogManager.getLogger(MaapiSchemas.class);

    /**
     * Read through getThreadDefaultMountId(). Each thread sees only its own value, null until that
     * thread sets one.
     */
    private static final ThreadLocal<List<String>> threadDefaultMountId = new ThreadLocal<List<String>>();

    // shallow type codes (see navu NavuNodeInfo)
    private static final int C_XMLTAG = 2;
    /**
     * These codes select the conversion in toTerm(), valueToString() and the CSNode predicates, so
     * they must equal the codes the daemon sends in type tuples.
     */
    private static final int C_STR = 4;
    private static final int C_BUF = 5;
    private static final int C_INT8 = 6;
    private static final int C_INT16 = 7;
    private static final int C_INT32 = 8;
    private static final int C_INT64 = 9;
    private static final int C_UINT8 = 10;
    private static final int C_UINT16 = 11;
    private static final int C_UINT32 = 12;
    private static final int C_UINT64 = 13;
    private static final int C_DOUBLE = 14;
    private static final int C_IPV4 = 15;
    private static final int C_IPV6 = 16;
    private static final int C_BOOL = 17;
    private static final int C_DATETIME = 19;
    private static final int C_ENUM_HASH = 28;
    private static final int C_LIST = 31;
    private static final int C_UNION = 35;
    private static final int C_BINARY = 39;
    private static final int C_IPV4PREFIX = 40;
    private static final int C_IPV6PREFIX = 41;
    private static final int C_DECIMAL64 = 43;
    private static final int C_IDENTITYREF = 44;

    // node flag bits (see navu NavuNodeInfo)
    private static final int IS_LIST = 0x01;
    /**
     * Tested against a node's flags by CSNode.flag(); each is a distinct bit.
     */
    private static final int IS_ACTION = 0x08;
    private static final int IS_PARAM = 0x10;
    private static final int IS_RESULT = 0x20;
    private static final int IS_CASE = 0x80;
    private static final int IS_CONTAINER = 0x100;

    /**
     * Kept in the order the daemon lists them; every lookup by hash, URI or prefix returns the
     * first match.
     */
    private final List<CSSchema> schemas = new ArrayList<CSSchema>();
    /**
     * Both maps come from the same hash db. If two hashes share a name, nameToHash keeps the one
     * loaded last.
     */
    private final Map<Integer, String> hashToName = new HashMap<Integer, String>();
    private final Map<String, Integer> nameToHash = new HashMap<String, Integer>();
    /**
     * Searched in order; the first map with an equal mount id wins.
     */
    private final List<CSMNsMap> mnsMaps = new ArrayList<CSMNsMap>();

    /**
     * Instances come only from load().
     */
    private MaapiSchemas() {
    }

    /**
     * Loads all schemas over a MAAPI connection.
     *
     * @param maapi the connection
     * @return the loaded schemas
     */
    static MaapiSchemas load(Maapi maapi) throws IOException, ConfException {
        // The steps run in this order because the namespace hashes gathered first are sent back to
        // ask for the node trees. Any error reply throws, and the half-filled object is dropped.
        MaapiSchemas s = new MaapiSchemas();

        // Each namespace tuple is {nsHash, uri, prefix, id}.
        ConfEObject[] nsl = elems(request(maapi, MaapiProto.MAAPI_LOAD_ALL_NS, null));
        List<ConfEObject> hashes = new ArrayList<ConfEObject>();
        for (ConfEObject o : nsl) {
            ConfETuple t = (ConfETuple) o;
            s.schemas.add(s.new CSSchema(i(t.elementAt(0)), str(t.elementAt(1)),
                                         str(t.elementAt(2)), str(t.elementAt(3))));
            // The raw hash terms are sent back unchanged in the MAAPI_LOAD_NS_LIST request.
            hashes.add(t.elementAt(0));
        }

        // Each entry is {tagHash, name}.
        for (ConfEObject o : elems(request(maapi, MaapiProto.MAAPI_LOAD_HASH_DB, null))) {
            ConfETuple t = (ConfETuple) o;
            int h = i(t.elementAt(0));
            String name = str(t.elementAt(1));
            s.hashToName.put(h, name);
            s.nameToHash.put(name, h);
        }

        // Asks for the node trees and their types in one reply.
        int flags = MaapiProto.MAAPI_LOAD_SCHEMA_NODES | MaapiProto.MAAPI_LOAD_SCHEMA_TYPES;
        ConfEObject req = new ConfETuple(new ConfEObject[] {
                new ConfELong(flags), new ConfEList(hashes.toArray(new ConfEObject[0])) });
        for (ConfEObject o : elems(request(maapi, MaapiProto.MAAPI_LOAD_NS_LIST, req))) {
            ConfETuple t = (ConfETuple) o;
            CSSchema sch = s.findCSSchema(i(t.elementAt(0)));
            // A reply for a namespace that MAAPI_LOAD_ALL_NS did not list is ignored.
            if (sch == null) {
                continue;
            }
            for (ConfEObject n : elems(t.elementAt(1))) {
                // Top-level nodes have no parent, and the schema's tops list serves as their
                // sibling list.
                sch.tops.add(s.decodeNode((ConfETuple) n, null, sch.tops));
            }
        }

        for (ConfEObject o : elems(request(maapi, MaapiProto.MAAPI_LOAD_MNS_MAPS, null))) {
            ConfETuple t = (ConfETuple) o;
            // An empty mount id marks the global map, the one findCSMNsMap() returns for a null or
            // empty id.
            List<String> mountId = new ArrayList<String>();
            for (ConfEObject m : elems(t.elementAt(0))) {
                mountId.add(str(m));
            }
            CSMNsMap map = s.new CSMNsMap(mountId);
            for (ConfEObject e : elems(t.elementAt(1))) {
                ConfETuple et = (ConfETuple) e;
                // Each entry is {prefix, ns, xmlns}.
                map.add(str(et.elementAt(0)), str(et.elementAt(1)), str(et.elementAt(2)));
            }
            s.mnsMaps.add(map);
        }
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("loaded " + s.schemas.size() + " schemas, " + s.hashToName.size() + " tags");
        }
        return s;
    }

    /**
     * Turns an error reply into an exception, so callers only ever see good terms.
     */
    private static ConfEObject request(Maapi maapi, int op, ConfEObject arg)
        throws IOException, ConfException {
        ConfResponse res = maapi.requestTerm(op, arg);
        if (res.error) {
            throw MaapiException.mk(res);
        }
        return res.term;
    }

    /**
     * Anything that is not a list, null included, yields an empty array, so absent sections decode
     * as empty rather than failing.
     */
    private static ConfEObject[] elems(ConfEObject o) {
        if (o instanceof ConfEList) {
            ConfEObject[] e = ((ConfEList) o).elements();
            return e == null ? new ConfEObject[0] : e;
        }
        return new ConfEObject[0];
    }

    /**
     * Throws ClassCastException unless the term is a ConfELong; the cast drops bits above 32.
     */
    private static int i(ConfEObject o) {
        return (int) ((ConfELong) o).longValue();
    }

    /**
     * Binaries are read as UTF-8 and atoms by name; anything else falls back to toString().
     */
    private static String str(ConfEObject o) {
        if (o instanceof ConfEBinary) {
            return new String(((ConfEBinary) o).binaryValue(), StandardCharsets.UTF_8);
        }
        if (o instanceof ConfEAtom) {
            return ((ConfEAtom) o).atomValue();
        }
        return o.toString();
    }

    /**
     * The atom "undefined" marks an absent optional field in the daemon's tuples.
     */
    private static boolean undefined(ConfEObject o) {
        return o instanceof ConfEAtom && ((ConfEAtom) o).atomValue().equals("undefined");
    }

    /**
     * Node tuple: 0 tag, 1 namespace, 2 flags, 3 min, 4 max, 5 key tags, 6 type or undefined, 7
     * children, 8 choices, 9 options. Keys are kept only for lists: a non-list gets null, and a
     * list with no key terms gets an empty array.
     */
    private CSNode decodeNode(ConfETuple t, CSNode parent, List<CSNode> siblings) {
        ConfEObject[] keyTerms = elems(t.elementAt(5));
        int flags = i(t.elementAt(2));
        int[] keys = null;
        if ((flags & IS_LIST) != 0) {
            keys = new int[keyTerms.length];
            for (int k = 0; k < keys.length; k++) {
                keys[k] = i(keyTerms[k]);
            }
        }
        CSType type = undefined(t.elementAt(6)) ? null : decodeType((ConfETuple) t.elementAt(6));
        List<String> opts = new ArrayList<String>();
        for (ConfEObject o : elems(t.elementAt(9))) {
            opts.add(str(o));
        }
        // With no type, the shallow type code is 0.
        CSNodeInfo info = new CSNodeInfo(keys, i(t.elementAt(3)), i(t.elementAt(4)),
                                         type == null ? 0 : type.shallowType, type,
                                         new ArrayList<CSChoice>(), null, flags, opts);
        List<CSNode> children = new ArrayList<CSNode>();
        // The node is built before its children so that each child can name it as parent. The
        // children list is filled afterwards, and it is the same list object each child gets as
        // its siblings.
        CSNode node = new CSNode(i(t.elementAt(0)), i(t.elementAt(1)), info, parent,
                                 children, siblings, null);
        for (ConfEObject c : elems(t.elementAt(7))) {
            children.add(decodeNode((ConfETuple) c, node, children));
        }
        // Choices are decoded after all the children because decodeChoice() finds case members
        // among the node's children.
        for (ConfEObject c : elems(t.elementAt(8))) {
            info.choices.add(decodeChoice((ConfETuple) c, node, null));
        }
        return node;
    }

    /**
     * Choice tuple: 0 tag, 1 namespace, 2 default case tag or undefined, 3 cases. Case tuple: 0
     * tag, 1 namespace, 2 member tags, 3 nested choices.
     */
    private CSChoice decodeChoice(ConfETuple t, CSNode parent, CSCase caseParent) {
        CSChoice ch = new CSChoice(i(t.elementAt(0)), i(t.elementAt(1)), parent, caseParent);
        int def = undefined(t.elementAt(2)) ? 0 : i(t.elementAt(2));
        for (ConfEObject c : elems(t.elementAt(3))) {
            ConfETuple ct = (ConfETuple) c;
            CSCase cs = new CSCase(i(ct.elementAt(0)), i(ct.elementAt(1)), ch);
            // Members are matched to the parent's children by tag hash alone, taking the first
            // match; a tag with no such child is dropped.
            for (ConfEObject m : elems(ct.elementAt(2))) {
                for (CSNode n : parent.getChildren()) {
                    if (n.getTagHash() == i(m)) {
                        cs.nodes.add(n);
                        break;
                    }
                }
            }
            for (ConfEObject sub : elems(ct.elementAt(3))) {
                // Nested choices keep the same data-node parent and get this case as their
                // caseParent.
                cs.choices.add(decodeChoice((ConfETuple) sub, parent, cs));
            }
            ch.cases.add(cs);
            if (cs.getTagHash() == def) {
                ch.defaultCase = cs;
            }
        }
        return ch;
    }

    /**
     * Type tuple: 0 shallow type, 1 leaf-list element type or undefined, 2 {value, label} enums, 3
     * fraction digits, 4 union members, 5 identityref base {nsHash, ...} or undefined.
     */
    private CSType decodeType(ConfETuple t) {
        CSType list = undefined(t.elementAt(1)) ? null : decodeType((ConfETuple) t.elementAt(1));
        // Insertion order keeps the daemon's enum order, which decides which value toTerm() picks
        // when labels repeat.
        Map<Integer, String> enums = new LinkedHashMap<Integer, String>();
        for (ConfEObject e : elems(t.elementAt(2))) {
            ConfETuple et = (ConfETuple) e;
            enums.put(i(et.elementAt(0)), str(et.elementAt(1)));
        }
        List<CSType> members = new ArrayList<CSType>();
        for (ConfEObject m : elems(t.elementAt(4))) {
            members.add(decodeType((ConfETuple) m));
        }
        CSType type = new CSType(i(t.elementAt(0)), list, enums, members, i(t.elementAt(3)));
        if (!undefined(t.elementAt(5))) {
            // Stays 0 when the type has no identityref base.
            type.idNsHash = i(((ConfETuple) t.elementAt(5)).elementAt(0));
        }
        return type;
    }

    /**
     * @return the namespaces of the loaded schemas, for Maapi's auto
     * namespace list
     */
    ArrayList<ConfNamespace> getNamespaces() {
        // A fresh list on each call, in load order.
        ArrayList<ConfNamespace> l = new ArrayList<ConfNamespace>();
        for (CSSchema s : schemas) {
            l.add(new MaapiSchemaNS(s.nsHash, s.uri, s.id, s.prefix));
        }
        return l;
    }

    /**
     * @return the mount id this thread uses when a path has none, or null
     */
    public static List<String> getThreadDefaultMountId() {
        return threadDefaultMountId.get();
    }

    /**
     * @param hash a tag hash
     * @return the tag name, or null if the hash is unknown
     */
    public String hashToString(int hash) {
        return hashToName.get(hash);
    }

    /**
     * @param str a tag name
     * @return its tag hash, or -1 if the name is unknown
     */
    public int stringToHash(String str) {
        Integer h = nameToHash.get(str);
        return h == null ? -1 : h;
    }

    /**
     * @param mountId a mount id; null or empty for the global map
     * @return the namespace map of the mount id, or null if there is none
     */
    public CSMNsMap findCSMNsMap(List<String> mountId) {
        // Null and empty both mean the global map; any other id is compared element by element, in
        // order.
        boolean global = mountId == null || mountId.isEmpty();
        for (CSMNsMap m : mnsMaps) {
            if (global ? m.mountId.isEmpty() : m.mountId.equals(mountId)) {
                return m;
            }
        }
        return null;
    }

    /**
     * @param tag a tag name
     * @return the only schema that has a top-level node with that name, or
     * null if none or several have
     */
    public CSSchema findCSSchemaFromUniqueRoot(String tag) {
        // An unknown tag hashes to -1 and matches no node, which gives null. The break counts each
        // schema only once, even if it has two such top nodes.
        int h = stringToHash(tag);
        CSSchema found = null;
        for (CSSchema s : schemas) {
            for (CSNode n : s.tops) {
                if (n.getTagHash() == h) {
                    if (found != null) {
                        return null;
                    }
                    found = s;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * @param nsHash a namespace hash
     * @return the schema of the namespace, or null
     */
    public CSSchema findCSSchema(int nsHash) {
        for (CSSchema s : schemas) {
            if (s.nsHash == nsHash) {
                return s;
            }
        }
        return null;
    }

    /**
     * @param uri a namespace URI (or its XML URI)
     * @return the schema of the namespace, or null
     */
    public CSSchema findCSSchema(String uri) {
        for (CSSchema s : schemas) {
            // Matches either the full URI or its truncated XML form.
            if (s.uri.equals(uri) || ConfNamespace.truncateToXMLUri(s.uri).equals(uri)) {
                return s;
            }
        }
        return null;
    }

    /**
     * @param nsHash a namespace hash
     * @return the first top-level node of the namespace, or null
     */
    public CSNode findCSRoot(int nsHash) {
        CSSchema s = findCSSchema(nsHash);
        return s == null ? null : s.getRootNode();
    }

    /**
     * Finds the schema node of a path such as "/ncs:devices/device{%s}/name".
     * Keys and key arguments are skipped; a prefix selects the namespace
     * of an element, else the element is looked up by name.
     *
     * @param mountIdGetter gives mount ids (unused without mount points)
     * @param uri namespace of the top element (may be null if prefixed)
     * @param fmt the path, possibly with %s/%d/%x arguments
     * @param args the arguments
     * @return the node, or null if there is none
     */
    public CSNode findCSNode(MountIdInterface mountIdGetter, String uri,
                             String fmt, Object... args) {
        // Example: "/ncs:devices/device{%s}/name" with "r1" becomes "/ncs:devices/device/name",
        // which is walked as devices (prefix ncs), then device, then name. The leading "/" gives
        // an empty element, which is skipped like ".".
        if (fmt == null) {
            return null;
        }
        String path = stripKeys(fmt, args);
        CSSchema top = uri == null ? null : findCSSchema(uri);
        CSNode cur = null;
        for (String el : path.split("/")) {
            if (el.isEmpty() || el.equals(".")) {
                continue;
            }
            // Only a colon after the first character splits off a prefix; ":x" is looked up whole.
            int c = el.indexOf(':');
            String name = c > 0 ? el.substring(c + 1) : el;
            int tag = stringToHash(name);
            // A tag name missing from the hash db fails the whole path at once.
            if (tag == -1) {
                return null;
            }
            CSSchema ps = null;
            if (c > 0) {
                ps = findByPrefix(el.substring(0, c));
                if (ps == null) {
                    return null;
                }
            }
            if (cur == null) {
                // The first element is looked up in the prefix's schema, else in uri's. Only
                // without a prefix does it fall back to the first schema, in load order, that has
                // that top node.
                cur = findTop(ps != null ? ps : top, tag);
                if (cur == null && ps == null) {
                    for (CSSchema s : schemas) {
                        if ((cur = findTop(s, tag)) != null) {
                            break;
                        }
                    }
                }
            } else {
                // A child is sought in the prefix's namespace, else in the current node's. Without
                // a prefix, any namespace is tried next.
                CSNode next = findCSNode(cur, ps != null ? ps.nsHash : cur.getNSHash(), tag);
                if (next == null && ps == null) {
                    next = findCSNode(cur, 0, tag);
                }
                cur = next;
            }
            if (cur == null) {
                return null;
            }
        }
        return cur;
    }

    private CSSchema findByPrefix(String prefix) {
        for (CSSchema s : schemas) {
            if (s.prefix.equals(prefix)) {
                return s;
            }
        }
        return null;
    }

    /**
     * A null schema yields null, so callers need not check.
     */
    private static CSNode findTop(CSSchema s, int tag) {
        if (s == null) {
            return null;
        }
        for (CSNode n : s.tops) {
            if (n.getTagHash() == tag) {
                return n;
            }
        }
        return null;
    }

    /**
     * Fills %-arguments outside keys and drops {..} and [..] key parts
     * (quotes respected).
     */
    private static String stripKeys(String fmt, Object[] args) {
        // depth counts open { or [ brackets. Quotes are recognised only inside them, and a
        // backslash inside quotes skips the next character. Example: "/a/b{%s %d}/c%d" with "x",
        // 1, 7 gives "/a/b/c7": the two key arguments are consumed but dropped, so later arguments
        // stay aligned.
        StringBuilder b = new StringBuilder();
        int depth = 0;
        int arg = 0;
        char quote = 0;
        for (int k = 0; k < fmt.length(); k++) {
            char ch = fmt.charAt(k);
            if (quote != 0) {
                if (ch == '\\') {
                    k++;
                } else if (ch == quote) {
                    quote = 0;
                }
            } else if (ch == '%' && k + 1 < fmt.length()) {
                char f = fmt.charAt(++k);
                // "%%" gives one '%' outside keys and uses no argument.
                if (f == '%') {
                    if (depth == 0) {
                        b.append('%');
                    }
                } else {
                    // Skips flags and width up to the conversion letter, so "%5d" takes one
                    // argument, just like "%d".
                    while (k < fmt.length() && !Character.isLetter(fmt.charAt(k))) {
                        k++;
                    }
                    // Conversions beyond the arguments given add nothing.
                    if (depth == 0 && args != null && arg < args.length) {
                        b.append(String.valueOf(args[arg]));
                    }
                    arg++;
                }
            } else if (depth > 0 && (ch == '"' || ch == '\'')) {
                quote = ch;
            } else if (ch == '{' || ch == '[') {
                depth++;
            } else if (ch == '}' || ch == ']') {
                depth--;
            } else if (depth == 0) {
                b.append(ch);
            }
        }
        return b.toString();
    }

    /**
     * @param parent a node
     * @param nsHash namespace hash of the child (0 = any)
     * @param tagHash tag hash of the child
     * @return the child node, or null
     */
    public CSNode findCSNode(CSNode parent, int nsHash, int tagHash) {
        // nsHash 0 matches any namespace, and the first child in order wins.
        if (parent == null) {
            return null;
        }
        for (CSNode c : parent.getChildren()) {
            if (c.getTagHash() == tagHash && (nsHash == 0 || c.getNSHash() == nsHash)) {
                return c;
            }
        }
        return null;
    }

    /**
     * @return all loaded schemas
     */
    public List<CSSchema> getLoadedSchemas() {
        // A read-only view of the same list, not a copy.
        return Collections.unmodifiableList(schemas);
    }

    /**
     * @param mountIdGetter gives the mount id of a path; null for none
     * @param path a path
     * @return the mount id of the path (empty outside mount points)
     */
    public List<String> getMountId(MountIdInterface mountIdGetter, ConfPath path)
        throws ConfException, IOException {
        // Without a getter, every path is outside mount points; a fresh empty list is returned
        // each time.
        if (mountIdGetter == null) {
            return new ArrayList<String>();
        }
        return mountIdGetter.getMountId(path);
    }

    /**
     * @param tup a mount id element as the daemon sends it
     * @return its string form: the elements joined with ","
     */
    public String convertMountId(ConfETuple tup) {
        // Longs print in decimal and other elements go through str(); a tuple of 5 and binary "r1"
        // gives "5,r1".
        StringBuilder b = new StringBuilder();
        ConfEObject[] e = tup.elements();
        for (int k = 0; k < e.length; k++) {
            if (k > 0) {
                b.append(',');
            }
            b.append(e[k] instanceof ConfELong ? Long.toString(((ConfELong) e[k]).longValue()) : str(e[k]));
        }
        return b.toString();
    }

    /**
     * Parses the string form of a value of a type.
     *
     * @param type the type
     * @param str the string
     * @return the value
     * @throws MaapiException if str is not a value of the type
     */
    public ConfValue stringToValue(CSType type, String str) throws MaapiException {
        // A null type or string is rejected up front rather than in each case.
        if (type == null || str == null) {
            throw new MaapiException("no type or no value");
        }
        try {
            // Leaf-list values are whitespace-separated: " 1  2 " gives two elements, an empty
            // string gives an empty list, and one bad element fails the whole value.
            if (type.shallowType == C_LIST) {
                List<ConfObject> l = new ArrayList<ConfObject>();
                for (String s : str.trim().split("\\s+")) {
                    if (!s.isEmpty()) {
                        l.add(stringToValue(type.listType, s));
                    }
                }
                return new ConfList(l.toArray(new ConfObject[0]));
            }
            // Members are tried in order and the first that parses wins, so for an int32-or-string
            // union "5" becomes an int32. The recursive call wraps every failure in
            // MaapiException, so any member's failure moves on to the next member.
            if (type.shallowType == C_UNION) {
                for (CSType m : type.members) {
                    try {
                        return stringToValue(m, str);
                    } catch (MaapiException e) {
                        // try the next member
                    }
                }
                throw new MaapiException("not a value of any union member");
            }
            // Datetimes are parsed by ConfDatetime itself, not through a term.
            if (type.shallowType == C_DATETIME) {
                return new ConfDatetime(str.trim());
            }
            // Other types are built as a term and decoded by ConfObject.decode(), and the result
            // is cast to ConfValue. Enumeration values also carry their type.
            ConfValue v = (ConfValue) ConfObject.decode(toTerm(type, str));
            if (v instanceof ConfEnumeration) {
                ((ConfEnumeration) v).setCSType(type);
            }
            return v;
        } catch (MaapiException e) {
            // Rethrown as is so that it is not wrapped twice. Number, Base64, cast and scale
            // errors are wrapped with the value and the type code.
            throw e;
        } catch (Exception e) {
            throw new MaapiException("bad value \"" + str + "\" for type " + type.shallowType
                                     + ": " + e.getMessage(), e);
        }
    }

    private ConfEObject toTerm(CSType type, String s) throws MaapiException {
        // Strings and buffers keep the untrimmed text; every other type parses v, the trimmed
        // text.
        String v = s.trim();
        switch (type.shallowType) {
        case C_XMLTAG:
            // The input text is ignored; an empty leaf's value is always the atom true.
            return new ConfEAtom("true");
        case C_STR:
        case C_BUF:
            return new ConfEBinary(s.getBytes(StandardCharsets.UTF_8));
        case C_INT8:
            // Each type's term pairs its own tag number with the value, but int32 goes as a bare
            // long. Bounds are inclusive: "127" fits int8, "128" fails.
            return tagged(1, new ConfELong(range(v, -128, 127)));
        case C_INT16:
            return tagged(2, new ConfELong(range(v, -32768, 32767)));
        case C_INT32:
            return new ConfELong(range(v, Integer.MIN_VALUE, Integer.MAX_VALUE));
        case C_INT64:
            return tagged(4, new ConfELong(Long.parseLong(v)));
        case C_UINT8:
            return tagged(5, new ConfELong(range(v, 0, 255)));
        case C_UINT16:
            return tagged(6, new ConfELong(range(v, 0, 65535)));
        case C_UINT32:
            return tagged(7, new ConfELong(range(v, 0, 4294967295L)));
        case C_UINT64: {
            // Negative values and values wider than 64 bits are rejected. Below 2^63 the value
            // goes as a long; from 2^63 up to 2^64-1 (bitLength 64) it goes as ConfEBig.
            BigInteger b = new BigInteger(v);
            if (b.signum() < 0 || b.bitLength() > 64) {
                throw new MaapiException("uint64 out of range");
            }
            return tagged(8, b.bitLength() < 64 ? new ConfELong(b.longValue()) : new ConfEBig(b));
        }
        case C_DOUBLE:
            // Double.parseDouble also accepts forms such as "NaN" and "1e3".
            return new ConfEDouble(Double.parseDouble(v));
        case C_BOOL:
            // Only lowercase true and false are accepted.
            if (!v.equals("true") && !v.equals("false")) {
                throw new MaapiException("not a boolean");
            }
            return new ConfEAtom(v);
        case C_ENUM_HASH:
            // Labels are matched exactly, and the first enum value with that label is sent.
            for (Map.Entry<Integer, String> e : type.enums.entrySet()) {
                if (e.getValue().equals(v)) {
                    return tagged(10, new ConfELong(e.getKey()));
                }
            }
            throw new MaapiException("no such enum value");
        case C_IPV4:
            return tagged(12, ints(ipv4(v)));
        case C_IPV6:
            return tagged(13, ints(ipv6(v)));
        case C_IPV4PREFIX:
        case C_IPV6PREFIX: {
            int sl = v.indexOf('/');
            if (sl < 0) {
                throw new MaapiException("no prefix length");
            }
            boolean four = type.shallowType == C_IPV4PREFIX;
            String a = v.substring(0, sl);
            return tagged(four ? 14 : 15, new ConfETuple(new ConfEObject[] {
                        ints(four ? ipv4(a) : ipv6(a)),
                        new ConfELong(range(v.substring(sl + 1), 0, four ? 32 : 128)) }));
        }
        case C_BINARY:
            // Basic Base64; invalid input throws IllegalArgumentException, which stringToValue()
            // wraps.
            return tagged(20, new ConfEBinary(Base64.getDecoder().decode(v)));
        case C_DECIMAL64: {
            // setScale without a rounding mode throws if digits would be lost: with 2 fraction
            // digits, "1.5" sends 150 and "1.234" fails. longValueExact fails if the unscaled
            // value does not fit in a long.
            BigDecimal d = new BigDecimal(v).setScale(type.fractionDigits);
            return tagged(43, new ConfETuple(new ConfEObject[] {
                        new ConfELong(d.unscaledValue().longValueExact()),
                        new ConfELong(type.fractionDigits) }));
        }
        case C_IDENTITYREF: {
            int c = v.indexOf(':');
            // "prefix:name" takes the namespace from the prefix, while a bare name uses the type's
            // base namespace. The name itself is looked up only in the global hash db.
            CSSchema ns = c > 0 ? findByPrefix(v.substring(0, c)) : findCSSchema(type.idNsHash);
            int tag = stringToHash(c > 0 ? v.substring(c + 1) : v);
            if (ns == null || tag == -1) {
                throw new MaapiException("unknown identity");
            }
            return tagged(11, new ConfETuple(new ConfEObject[] {
                        new ConfELong(ns.nsHash), new ConfELong(tag) }));
        }
        default:
            throw new MaapiException("unsupported type " + type.shallowType);
        }
    }

    private static ConfETuple tagged(int tag, ConfEObject v) {
        return new ConfETuple(new ConfEObject[] { new ConfELong(tag), v });
    }

    /**
     * Bounds are inclusive. Text that is not a long throws NumberFormatException, which
     * stringToValue() wraps.
     */
    private static long range(String s, long lo, long hi) throws MaapiException {
        long v = Long.parseLong(s.trim());
        if (v < lo || v > hi) {
            throw new MaapiException("value out of range");
        }
        return v;
    }

    private static ConfETuple ints(int[] parts) {
        ConfEObject[] e = new ConfEObject[parts.length];
        for (int k = 0; k < parts.length; k++) {
            e[k] = new ConfELong(parts[k]);
        }
        return new ConfETuple(e);
    }

    private static int[] ipv4(String s) throws MaapiException {
        // The -1 limit keeps trailing empty parts, so "1.2.3." has four parts and fails on the
        // empty one.
        String[] p = s.split("\\.", -1);
        if (p.length != 4) {
            throw new MaapiException("not an IPv4 address");
        }
        int[] r = new int[4];
        for (int k = 0; k < 4; k++) {
            r[k] = (int) range(p[k], 0, 255);
        }
        return r;
    }

    private static int[] ipv6(String s) throws MaapiException {
        // Requiring a colon and allowing only hex digits, colons and dots keeps host names away
        // from InetAddress.getByName().
        if (s.indexOf(':') < 0 || !s.matches("[0-9a-fA-F:.]+")) {
            throw new MaapiException("not an IPv6 address");
        }
        try {
            byte[] b = InetAddress.getByName(s).getAddress();
            if (b.length == 4) { // "::ffff:a.b.c.d" comes back as IPv4
                // Rebuilt as the 16-byte mapped form so the result always has eight groups.
                byte[] m = new byte[16];
                m[10] = m[11] = (byte) 0xff;
                System.arraycopy(b, 0, m, 12, 4);
                b = m;
            }
            if (b.length != 16) {
                throw new MaapiException("not an IPv6 address");
            }
            int[] r = new int[8];
            // Two bytes per group, high byte first: "::1" gives 0,0,0,0,0,0,0,1.
            for (int k = 0; k < 8; k++) {
                r[k] = ((b[2 * k] & 0xff) << 8) | (b[2 * k + 1] & 0xff);
            }
            return r;
        } catch (IOException e) {
            throw new MaapiException("not an IPv6 address", e);
        }
    }

    /**
     * Gives the string form of a value of a type.
     *
     * @param type the type
     * @param value the value
     * @return the string form (enumerations by label, identityrefs as
     * prefix:name), or null for a null value
     */
    public String valueToString(CSType type, ConfValue value) {
        if (value == null) {
            return null;
        }
        if (type == null) {
            return value.toString();
        }
        switch (type.shallowType) {
        case C_ENUM_HASH:
            if (value instanceof ConfEnumeration) {
                // An ordinal with no label falls back to toString().
                String label = type.enums.get(((ConfEnumeration) value).getOrdinalValue());
                if (label != null) {
                    return label;
                }
            }
            return value.toString();
        case C_IDENTITYREF: {
            // Expects the encoded term {tag, {nsHash, tagHash}}. Any other shape throws and falls
            // back to toString(), as does an unknown namespace or name.
            ConfEObject t = value.encode();
            try {
                ConfETuple in = (ConfETuple) ((ConfETuple) t).elementAt(1);
                CSSchema s = findCSSchema(i(in.elementAt(0)));
                String name = hashToString(i(in.elementAt(1)));
                if (s != null && name != null) {
                    return s.prefix + ":" + name;
                }
            } catch (RuntimeException e) {
                // not an identityref term
            }
            return value.toString();
        }
        case C_LIST:
            if (value instanceof ConfList) {
                // Joined with single spaces, the form stringToValue() splits on; elements that are
                // not ConfValues use toString().
                StringBuilder b = new StringBuilder();
                for (ConfObject o : ((ConfList) value).elements()) {
                    if (b.length() > 0) {
                        b.append(' ');
                    }
                    b.append(o instanceof ConfValue
                             ? valueToString(type.listType, (ConfValue) o) : o.toString());
                }
                return b.toString();
            }
            // A single value of a leaf-list type is formatted with the element type.
            return valueToString(type.listType, value);
        case C_UNION:
            // Only enumeration values get labels here, and only through the first enum member of
            // the union.
            if (value instanceof ConfEnumeration) {
                for (CSType m : type.members) {
                    if (m.shallowType == C_ENUM_HASH) {
                        return valueToString(m, value);
                    }
                }
            }
            return value.toString();
        default:
            return value.toString();
        }
    }

    /**
     * A loaded schema (one namespace).
     */
    public class CSSchema {
        private final int nsHash;
        private final String uri;
        private final String prefix;
        private final String id;
        /**
         * Filled by load() in the daemon's order; the first entry is the root node.
         */
        private final List<CSNode> tops = new ArrayList<CSNode>();

        CSSchema(int nsHash, String uri, String prefix, String id) {
            this.nsHash = nsHash;
            this.uri = uri;
            this.prefix = prefix;
            this.id = id;
        }

        /** @return the namespace string (the URI) */
        public String getNS() {
            return uri;
        }

        /** @return the namespace hash */
        public int getNSHash() {
            return nsHash;
        }

        /** @return the prefix */
        public String getPrefix() {
            return prefix;
        }

        /** @return the URI */
        public String getURI() {
            return uri;
        }

        /**
         * @return the first top-level node; its siblings are all top-level
         * nodes; null if the namespace has none
         */
        public CSNode getRootNode() {
            return tops.isEmpty() ? null : tops.get(0);
        }

        @Override
        public String toString() {
            return "CSSchema[" + prefix + "," + uri + "]";
        }
    }

    /**
     * A schema node.
     */
    public class CSNode {
        private final int tagHash;
        private final int nsHash;
        private final CSNodeInfo info;
        private final CSNode parent;
        private final List<CSNode> children;
        private final List<CSNode> siblings;
        private List<CSNode> keys;

        /**
         * @param tagHash tag hash
         * @param nsHash namespace hash
         * @param info node info
         * @param parent parent node, null at top level
         * @param children child nodes (null: none)
         * @param siblings the list of this node and its siblings (null: the
         *        parent's children)
         * @param keys the key leaves of a list (null: found from the info's key hashes)
         */
        public CSNode(int tagHash, int nsHash, CSNodeInfo info, CSNode parent,
                      List<CSNode> children, List<CSNode> siblings, List<CSNode> keys) {
            this.tagHash = tagHash;
            this.nsHash = nsHash;
            this.info = info;
            this.parent = parent;
            // The children list is kept, not copied, so nodes added to it later still show up;
            // decodeNode() relies on this.
            this.children = children == null ? new ArrayList<CSNode>() : children;
            this.siblings = siblings;
            this.keys = keys;
        }

        /** @return the tag name */
        public String getTag() {
            return hashToString(tagHash);
        }

        /** @return the tag hash */
        public int getTagHash() {
            return tagHash;
        }

        /** @return the namespace hash */
        public int getNSHash() {
            return nsHash;
        }

        /** @return the node info */
        public CSNodeInfo getNodeInfo() {
            return info;
        }

        /** @return the parent node, null at top level */
        public CSNode getParentNode() {
            return parent;
        }

        /** @return the child nodes (choices flattened; action params and results) */
        public List<CSNode> getChildren() {
            return children;
        }

        /** @return this node and its siblings */
        public List<CSNode> getSiblings() {
            if (siblings != null) {
                return siblings;
            }
            // At top level with no sibling list, a one-element list holding this node is returned.
            return parent == null ? Collections.singletonList(this) : parent.getChildren();
        }

        /** @return the key leaves of a list, null if not a list */
        public List<CSNode> getKeys() {
            // Resolved on the first call and cached; a key tag with no matching child leaves null
            // in its place.
            if (keys == null && info != null && info.keys != null) {
                List<CSNode> l = new ArrayList<CSNode>();
                for (int k : info.keys) {
                    l.add(findCSNode(this, 0, k));
                }
                keys = l;
            }
            return keys;
        }

        /** @return the value type; for a leaf-list, the element type */
        public CSType getType() {
            if (info == null || info.type == null) {
                return null;
            }
            return info.type.shallowType == C_LIST ? info.type.listType : info.type;
        }

        /** @return true if the node is a mount point */
        public boolean hasMountPoint() {
            // Read from the node options sent with the schema.
            return info != null && info.opts.contains("mount_point");
        }

        /** @return true if the node is an action */
        public boolean isAction() {
            return flag(IS_ACTION);
        }

        /** @return true if the node is an action input parameter */
        public boolean isActionParam() {
            return flag(IS_PARAM);
        }

        /** @return true if the node is an action output parameter */
        public boolean isActionResult() {
            return flag(IS_RESULT);
        }

        /** @return true if the node lies in a case */
        public boolean isCase() {
            return flag(IS_CASE);
        }

        /** @return true if the node is a container */
        public boolean isContainer() {
            return flag(IS_CONTAINER);
        }

        /** @return true if the node is a leaf of type empty */
        public boolean isEmptyLeaf() {
            // isLeaf() makes sure info and its type are non-null before the type code is read.
            return isLeaf() && info.type.shallowType == C_XMLTAG;
        }

        /** @return true if the node is a leaf */
        public boolean isLeaf() {
            // A leaf is any typed node that is not a leaf-list, container, list or action.
            return info != null && info.type != null && !isLeafList()
                && !isContainer() && !isList() && !isAction();
        }

        /** @return true if the node is a leaf-list */
        public boolean isLeafList() {
            return info != null && info.type != null && info.type.shallowType == C_LIST;
        }

        /** @return true if the node is a leafref leaf */
        public boolean isLeafref() {
            return info != null && info.opts.contains("leafref");
        }

        /** @return true if the node is a list */
        public boolean isList() {
            return flag(IS_LIST);
        }

        private boolean flag(int bit) {
            // No info means no flags.
            return info != null && (info.flags & bit) != 0;
        }

        @Override
        public String toString() {
            return "CSNode[" + getTag() + "]";
        }
    }

    /**
     * The schema properties of a node.
     */
    public class CSNodeInfo {
        private final int[] keys;
        private final int minOccurs;
        private final int maxOccurs;
        private final int shallowType;
        private final CSType type;
        private final List<CSChoice> choices;
        private final List<String> mountId;
        private final int flags;
        private final List<String> opts;

        /**
         * @param keys key tag hashes (lists), null otherwise
         * @param minOccurs minimum occurrences
         * @param maxOccurs maximum occurrences (-1 = unbounded)
         * @param shallowType the shallow type code
         * @param type the type (leaves), null otherwise
         * @param choices the choices directly under the node (null: none)
         * @param mountId the mount id of the node (null: none)
         * @param flags the node flags
         * @param opts node options such as "leafref" (null: none)
         */
        public CSNodeInfo(int[] keys, int minOccurs, int maxOccurs, int shallowType,
                          CSType type, List<CSChoice> choices, List<String> mountId,
                          int flags, List<String> opts) {
            this.keys = keys;
            this.minOccurs = minOccurs;
            this.maxOccurs = maxOccurs;
            this.shallowType = shallowType;
            this.type = type;
            // Null arguments become empty lists, so these getters never return null.
            this.choices = choices == null ? new ArrayList<CSChoice>() : choices;
            this.mountId = mountId == null ? new ArrayList<String>() : mountId;
            this.flags = flags;
            this.opts = opts == null ? new ArrayList<String>() : opts;
        }

        /** @return the key tag hashes, null if not a list */
        public int[] getKeys() {
            return keys;
        }

        /** @return the minimum occurrences */
        public int getMinOccurs() {
            return minOccurs;
        }

        /** @return the flag bits */
        public int getFlags() {
            return flags;
        }

        /** @return the shallow type code */
        public int getShallowType() {
            return shallowType;
        }

        /** @return the type, null if not a leaf or leaf-list */
        public CSType getType() {
            return type;
        }

        /** @return the choices directly under the node */
        public List<CSChoice> getChoices() {
            return choices;
        }

        /** @return the mount id of the node */
        public List<String> getMountId() {
            return mountId;
        }

        @Override
        public String toString() {
            return "CSNodeInfo[flags=" + flags + ",type=" + shallowType
                + ",min=" + minOccurs + ",max=" + maxOccurs + "]";
        }
    }

    /**
     * A value type.
     */
    public class CSType {
        private final int shallowType;
        private final CSType listType;
        private final Map<Integer, String> enums;
        private final List<CSType> members;
        private final int fractionDigits;
        /**
         * Not final, because decodeType() sets it after construction.
         */
        private int idNsHash;

        /**
         * @param shallowType the shallow type code
         * @param listType the element type of a leaf-list (null otherwise)
         * @param enums enumeration values to labels (null: none)
         * @param members union member types (null: none)
         * @param fractionDigits decimal64 fraction digits (null: 0)
         */
        public CSType(int shallowType, CSType listType, Map<Integer, String> enums,
                      List<CSType> members, Integer fractionDigits) {
            this.shallowType = shallowType;
            this.listType = listType;
            this.enums = enums == null ? new HashMap<Integer, String>() : enums;
            this.members = members == null ? new ArrayList<CSType>() : members;
            // Null fraction digits mean 0.
            this.fractionDigits = fractionDigits == null ? 0 : fractionDigits;
        }

        /** @return the element type of a leaf-list type, null otherwise */
        public CSType getListType() {
            return listType;
        }

        @Override
        public String toString() {
            return "CSType[" + shallowType + "]";
        }
    }

    /**
     * A choice.
     */
    public class CSChoice {
        private final int tagHash;
        private final int nsHash;
        private final CSNode parentNode;
        private final CSCase caseParent;
        private final List<CSCase> cases = new ArrayList<CSCase>();
        private CSCase defaultCase;

        CSChoice(int tagHash, int nsHash, CSNode parentNode, CSCase caseParent) {
            this.tagHash = tagHash;
            this.nsHash = nsHash;
            this.parentNode = parentNode;
            this.caseParent = caseParent;
        }

        /** @return the choice name */
        public String getTag() {
            return hashToString(tagHash);
        }

        /** @return the namespace hash */
        public int getNSHash() {
            return nsHash;
        }

        /** @return the namespace string (URI), null if unknown */
        public String getNS() {
            // Looked up on each call; null if no loaded schema has this hash.
            CSSchema s = findCSSchema(nsHash);
            return s == null ? null : s.getNS();
        }

        /** @return the cases */
        public List<CSCase> getCases() {
            return cases;
        }

        /** @return the default case, null if none */
        public CSCase getDefaultCase() {
            return defaultCase;
        }

        /** @return the case this choice lies in, null for a top choice */
        public CSCase getCaseParent() {
            return caseParent;
        }

        /** @return the data node the choice lies in */
        public CSNode getParentNode() {
            return parentNode;
        }

        @Override
        public String toString() {
            return "CSChoice[" + getTag() + "]";
        }
    }

    /**
     * A case of a choice.
     */
    public class CSCase {
        private final int tagHash;
        private final int nsHash;
        private final CSChoice parentChoice;
        private final List<CSNode> nodes = new ArrayList<CSNode>();
        private final List<CSChoice> choices = new ArrayList<CSChoice>();

        CSCase(int tagHash, int nsHash, CSChoice parentChoice) {
            this.tagHash = tagHash;
            this.nsHash = nsHash;
            this.parentChoice = parentChoice;
        }

        /** @return the case name */
        public String getTag() {
            return hashToString(tagHash);
        }

        /** @return the tag hash */
        public int getTagHash() {
            return tagHash;
        }

        /** @return the namespace hash */
        public int getNSHash() {
            return nsHash;
        }

        /** @return the data nodes in the case (nested choices' nodes included) */
        public List<CSNode> getNodes() {
            return nodes;
        }

        /** @return the choices directly in the case */
        public List<CSChoice> getChoices() {
            return choices;
        }

        /** @return the choice this case belongs to */
        public CSChoice getParentChoice() {
            return parentChoice;
        }

        @Override
        public String toString() {
            return "CSCase[" + getTag() + "]";
        }
    }

    /**
     * The namespace map of a mount id: prefixes and XML namespaces to
     * namespace strings.
     */
    public class CSMNsMap {
        private final List<String> mountId;
        private final Map<String, String> byPrefix = new HashMap<String, String>();
        private final Map<String, String> byXmlNs = new HashMap<String, String>();

        CSMNsMap(List<String> mountId) {
            this.mountId = mountId;
        }

        void add(String prefix, String ns, String xmlns) {
            // A later entry with the same prefix or XML namespace replaces the earlier one.
            byPrefix.put(prefix, ns);
            byXmlNs.put(xmlns, ns);
        }

        /** @return the namespace of a prefix, null if none */
        public String getNSByPrefix(String prefix) {
            return byPrefix.get(prefix);
        }

        /** @return the namespace of an XML namespace, null if none */
        public String getNSByXmlNs(String xmlns) {
            return byXmlNs.get(xmlns);
        }

        /** @return all namespaces of the map */
        public Collection<String> getAllMNs() {
            // A live view of the XML-namespace map's values; a namespace reached from several XML
            // namespaces appears once for each.
            return byXmlNs.values();
        }
    }
}
