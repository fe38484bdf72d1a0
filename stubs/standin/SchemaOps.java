// Stand-in for the daemon (not the daemon itself): answers the MAAPI
// schema-load requests from the stand-in's schema, in the term shapes
// MaapiSchemas.load reads.
package standin;

import static standin.Wire.bin;

import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfEList;
import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfETuple;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The schema-load ops of the MAAPI connection. */
public final class SchemaOps {

    // op codes and flags as in the library's maapi/MaapiProto
    static final int LOAD_HASH_DB = 231;
    static final int LOAD_ALL_NS = 232;
    static final int LOAD_NS_LIST = 253;
    static final int LOAD_MNS_MAPS = 264;
    static final int LOAD_SCHEMA_NODES = 1;
    static final int LOAD_SCHEMA_TYPES = 2;

    // node flag bits, as the library's NavuNodeInfo reads them
    static final int IS_LIST = 0x01;
    static final int IS_WRITE = 0x02;
    static final int IS_CDB = 0x04;
    static final int IS_ACTION = 0x08;
    static final int IS_PARAM = 0x10;
    static final int IS_RESULT = 0x20;
    static final int IS_NOTIF = 0x40;
    static final int IS_CASE = 0x80;
    static final int IS_CONTAINER = 0x100;
    static final int IS_WRITE_ALL = 0x1000;

    private SchemaOps() {
    }

    /** Answers r if it is a schema-load op; false (nothing written) for any other op. */
    public static boolean handle(Daemon d, Wire.Req r, OutputStream out) throws IOException {
        Schema s = d.schema;
        switch (r.op) {
        case LOAD_ALL_NS:
            Wire.reply(out, r.op, allNs(s));
            return true;
        case LOAD_HASH_DB:
            Wire.reply(out, r.op, hashDb(s));
            return true;
        case LOAD_NS_LIST:
            Wire.reply(out, r.op, nsList(s, r.term));
            return true;
        case LOAD_MNS_MAPS:
            Wire.reply(out, r.op, mnsMaps(s));
            return true;
        default:
            return false;
        }
    }

    private static ConfELong num(long v) {
        return new ConfELong(v);
    }

    private static ConfEList list(List<ConfEObject> l) {
        return new ConfEList(l.toArray(new ConfEObject[0]));
    }

    private static ConfEObject undef() {
        return new ConfEAtom("undefined");
    }

    /** [{NsHash, Uri, Prefix, ModuleName}] */
    static ConfEObject allNs(Schema s) {
        List<ConfEObject> l = new ArrayList<>();
        for (Schema.Module m : s.modules) {
            l.add(new ConfETuple(new ConfEObject[] {num(m.hash), bin(m.uri), bin(m.prefix), bin(m.name)}));
        }
        return list(l);
    }

    /** [{TagHash, Name}] */
    static ConfEObject hashDb(Schema s) {
        List<ConfEObject> l = new ArrayList<>();
        s.names.forEach((h, n) -> l.add(new ConfETuple(new ConfEObject[] {num(h), bin(n)})));
        return list(l);
    }

    /** {Flags, [NsHash]} -> [{NsHash, [Node]}] */
    static ConfEObject nsList(Schema s, ConfEObject req) {
        int flags = LOAD_SCHEMA_NODES | LOAD_SCHEMA_TYPES;
        Set<Integer> want = null;
        if (req instanceof ConfETuple) {
            ConfETuple t = (ConfETuple) req;
            flags = (int) ((ConfELong) t.elementAt(0)).longValue();
            if (t.elementAt(1) instanceof ConfEList) {
                want = new HashSet<>();
                ConfEObject[] e = ((ConfEList) t.elementAt(1)).elements();
                for (int i = 0; e != null && i < e.length; i++) {
                    want.add((int) ((ConfELong) e[i]).longValue());
                }
            }
        }
        boolean nodes = (flags & LOAD_SCHEMA_NODES) != 0;
        boolean types = (flags & LOAD_SCHEMA_TYPES) != 0;
        List<ConfEObject> l = new ArrayList<>();
        for (Schema.Module m : s.modules) {
            if (want != null && !want.contains(m.hash)) {
                continue;
            }
            List<ConfEObject> top = new ArrayList<>();
            if (nodes) {
                for (Schema.Node n : m.top) {
                    top.add(node(n, types));
                }
            }
            l.add(new ConfETuple(new ConfEObject[] {num(m.hash), list(top)}));
        }
        return list(l);
    }

    /** {TagHash, NsHash, Flags, MinOccurs, MaxOccurs, [KeyTagHash], Type|undefined, [Child], [Choice], [Opt]} */
    static ConfEObject node(Schema.Node n, boolean types) {
        List<ConfEObject> keys = new ArrayList<>();
        for (Schema.Node k : n.keys) {
            keys.add(num(k.tag));
        }
        List<ConfEObject> children = new ArrayList<>();
        for (Schema.Node c : n.dataChildren()) {
            children.add(node(c, types));
        }
        List<ConfEObject> choices = new ArrayList<>();
        for (Schema.Node c : n.children) {
            if (c.kind == Schema.Kind.CHOICE) {
                choices.add(choice(c));
            }
        }
        List<ConfEObject> opts = new ArrayList<>();
        if (n.type != null && n.type.target != null) {
            opts.add(new ConfEAtom("leafref"));
        }
        int min;
        int max = 1;
        switch (n.kind) {
        case LEAF:
            min = n.mandatory || isKey(n) ? 1 : 0;
            break;
        case CONTAINER:
            min = n.presence ? 0 : 1;
            break;
        case LIST:
        case LEAF_LIST:
            min = 0;
            max = -1;
            break;
        default:
            min = 0;
        }
        ConfEObject type = types && n.type != null ? type(n.type, n.kind == Schema.Kind.LEAF_LIST) : undef();
        return new ConfETuple(new ConfEObject[] {
            num(n.tag), num(n.ns), num(flags(n)), num(min), num(max), list(keys),
            type, list(children), list(choices), list(opts)});
    }

    private static boolean isKey(Schema.Node n) {
        Schema.Node p = n.dataParent();
        return p != null && p.keys.contains(n);
    }

    /** {TagHash, NsHash, DefaultCaseTagHash|undefined, [Case]} */
    static ConfEObject choice(Schema.Node ch) {
        List<ConfEObject> cases = new ArrayList<>();
        for (Schema.Node cs : ch.children) {
            List<ConfEObject> members = new ArrayList<>();
            for (Schema.Node m : cs.dataChildren()) {
                members.add(num(m.tag));
            }
            List<ConfEObject> sub = new ArrayList<>();
            for (Schema.Node c : cs.children) {
                if (c.kind == Schema.Kind.CHOICE) {
                    sub.add(choice(c));
                }
            }
            cases.add(new ConfETuple(new ConfEObject[] {num(cs.tag), num(cs.ns), list(members), list(sub)}));
        }
        ConfEObject def = ch.defaultValue == null ? undef() : num(Schema.hash(ch.defaultValue));
        return new ConfETuple(new ConfEObject[] {num(ch.tag), num(ch.ns), def, list(cases)});
    }

    /** {ShallowType, ListType|undefined, [{Value, Label}], FractionDigits, [MemberType], IdentityBase|undefined} */
    static ConfEObject type(Schema.Type t, boolean leafList) {
        if (leafList) {
            return new ConfETuple(new ConfEObject[] {
                num(31), type(t, false), list(new ArrayList<>()), num(0), list(new ArrayList<>()), undef()});
        }
        Schema.Type e = t.effective();
        List<ConfEObject> enums = new ArrayList<>();
        e.enums.forEach((label, v) -> enums.add(new ConfETuple(new ConfEObject[] {num(v), bin(label)})));
        List<ConfEObject> members = new ArrayList<>();
        if (e.name.equals("ip-address")) {
            members.add(type(new Schema.Type("ipv4-address"), false));
            members.add(type(new Schema.Type("ipv6-address"), false));
        }
        ConfEObject base = e.base == null ? undef()
            : new ConfETuple(new ConfEObject[] {num(e.base.module.hash), num(e.base.tag)});
        return new ConfETuple(new ConfEObject[] {
            num(shallow(e.name)), undef(), list(enums), num(e.fractionDigits), list(members), base});
    }

    /** The library's shallow type code of a schema type name. */
    static int shallow(String type) {
        switch (type) {
        case "empty": return 2;
        case "string": return 5;
        case "int8": return 6;
        case "int16": return 7;
        case "int32": return 8;
        case "int64": return 9;
        case "uint8": return 10;
        case "uint16": return 11;
        case "uint32": return 12;
        case "uint64": return 13;
        case "ipv4-address": return 15;
        case "ipv6-address": return 16;
        case "boolean": return 17;
        case "date-and-time": return 19;
        case "enumeration": return 28;
        case "ip-address": return 35;
        case "binary": return 39;
        case "ipv4-prefix": return 40;
        case "ipv6-prefix": return 41;
        case "decimal64": return 43;
        case "identityref": return 44;
        default: throw new IllegalArgumentException("no shallow type for " + type);
        }
    }

    /** The flag bits of a node. */
    static int flags(Schema.Node n) {
        int f = 0;
        boolean action = false;
        boolean notif = false;
        boolean callpoint = false;
        boolean inCase = false;
        for (Schema.Node p = n; p != null; p = p.parent) {
            action |= p.kind == Schema.Kind.ACTION || p.input || p.output;
            notif |= p.kind == Schema.Kind.NOTIFICATION;
            callpoint |= p.callpoint != null;
        }
        for (Schema.Node p = n.parent; p != null && p != n.dataParent(); p = p.parent) {
            inCase |= p.kind == Schema.Kind.CASE;
        }
        if (n.kind == Schema.Kind.LIST) {
            f |= IS_LIST;
        }
        if (n.kind == Schema.Kind.CONTAINER) {
            f |= IS_CONTAINER;
        }
        if (inCase) {
            f |= IS_CASE;
        }
        if (n.kind == Schema.Kind.ACTION) {
            f |= IS_ACTION;
        }
        if (n.input) {
            f |= IS_PARAM;
        }
        if (n.output) {
            f |= IS_RESULT;
        }
        if (notif) {
            f |= IS_NOTIF;
        }
        if (!action && !notif) {
            if (n.config) {
                f |= IS_WRITE;
                if (allConfig(n)) {
                    f |= IS_WRITE_ALL;
                }
            } else if (inService(n)) {
                f |= IS_WRITE_ALL; // plan/log data a service may write in its running transaction
            }
            if (!callpoint) {
                f |= IS_CDB;
            }
        }
        return f;
    }

    /** True for a node below an entry of a list with a servicepoint. */
    private static boolean inService(Schema.Node n) {
        for (Schema.Node p = n.dataParent(); p != null; p = p.dataParent()) {
            if (p.servicepoint != null) {
                return true;
            }
        }
        return false;
    }

    private static boolean allConfig(Schema.Node n) {
        if (!n.config) {
            return false;
        }
        for (Schema.Node c : n.dataChildren()) {
            if (c.kind != Schema.Kind.ACTION && !allConfig(c)) {
                return false;
            }
        }
        return true;
    }

    /** [{MountId:[binary], [{Prefix, Uri, XmlNs}]}]: the stand-in has only the global map (mount id []). */
    static ConfEObject mnsMaps(Schema s) {
        List<ConfEObject> l = new ArrayList<>();
        for (Schema.Module m : s.modules) {
            l.add(new ConfETuple(new ConfEObject[] {bin(m.prefix), bin(m.uri), bin(m.uri)}));
        }
        List<ConfEObject> maps = new ArrayList<>();
        maps.add(new ConfETuple(new ConfEObject[] {new ConfEList(), list(l)}));
        return list(maps);
    }
}
