// Stand-in for the daemon (not the daemon itself): the schema it serves, read
// from the plain data file schema.txt beside this file (its format is described
// at the top of that file).
package standin;

import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfEBig;
import com.ralnetra.proto.ConfEBinary;
import com.ralnetra.proto.ConfEList;
import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfETuple;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

/** The schema: modules, their node trees, identities, streams and nano-services. */
public final class Schema {

    /** Kinds of schema nodes. */
    public enum Kind { CONTAINER, LIST, LEAF, LEAF_LIST, CHOICE, CASE, ACTION, NOTIFICATION }

    /** A module (namespace). */
    public static final class Module {
        public final String name;
        public final String prefix;
        public final String uri;
        /** Namespace hash (hash of the URI). */
        public final int hash;
        /** Top-level nodes, augmenting nodes not included. */
        public final List<Node> top = new ArrayList<>();

        Module(String name, String prefix, String uri) {
            this.name = name;
            this.prefix = prefix;
            this.uri = uri;
            this.hash = hash(uri);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** An identity (for identityref values). */
    public static final class Identity {
        public final Module module;
        public final String name;
        /** Tag hash of the name. */
        public final int tag;
        /** The base identity, null if none. */
        public Identity base;
        String baseRef;

        Identity(Module module, String name) {
            this.module = module;
            this.name = name;
            this.tag = hash(name);
        }

        /** True if this identity is base or derives from it. */
        public boolean derivesFrom(Identity b) {
            for (Identity i = this; i != null; i = i.base) {
                if (i == b) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public String toString() {
            return module.prefix + ":" + name;
        }
    }

    /** A leaf type. */
    public static final class Type {
        /** Type name as in the schema file (string, uint16, enumeration, ...). */
        public final String name;
        /** Enumeration labels and their values, in order. */
        public final LinkedHashMap<String, Integer> enums = new LinkedHashMap<>();
        /** decimal64 fraction digits. */
        public int fractionDigits;
        /** identityref base. */
        public Identity base;
        /** leafref target leaf. */
        public Node target;
        String ref;
        Schema owner;

        Type(String name) {
            this.name = name;
        }

        /** The type values really have (a leafref's target type, else this). */
        public Type effective() {
            return target != null ? target.type.effective() : this;
        }

        /** Label of an enumeration value, null if none. */
        public String enumLabel(int value) {
            for (Map.Entry<String, Integer> e : enums.entrySet()) {
                if (e.getValue() == value) {
                    return e.getKey();
                }
            }
            return null;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /** A schema node. */
    public static final class Node {
        public final Kind kind;
        public final String name;
        /** The module the node belongs to (augmenting nodes: the augmenting module). */
        public final Module module;
        /** Namespace hash and tag hash. */
        public final int ns;
        public final int tag;
        /** Parent node (choice and case nodes included); null at top level. */
        public Node parent;
        /** Child nodes as written (choices hold cases, cases hold nodes). */
        public final List<Node> children = new ArrayList<>();
        /** List key leaves, in order (lists only). */
        public final List<Node> keys = new ArrayList<>();
        /** Leaf and leaf-list type. */
        public Type type;
        /** Default value as a string (leaves), default case name (choices); null if none. */
        public String defaultValue;
        public boolean mandatory;
        public boolean presence;
        public boolean orderedByUser;
        /** Action input parameter / output parameter. */
        public boolean input;
        public boolean output;
        /** config true (effective: false if an ancestor is config false). */
        public boolean config = true;
        public String callpoint;
        public String valpoint;
        public String actionpoint;
        public String servicepoint;
        String keyRef;

        Node(Kind kind, String name, Module module) {
            this.kind = kind;
            this.name = name;
            this.module = module;
            this.ns = module.hash;
            this.tag = hash(name);
        }

        /** Data children: children with choices and cases flattened away. */
        public List<Node> dataChildren() {
            List<Node> l = new ArrayList<>();
            for (Node c : children) {
                if (c.kind == Kind.CHOICE || c.kind == Kind.CASE) {
                    l.addAll(c.dataChildren());
                } else {
                    l.add(c);
                }
            }
            return l;
        }

        /** The data child with this tag hash (ns 0 = any namespace), through choices; null if none. */
        public Node child(int ns, int tag) {
            for (Node c : dataChildren()) {
                if (c.tag == tag && (ns == 0 || c.ns == ns)) {
                    return c;
                }
            }
            return null;
        }

        /** The data child with this name (through choices); null if none. */
        public Node child(String name) {
            for (Node c : dataChildren()) {
                if (c.name.equals(name)) {
                    return c;
                }
            }
            return null;
        }

        /** The nearest ancestor that is a data node (skips choice and case); null at top level. */
        public Node dataParent() {
            Node p = parent;
            while (p != null && (p.kind == Kind.CHOICE || p.kind == Kind.CASE)) {
                p = p.parent;
            }
            return p;
        }

        /** The case this node lies in directly (through no data node), null if none. */
        public Node inCase() {
            return parent != null && parent.kind == Kind.CASE ? parent : null;
        }

        /** The default value as a term, null if none. */
        public ConfEObject defaultTerm() {
            if (defaultValue == null || type == null) {
                return null;
            }
            return Schema.parse(type, defaultValue);
        }

        /** Path of names from the top, e.g. /t:sys/host/ip. */
        public String path() {
            Node p = dataParent();
            String me = (p == null || p.ns != ns ? module.prefix + ":" : "") + name;
            return (p == null ? "" : p.path()) + "/" + me;
        }

        @Override
        public String toString() {
            return kind + " " + path();
        }
    }

    /** A notification stream. */
    public static final class Stream {
        public final String name;
        public final boolean replay;

        Stream(String name, boolean replay) {
            this.name = name;
            this.replay = replay;
        }
    }

    /** A nano-service component: its type and its states in order. */
    public static final class Component {
        public final Identity type;
        public final List<Identity> states = new ArrayList<>();

        Component(Identity type) {
            this.type = type;
        }
    }

    /** Modules in file order. */
    public final List<Module> modules = new ArrayList<>();
    /** Identities of all modules. */
    public final List<Identity> identities = new ArrayList<>();
    /** Notification streams. */
    public final List<Stream> streams = new ArrayList<>();
    /** Nano-service components by servicepoint. */
    public final Map<String, List<Component>> nanoServices = new LinkedHashMap<>();
    /** The tag hash db: hash to name, for every node (choices and cases included) and identity. */
    public final Map<Integer, String> names = new LinkedHashMap<>();

    private final List<Object[]> augments = new ArrayList<>();
    private final List<String[]> nanoRefs = new ArrayList<>();

    private Schema() {
    }

    // ------------------------------------------------------------------
    // loading

    /** The tag hash of a name (and the namespace hash of a URI). */
    public static int hash(String name) {
        CRC32 c = new CRC32();
        c.update(name.getBytes(StandardCharsets.UTF_8));
        return (int) (c.getValue() & 0x3FFFFFFF);
    }

    /** Loads schema.txt: from the class path, else setting RALNETRA_SCHEMA, else stubs/standin/schema.txt. */
    public static Schema load() throws IOException {
        InputStream in = Schema.class.getResourceAsStream("schema.txt");
        if (in != null) {
            try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                return parse(r);
            }
        }
        String file = Daemon.setting("RALNETRA_SCHEMA", "stubs/standin/schema.txt");
        File f = new File(file);
        if (!f.exists()) {
            // run from a folder below the repository root
            File alt = new File("../stubs/standin/schema.txt");
            if (alt.exists()) {
                f = alt;
            }
        }
        return parse(new StringReader(new String(Files.readAllBytes(f.toPath()),
                                                  StandardCharsets.UTF_8)));
    }

    /** Parses a schema in the schema.txt format. */
    public static Schema parse(Reader reader) throws IOException {
        Schema s = new Schema();
        BufferedReader r = new BufferedReader(reader);
        List<Object> stack = new ArrayList<>();  // index = indent level
        Module mod = null;
        String line;
        int lineNo = 0;
        while ((line = r.readLine()) != null) {
            lineNo++;
            String t = line.trim();
            if (t.isEmpty() || t.startsWith("#")) {
                continue;
            }
            int ind = 0;
            while (line.charAt(ind) == ' ') {
                ind++;
            }
            if (ind % 2 != 0) {
                throw new IOException("schema line " + lineNo + ": odd indentation");
            }
            int level = ind / 2;
            String[] w = t.split("\\s+");
            Map<String, String> a = new HashMap<>();
            int first = (w[0].equals("input") || w[0].equals("output")) ? 1 : 2;
            for (int i = first; i < w.length; i++) {
                int eq = w[i].indexOf('=');
                a.put(eq < 0 ? w[i] : w[i].substring(0, eq), eq < 0 ? "" : w[i].substring(eq + 1));
            }
            while (stack.size() > level) {
                stack.remove(stack.size() - 1);
            }
            if (stack.size() != level) {
                throw new IOException("schema line " + lineNo + ": bad indentation");
            }
            Object parent = level == 0 ? null : stack.get(level - 1);
            Object made;
            try {
                if (w[0].equals("module")) {
                    mod = new Module(w[1], a.get("prefix"), a.get("uri"));
                    s.modules.add(mod);
                    made = mod;
                } else {
                    made = s.statement(mod, parent, w, a);
                }
            } catch (RuntimeException e) {
                throw new IOException("schema line " + lineNo + ": " + e.getMessage(), e);
            }
            stack.add(made);
        }
        s.resolve();
        return s;
    }

    private Object statement(Module mod, Object parent, String[] w, Map<String, String> a) {
        String kw = w[0];
        switch (kw) {
        case "identity": {
            Identity id = new Identity(mod, w[1]);
            id.baseRef = a.get("base");
            identities.add(id);
            return id;
        }
        case "stream":
            streams.add(new Stream(w[1], "true".equals(a.get("replay"))));
            return w[1];
        case "augment": {
            Node holder = new Node(Kind.CONTAINER, "augment", mod);
            augments.add(new Object[] {w[1], holder});
            return holder;
        }
        case "nano-service":
            nanoServices.put(w[1], new ArrayList<>());
            return new String[] {w[1]};
        case "component": {
            String sp = ((String[]) parent)[0];
            nanoRefs.add(new String[] {sp, w[1], a.get("states")});
            return w[1];
        }
        case "input":
        case "output":
            return new Object[] {parent, kw};
        default:
            break;
        }
        Kind kind;
        switch (kw) {
        case "container": kind = Kind.CONTAINER; break;
        case "list": kind = Kind.LIST; break;
        case "leaf": kind = Kind.LEAF; break;
        case "leaf-list": kind = Kind.LEAF_LIST; break;
        case "choice": kind = Kind.CHOICE; break;
        case "case": kind = Kind.CASE; break;
        case "action": kind = Kind.ACTION; break;
        case "notification": kind = Kind.NOTIFICATION; break;
        default: throw new IllegalArgumentException("unknown statement " + kw);
        }
        Node n = new Node(kind, w[1], mod);
        if (a.containsKey("type")) {
            n.type = new Type(a.get("type"));
            n.type.owner = this;
            if (a.containsKey("enum")) {
                int next = 0;
                for (String e : a.get("enum").split(",")) {
                    int c = e.indexOf(':');
                    if (c > 0) {
                        next = Integer.parseInt(e.substring(c + 1));
                        e = e.substring(0, c);
                    }
                    n.type.enums.put(e, next++);
                }
            }
            if (a.containsKey("fraction-digits")) {
                n.type.fractionDigits = Integer.parseInt(a.get("fraction-digits"));
            }
            n.type.ref = a.containsKey("base") ? a.get("base") : a.get("path");
        }
        n.defaultValue = a.get("default");
        n.mandatory = a.containsKey("mandatory");
        n.presence = a.containsKey("presence");
        n.orderedByUser = "user".equals(a.get("ordered-by"));
        n.config = !"false".equals(a.get("config"));
        n.callpoint = a.get("callpoint");
        n.valpoint = a.get("valpoint");
        n.actionpoint = a.get("actionpoint");
        n.servicepoint = a.get("servicepoint");
        n.keyRef = a.get("key");
        if (parent == null || parent instanceof Module) {
            mod.top.add(n);
        } else if (parent instanceof Object[]) {
            Object[] io = (Object[]) parent;
            Node action = (Node) io[0];
            n.input = io[1].equals("input");
            n.output = !n.input;
            n.parent = action;
            action.children.add(n);
        } else {
            n.parent = (Node) parent;
            n.parent.children.add(n);
        }
        return n;
    }

    private void resolve() {
        for (Identity id : identities) {
            if (id.baseRef != null) {
                id.base = identity(id.module, id.baseRef);
            }
        }
        for (Object[] aug : augments) {
            Node target = find((String) aug[0]);
            if (target == null) {
                throw new IllegalStateException("augment target not found: " + aug[0]);
            }
            Node holder = (Node) aug[1];
            for (Node c : holder.children) {
                c.parent = target;
                target.children.add(c);
            }
        }
        for (String[] nr : nanoRefs) {
            Component c = new Component(identity(null, nr[1]));
            for (String st : nr[2].split(",")) {
                c.states.add(identity(null, st));
            }
            nanoServices.get(nr[0]).add(c);
        }
        for (Identity id : identities) {
            addName(id.tag, id.name);
        }
        for (Module m : modules) {
            for (Node n : m.top) {
                resolveNode(n, true);
            }
        }
    }

    private void resolveNode(Node n, boolean config) {
        n.config = n.config && config;
        addName(n.tag, n.name);
        if (n.keyRef != null) {
            for (String k : n.keyRef.split(",")) {
                Node kn = n.child(k);
                if (kn == null) {
                    throw new IllegalStateException("no key leaf " + k + " in " + n.name);
                }
                n.keys.add(kn);
            }
        }
        if (n.type != null && n.type.ref != null) {
            if (n.type.name.equals("identityref")) {
                n.type.base = identity(n.module, n.type.ref);
            } else if (n.type.name.equals("leafref")) {
                n.type.target = find(n.type.ref);
                if (n.type.target == null) {
                    throw new IllegalStateException("leafref target not found: " + n.type.ref);
                }
            }
        }
        for (Node c : n.children) {
            resolveNode(c, n.config);
        }
    }

    private void addName(int tag, String name) {
        String old = names.put(tag, name);
        if (old != null && !old.equals(name)) {
            throw new IllegalStateException("tag hash clash: " + old + " / " + name);
        }
    }

    private Identity identity(Module m, String ref) {
        int c = ref.indexOf(':');
        Module in = c > 0 ? module(ref.substring(0, c)) : m;
        String name = c > 0 ? ref.substring(c + 1) : ref;
        for (Identity id : identities) {
            if (id.name.equals(name) && (in == null || id.module == in)) {
                return id;
            }
        }
        throw new IllegalStateException("unknown identity " + ref);
    }

    // ------------------------------------------------------------------
    // lookups

    /** The module with this prefix or name; null if none. */
    public Module module(String prefixOrName) {
        for (Module m : modules) {
            if (m.prefix.equals(prefixOrName) || m.name.equals(prefixOrName)) {
                return m;
            }
        }
        return null;
    }

    /** The module with this namespace hash; null if none. */
    public Module module(int nsHash) {
        for (Module m : modules) {
            if (m.hash == nsHash) {
                return m;
            }
        }
        return null;
    }

    /** The module with this URI; null if none. */
    public Module moduleByUri(String uri) {
        for (Module m : modules) {
            if (m.uri.equals(uri)) {
                return m;
            }
        }
        return null;
    }

    /** The name of a tag hash; null if unknown. */
    public String name(int tagHash) {
        return names.get(tagHash);
    }

    /** The top-level node with this tag (ns 0 = any namespace); null if none. */
    public Node top(int ns, int tag) {
        for (Module m : modules) {
            if (ns != 0 && m.hash != ns) {
                continue;
            }
            for (Node n : m.top) {
                if (n.tag == tag) {
                    return n;
                }
            }
        }
        return null;
    }

    /**
     * The node at a path of names: "/p:a/b/p2:c"; key predicates ({..} or [..]) are skipped.
     * An unprefixed first element is looked up in every module. Null if none.
     */
    public Node find(String path) {
        Node cur = null;
        for (String el : stripKeys(path).split("/")) {
            if (el.isEmpty()) {
                continue;
            }
            int c = el.indexOf(':');
            Module m = c > 0 ? module(el.substring(0, c)) : null;
            if (c > 0 && m == null) {
                return null;
            }
            int tag = hash(c > 0 ? el.substring(c + 1) : el);
            cur = cur == null ? top(m == null ? 0 : m.hash, tag) : cur.child(m == null ? 0 : m.hash, tag);
            if (cur == null) {
                return null;
            }
        }
        return cur;
    }

    /**
     * The node a keypath names (a ConfEList written leaf first, as InstancePath.encode() writes it:
     * tags as [Ns|Tag] / bare tag hash / [Prefix|Name] / bare name atom, keys as tuples). Null if none.
     */
    public Node resolve(ConfEObject keypath) {
        ConfEObject[] kp = ((ConfEList) keypath).elements();
        Node cur = null;
        if (kp == null) {
            return null;
        }
        for (int i = kp.length - 1; i >= 0; i--) {
            ConfEObject e = kp[i];
            if (e instanceof ConfETuple) {
                continue;
            }
            int ns = 0;
            int tag;
            if (e instanceof ConfEList) {
                ConfEObject[] p = ((ConfEList) e).elements();
                if (p[0] instanceof ConfEAtom) {
                    Module m = module(((ConfEAtom) p[0]).atomValue());
                    if (m == null) {
                        return null;
                    }
                    ns = m.hash;
                    tag = hash(((ConfEAtom) p[1]).atomValue());
                } else {
                    ns = (int) ((ConfELong) p[0]).longValue();
                    tag = (int) ((ConfELong) p[1]).longValue();
                }
            } else if (e instanceof ConfEAtom) {
                tag = hash(((ConfEAtom) e).atomValue());
            } else {
                tag = (int) ((ConfELong) e).longValue();
            }
            cur = cur == null ? top(ns, tag) : cur.child(ns, tag);
            if (cur == null) {
                return null;
            }
        }
        return cur;
    }

    /** All nodes (choice and case nodes included), depth first, in file order. */
    public List<Node> allNodes() {
        List<Node> l = new ArrayList<>();
        for (Module m : modules) {
            for (Node n : m.top) {
                collect(n, l);
            }
        }
        return l;
    }

    private static void collect(Node n, List<Node> l) {
        l.add(n);
        for (Node c : n.children) {
            collect(c, l);
        }
    }

    /** The identity with this namespace and tag hash; null if none. */
    public Identity identity(int ns, int tag) {
        for (Identity id : identities) {
            if (id.module.hash == ns && id.tag == tag) {
                return id;
            }
        }
        return null;
    }

    /** Removes {..} and [..] key predicates (quotes respected) from a path. */
    static String stripKeys(String path) {
        StringBuilder b = new StringBuilder();
        int depth = 0;
        char quote = 0;
        for (int i = 0; i < path.length(); i++) {
            char ch = path.charAt(i);
            if (quote != 0) {
                if (ch == '\\') {
                    i++;
                } else if (ch == quote) {
                    quote = 0;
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

    // ------------------------------------------------------------------
    // values: string <-> term (the terms of ConfObject.decode)

    private static final Pattern DT = Pattern.compile(
        "(\\d{4})-(\\d\\d)-(\\d\\d)T(\\d\\d):(\\d\\d):(\\d\\d)(?:\\.(\\d{1,6}))?"
        + "(Z|[+-]\\d\\d:\\d\\d)?");

    private static ConfETuple tagged(int tag, ConfEObject v) {
        return new ConfETuple(new ConfEObject[] {new ConfELong(tag), v});
    }

    private static ConfETuple tuple(ConfEObject... e) {
        return new ConfETuple(e);
    }

    /** The value term of a string for a type; IllegalArgumentException if the string is not a value of it. */
    public static ConfEObject parse(Type type, String s) {
        Type t = type.effective();
        try {
            switch (t.name) {
            case "string":
                return new ConfEBinary(s.getBytes(StandardCharsets.UTF_8));
            case "int8": return tagged(1, new ConfELong(range(s, -128, 127)));
            case "int16": return tagged(2, new ConfELong(range(s, -32768, 32767)));
            case "int32": return new ConfELong(range(s, Integer.MIN_VALUE, Integer.MAX_VALUE));
            case "int64": return tagged(4, new ConfELong(Long.parseLong(s.trim())));
            case "uint8": return tagged(5, new ConfELong(range(s, 0, 255)));
            case "uint16": return tagged(6, new ConfELong(range(s, 0, 65535)));
            case "uint32": return tagged(7, new ConfELong(range(s, 0, 4294967295L)));
            case "uint64": {
                BigInteger b = new BigInteger(s.trim());
                if (b.signum() < 0 || b.bitLength() > 64) {
                    throw new IllegalArgumentException("out of range");
                }
                return tagged(8, b.bitLength() < 64 ? new ConfELong(b.longValue()) : new ConfEBig(b));
            }
            case "boolean":
                if (!s.equals("true") && !s.equals("false")) {
                    throw new IllegalArgumentException("not a boolean");
                }
                return new ConfEAtom(s);
            case "empty":
                return new ConfEAtom("true");
            case "binary":
                return tagged(20, new ConfEBinary(Base64.getDecoder().decode(s.trim())));
            case "decimal64": {
                BigDecimal d = new BigDecimal(s.trim()).setScale(t.fractionDigits);
                return tagged(43, tuple(new ConfELong(d.unscaledValue().longValueExact()),
                                        new ConfELong(t.fractionDigits)));
            }
            case "enumeration": {
                Integer v = t.enums.get(s);
                if (v == null) {
                    throw new IllegalArgumentException("no such enum");
                }
                return tagged(10, new ConfELong(v));
            }
            case "ipv4-address":
                return tagged(12, ipTuple(ipv4(s)));
            case "ipv6-address":
                return tagged(13, ipTuple(ipv6(s)));
            case "ip-address":
                return s.indexOf(':') >= 0 ? tagged(13, ipTuple(ipv6(s))) : tagged(12, ipTuple(ipv4(s)));
            case "ipv4-prefix": {
                int sl = s.indexOf('/');
                return tagged(14, tuple(ipTuple(ipv4(s.substring(0, sl))),
                                        new ConfELong(range(s.substring(sl + 1), 0, 32))));
            }
            case "ipv6-prefix": {
                int sl = s.indexOf('/');
                return tagged(15, tuple(ipTuple(ipv6(s.substring(0, sl))),
                                        new ConfELong(range(s.substring(sl + 1), 0, 128))));
            }
            case "date-and-time":
                return dateTime(s);
            case "identityref":
                return identityref(t, s);
            default:
                throw new IllegalArgumentException("unknown type " + t.name);
            }
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("bad " + t.name + " value \"" + s + "\"", e);
        }
    }

    private static long range(String s, long lo, long hi) {
        long v = Long.parseLong(s.trim());
        if (v < lo || v > hi) {
            throw new IllegalArgumentException("out of range");
        }
        return v;
    }

    private static int[] ipv4(String s) {
        String[] p = s.trim().split("\\.", -1);
        if (p.length != 4) {
            throw new IllegalArgumentException("not an IPv4 address");
        }
        int[] r = new int[4];
        for (int i = 0; i < 4; i++) {
            r[i] = (int) range(p[i], 0, 255);
        }
        return r;
    }

    private static int[] ipv6(String s) {
        String a = s.trim();
        if (a.indexOf(':') < 0 || !a.matches("[0-9a-fA-F:.]+")) {
            throw new IllegalArgumentException("not an IPv6 address");
        }
        try {
            byte[] b = InetAddress.getByName(a).getAddress();
            if (b.length != 16) {
                throw new IllegalArgumentException("not an IPv6 address");
            }
            int[] r = new int[8];
            for (int i = 0; i < 8; i++) {
                r[i] = ((b[2 * i] & 0xff) << 8) | (b[2 * i + 1] & 0xff);
            }
            return r;
        } catch (IOException e) {
            throw new IllegalArgumentException("not an IPv6 address");
        }
    }

    private static ConfETuple ipTuple(int[] parts) {
        ConfEObject[] e = new ConfEObject[parts.length];
        for (int i = 0; i < parts.length; i++) {
            e[i] = new ConfELong(parts[i]);
        }
        return new ConfETuple(e);
    }

    private static ConfEObject dateTime(String s) {
        Matcher m = DT.matcher(s.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("not a date-and-time");
        }
        String frac = m.group(7) == null ? "0" : (m.group(7) + "00000").substring(0, 6);
        ConfEObject tz;
        ConfEObject tzMin;
        String z = m.group(8);
        if (z == null || z.equals("-00:00")) {
            tz = new ConfEList();
            tzMin = new ConfELong(0);
        } else if (z.equals("Z")) {
            tz = new ConfELong(0);
            tzMin = new ConfELong(0);
        } else {
            int h = Integer.parseInt(z.substring(1, 3));
            tz = new ConfELong(z.charAt(0) == '-' ? -h : h);
            tzMin = new ConfELong(Integer.parseInt(z.substring(4, 6)));
        }
        ConfEObject[] e = new ConfEObject[9];
        for (int i = 0; i < 6; i++) {
            e[i] = new ConfELong(Long.parseLong(m.group(i + 1)));
        }
        e[6] = new ConfELong(Long.parseLong(frac));
        e[7] = tz;
        e[8] = tzMin;
        return tagged(19, new ConfETuple(e));
    }

    private static ConfEObject identityref(Type t, String s) {
        int c = s.indexOf(':');
        String pfx = c > 0 ? s.substring(0, c) : null;
        String name = c > 0 ? s.substring(c + 1) : s;
        for (Identity id : t.owner.identities) {
            if (id.name.equals(name) && (pfx == null || id.module.prefix.equals(pfx))
                && id.derivesFrom(t.base) && id != t.base) {
                return tagged(11, tuple(new ConfELong(id.module.hash), new ConfELong(id.tag)));
            }
        }
        throw new IllegalArgumentException("no identity " + s + " derived from " + t.base);
    }

    /** The string form of a value term for a type (the inverse of parse). */
    public static String format(Type type, ConfEObject v) {
        Type t = type.effective();
        try {
            switch (t.name) {
            case "string":
                return new String(((ConfEBinary) v).binaryValue(), StandardCharsets.UTF_8);
            case "int32":
                return Long.toString(((ConfELong) v).longValue());
            case "boolean":
                return ((ConfEAtom) v).atomValue();
            case "empty":
                return "";
            default:
                break;
            }
            ConfETuple tu = (ConfETuple) v;
            ConfEObject x = tu.elementAt(1);
            switch (t.name) {
            case "int8": case "int16": case "int64":
            case "uint8": case "uint16": case "uint32":
                return Long.toString(((ConfELong) x).longValue());
            case "uint64":
                return x instanceof ConfEBig ? ((ConfEBig) x).bigValue().toString()
                    : Long.toString(((ConfELong) x).longValue());
            case "binary":
                return Base64.getEncoder().encodeToString(((ConfEBinary) x).binaryValue());
            case "decimal64": {
                ConfETuple d = (ConfETuple) x;
                return BigDecimal.valueOf(((ConfELong) d.elementAt(0)).longValue(),
                                          (int) ((ConfELong) d.elementAt(1)).longValue()).toPlainString();
            }
            case "enumeration":
                return t.enumLabel((int) ((ConfELong) x).longValue());
            case "ipv4-address": case "ipv6-address": case "ip-address":
                return ipString((ConfETuple) x);
            case "ipv4-prefix": case "ipv6-prefix": {
                ConfETuple p = (ConfETuple) x;
                return ipString((ConfETuple) p.elementAt(0)) + "/" + ((ConfELong) p.elementAt(1)).longValue();
            }
            case "date-and-time":
                return dateTimeString((ConfETuple) x);
            case "identityref": {
                ConfETuple p = (ConfETuple) x;
                Identity id = t.owner.identity((int) ((ConfELong) p.elementAt(0)).longValue(),
                                         (int) ((ConfELong) p.elementAt(1)).longValue());
                return id.toString();
            }
            default:
                throw new IllegalArgumentException("unknown type " + t.name);
            }
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("bad " + t.name + " term " + v, e);
        }
    }

    private static String ipString(ConfETuple t) {
        ConfEObject[] e = t.elements();
        StringBuilder b = new StringBuilder();
        if (e.length == 4) {
            for (int i = 0; i < 4; i++) {
                b.append(i > 0 ? "." : "").append(((ConfELong) e[i]).longValue());
            }
            return b.toString();
        }
        // IPv6 in the RFC 5952 form: the longest run (2+) of zero groups as "::"
        long[] g = new long[8];
        int best = -1;
        int bestLen = 1;
        for (int i = 0; i < 8; i++) {
            g[i] = ((ConfELong) e[i]).longValue();
        }
        for (int i = 0; i < 8; i++) {
            int j = i;
            while (j < 8 && g[j] == 0) {
                j++;
            }
            if (j - i > bestLen) {
                best = i;
                bestLen = j - i;
            }
        }
        for (int i = 0; i < 8; i++) {
            if (i == best) {
                b.append("::");
                i += bestLen - 1;
                continue;
            }
            if (b.length() > 0 && b.charAt(b.length() - 1) != ':') {
                b.append(':');
            }
            b.append(Long.toHexString(g[i]));
        }
        return b.toString();
    }

    private static String dateTimeString(ConfETuple t) {
        long[] f = new long[7];
        for (int i = 0; i < 7; i++) {
            f[i] = ((ConfELong) t.elementAt(i)).longValue();
        }
        String s = String.format("%04d-%02d-%02dT%02d:%02d:%02d.%06d", f[0], f[1], f[2], f[3], f[4], f[5], f[6]);
        ConfEObject tz = t.elementAt(7);
        if (!(tz instanceof ConfELong)) {
            return s + "-00:00";
        }
        long h = ((ConfELong) tz).longValue();
        long m = ((ConfELong) t.elementAt(8)).longValue();
        return s + (h < 0 ? "-" : "+") + String.format("%02d:%02d", Math.abs(h), m);
    }

    /** True if a value term is a value of the type. */
    public static boolean check(Type type, ConfEObject v) {
        if (v == null) {
            return false;
        }
        try {
            Type t = type.effective();
            String s = format(t, v);
            return s != null && parse(t, s).equals(v);
        } catch (RuntimeException e) {
            return false;
        }
    }
}
