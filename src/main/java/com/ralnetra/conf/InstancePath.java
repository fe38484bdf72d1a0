package com.ralnetra.conf;

import com.ralnetra.cdb.Cdb;
import com.ralnetra.conf.gen.PathParser;
import com.ralnetra.maapi.Maapi;
import com.ralnetra.maapi.MaapiSchemas;
import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfEBinary;
import com.ralnetra.proto.ConfEList;
import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A path to a node in the configuration tree, held as a list of
 * {@link ConfTag} and {@link ConfKey} elements (topmost first).
 * <p>
 * A path string such as <code>/prefix:cont/list{k1 k2}/leaf</code> is
 * parsed with the loaded schemas (see {@link Maapi#getSchemas()}): each
 * element must exist in the schema, and each key value is typed by its
 * key leaf. Format directives <code>%s</code>, <code>%d</code> and
 * <code>%x</code> (a ConfKey or a ConfValue) take their values from the
 * arguments. A path without a leading '/' is relative (to the current
 * position of a session) and may contain "..".
 * <p>
 * When the path crosses a mount point and no {@link MountIdInterface} is
 * given, or when no schemas are loaded yet, parsing is deferred until
 * {@link #setMountIdGetter(MountIdInterface)} is called.
 */
public class InstancePath implements Serializable {
    private static final long serialVersionUID = 3547822064738761082L;
    private static final Logger LOGGER = LogManager.getLogger(InstancePath.class);

    /** The path elements, topmost first. */
    protected List<PathParser.PathElement> pl =
        new ArrayList<PathParser.PathElement>();

    /** True while parsing waits for schemas or a mount id getter. */
    protected boolean deferred = false;

    private transient MountIdInterface mountGetter;
    private List<String> latestMountId = new ArrayList<String>();
    private boolean rel = false;
    private String deferredFmt = null;
    private Object[] deferredArgs = null;

    /**
     * Create an empty absolute path.
     *
     * @param mountGetter mount id getter, may be null
     */
    protected InstancePath(MountIdInterface mountGetter) {
        this.mountGetter = mountGetter;
    }

    /**
     * Create a path from already parsed elements.
     *
     * @param mountGetter mount id getter, may be null
     * @param pl the elements, topmost first (used as is)
     */
    public InstancePath(MountIdInterface mountGetter,
                        List<PathParser.PathElement> pl) {
        this.mountGetter = mountGetter;
        if (pl instanceof ArrayList) {
            this.pl = pl;
        } else if (pl != null) {
            this.pl = new ArrayList<PathParser.PathElement>(pl);
        }
        this.rel = !this.pl.isEmpty() && this.pl.get(0).relative;
    }

    /**
     * Create a path from a UTF-8 path string in a binary.
     *
     * @param o the path string
     * @throws ConfException if the path does not parse
     */
    public InstancePath(ConfEBinary o) throws ConfException {
        this((MountIdInterface) null, o.stringValue());
    }

    /**
     * Create a path from a keypath list as the daemon sends it
     * (leaf first, hashed tags and key tuples).
     *
     * @param o the keypath
     */
    public InstancePath(ConfEList o) {
        ConfObject[] kp;
        try {
            kp = ConfInternal.hk_keypath(o);
        } catch (ConfException e) {
            throw new IllegalArgumentException("bad keypath " + o, e);
        }
        setKP(kp);
    }

    /**
     * Create a path from a path string.
     *
     * @param fmt path string with optional %s, %d, %x directives
     * @param arguments format arguments
     * @throws ConfException if the path does not parse or names an
     *         unknown element
     */
    public InstancePath(String fmt, Object... arguments) throws ConfException {
        this((MountIdInterface) null, fmt, arguments);
    }

    /**
     * Create a path from a path string, using a Cdb to look up mount ids.
     *
     * @param cdb Cdb used as mount id getter
     * @param fmt path string
     * @param arguments format arguments
     * @throws ConfException if the path does not parse
     */
    public InstancePath(Cdb cdb, String fmt, Object... arguments)
        throws ConfException {
        this((MountIdInterface) cdb, fmt, arguments);
    }

    /**
     * Create a path from a path string.
     *
     * @param mountGetter mount id getter, may be null
     * @param fmt path string
     * @param arguments format arguments
     * @throws ConfException if the path does not parse
     */
    public InstancePath(MountIdInterface mountGetter, String fmt,
                        Object... arguments) throws ConfException {
        this.mountGetter = mountGetter;
        parse(fmt, arguments);
    }

    /**
     * Create a path from a keypath array (leaf first).
     *
     * @param kp keypath, the topmost element last
     */
    public InstancePath(ConfObject[] kp) {
        setKP(kp);
    }

    /**
     * Create a path from a keypath array (leaf first).
     *
     * @param cdb Cdb used as mount id getter
     * @param kp keypath, the topmost element last
     */
    public InstancePath(Cdb cdb, ConfObject[] kp) {
        this((MountIdInterface) cdb, kp);
    }

    /**
     * Create a path from a keypath array (leaf first).
     *
     * @param mountGetter mount id getter, may be null
     * @param kp keypath, the topmost element last
     */
    public InstancePath(MountIdInterface mountGetter, ConfObject[] kp) {
        this.mountGetter = mountGetter;
        setKP(kp);
    }

    private void setKP(ConfObject[] kp) {
        pl = new ArrayList<PathParser.PathElement>();
        if (kp != null) {
            for (int i = kp.length - 1; i >= 0; i--) {
                pl.add(new PathParser.PathElement(kp[i]));
            }
        }
    }

    // ------------------------------------------------------------ parsing

    private void parse(String fmt, Object[] arguments) throws ConfException {
        pl = new ArrayList<PathParser.PathElement>();
        latestMountId = new ArrayList<String>();
        deferred = false;
        deferredFmt = null;
        deferredArgs = null;
        PathParser p = PathParser.parse(fmt, arguments);
        rel = !p.absolute;
        if (!appendSteps(p.steps, null)) {
            deferred = true;
            deferredFmt = fmt;
            deferredArgs = arguments;
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("parsing of \"" + fmt + "\" deferred");
            }
        }
    }

    /**
     * Parse a path segment (relative syntax) and append it to this path.
     *
     * @param part the segment, e.g. "leaf", "p:list{k}" or ".."
     * @param arguments format arguments for the segment, or null
     * @param pathNodes if not null, the schema nodes resolved for the
     *        appended elements are added to it
     * @throws ConfException if the segment does not parse or names an
     *         unknown element
     */
    protected void parseAppend(String part, Object[] arguments,
                               List<MaapiSchemas.CSNode> pathNodes)
        throws ConfException {
        if (deferred) {
            deferredFmt = deferredFmt + "/" + part;
            deferredArgs = concat(deferredArgs, arguments);
            return;
        }
        String before = toString().replace("%", "%%");
        PathParser p = PathParser.parse(part, arguments);
        if (pl.isEmpty() && p.absolute) {
            rel = false;
        }
        if (!appendSteps(p.steps, pathNodes)) {
            deferred = true;
            deferredFmt = (before.endsWith("/") ? before : before + "/") + part;
            deferredArgs = arguments;
        }
    }

    private static Object[] concat(Object[] a, Object[] b) {
        if (a == null || a.length == 0) {
            return b;
        }
        if (b == null || b.length == 0) {
            return a;
        }
        Object[] r = new Object[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private void add(ConfObject term) {
        pl.add(new PathParser.PathElement(term, rel && pl.isEmpty()));
    }

    private void popElement() {
        ConfObject last = pl.remove(pl.size() - 1).term;
        if ((last instanceof ConfKey || last instanceof ConfList) && !pl.isEmpty()) {
            pl.remove(pl.size() - 1);
        }
    }

    private static boolean isUp(ConfObject o) {
        return o instanceof ConfTag && "..".equals(((ConfTag) o).getTag());
    }

    /**
     * Resolve parsed steps and append them to pl.
     *
     * @return false if parsing must be deferred
     */
    private boolean appendSteps(List<PathParser.Step> steps,
                                List<MaapiSchemas.CSNode> pathNodes)
        throws ConfException {
        if (steps.isEmpty()) {
            return true;
        }
        MaapiSchemas sch = Maapi.getSchemas();
        if (sch == null) {
            return false;
        }
        boolean schemaMode = !rel;
        MaapiSchemas.CSNode parent = null;
        if (schemaMode && !pl.isEmpty()) {
            parent = walk(sch, pl);
            if (parent == null) {
                schemaMode = false;
            } else if (parent.hasMountPoint() && !fetchMountId()) {
                return false; // appending below a mount point
            }
        }
        for (int i = 0; i < steps.size(); i++) {
            PathParser.Step step = steps.get(i);
            if (step.up) {
                if (!pl.isEmpty() && !isUp(pl.get(pl.size() - 1).term)) {
                    popElement();
                    if (schemaMode) {
                        parent = pl.isEmpty() ? null : walk(sch, pl);
                    }
                } else if (rel) {
                    add(new ConfTag(".."));
                }
                continue;
            }
            if (step.name == null) {
                // a key on its own, e.g. a relative "{k}"
                add(mkKey(sch, step.key, schemaMode ? parent : null, "{}"));
                continue;
            }
            ConfNamespace nsObj = null;
            if (step.prefix != null) {
                nsObj = resolvePrefix(sch, step.prefix);
            }
            int tagHash = sch.stringToHash(step.name);
            if (tagHash < 0) {
                throw unknown(step.name);
            }
            MaapiSchemas.CSNode node = null;
            ConfTag tag;
            if (schemaMode) {
                if (parent == null) {
                    if (nsObj == null) {
                        nsObj = ConfNamespace.findNamespaceFromRootTag(step.name);
                        if (nsObj == null) {
                            throw unknown(step.name);
                        }
                    }
                    node = findTop(sch, nsObj.hash(), tagHash);
                } else {
                    node = findChild(sch, parent,
                                     nsObj != null ? nsObj.hash() : -1,
                                     tagHash);
                }
                if (node == null) {
                    throw unknown(step.name);
                }
                tag = new ConfTag(node.getNSHash(), step.name);
            } else {
                if (nsObj == null) {
                    nsObj = lastNamespace();
                }
                tag = new ConfTag(nsObj, step.name);
            }
            add(tag);
            if (step.key != null) {
                add(mkKey(sch, step.key, node, step.name));
            }
            if (step.index != null) { // positional "[N]": the list [N] on the wire
                add(new ConfList(new ConfObject[] {new ConfInt32(step.index)}));
            }
            if (node != null) {
                if (pathNodes != null) {
                    pathNodes.add(node);
                }
                if (node.hasMountPoint() && i < steps.size() - 1
                    && !fetchMountId()) {
                    return false;
                }
                parent = node;
            }
        }
        return true;
    }

    /**
     * Fetch the mount id of the mount point that pl ends at.
     *
     * @return false if there is no mount id getter (parsing is deferred)
     */
    private boolean fetchMountId() throws ConfException {
        if (mountGetter == null) {
            return false;
        }
        try {
            latestMountId = mountGetter.getMountId(
                new ConfPath(mountGetter,
                             new ArrayList<PathParser.PathElement>(pl)));
        } catch (IOException e) {
            throw new ConfException("cannot get mount id for " + this, e);
        }
        if (latestMountId == null) {
            latestMountId = new ArrayList<String>();
        }
        return true;
    }

    private ConfException unknown(String name) {
        return new ConfException("unknown element: " + name + " (in "
                                 + toString() + ")", ErrorCode.ERR_BADPATH);
    }

    private ConfNamespace lastNamespace() {
        for (int i = pl.size() - 1; i >= 0; i--) {
            ConfObject o = pl.get(i).term;
            if (o instanceof ConfTag && ((ConfTag) o).getConfNamespace() != null) {
                return ((ConfTag) o).getConfNamespace();
            }
        }
        return null;
    }

    private ConfNamespace resolvePrefix(MaapiSchemas sch, String prefix)
        throws ConfException {
        ConfNamespace ns = null;
        if (latestMountId != null && !latestMountId.isEmpty()) {
            MaapiSchemas.CSMNsMap m = sch.findCSMNsMap(latestMountId);
            if (m != null) {
                String uri = m.getNSByPrefix(prefix);
                if (uri != null) {
                    ns = ConfNamespace.findNamespace(uri, null);
                }
            }
        }
        if (ns == null) {
            ns = ConfNamespace.lookupNamespaceFromPrefix(prefix);
        }
        if (ns == null) {
            ns = ConfNamespace.findNamespace(prefix, null);
        }
        if (ns == null) {
            throw new ConfException("unknown namespace prefix: " + prefix,
                                    ErrorCode.ERR_BADPATH);
        }
        return ns;
    }

    private static MaapiSchemas.CSNode findTop(MaapiSchemas sch, int nsHash,
                                               int tagHash) {
        MaapiSchemas.CSSchema s = sch.findCSSchema(nsHash);
        if (s == null || s.getRootNode() == null) {
            return null;
        }
        MaapiSchemas.CSNode root = s.getRootNode();
        List<MaapiSchemas.CSNode> sibs = root.getSiblings();
        if (sibs == null) {
            return root.getTagHash() == tagHash ? root : null;
        }
        for (MaapiSchemas.CSNode n : sibs) {
            if (n.getTagHash() == tagHash && n.getNSHash() == nsHash) {
                return n;
            }
        }
        return null;
    }

    private static MaapiSchemas.CSNode findChild(MaapiSchemas sch,
                                                 MaapiSchemas.CSNode parent,
                                                 int nsHash, int tagHash) {
        if (nsHash != -1) {
            return sch.findCSNode(parent, nsHash, tagHash);
        }
        MaapiSchemas.CSNode n =
            sch.findCSNode(parent, parent.getNSHash(), tagHash);
        if (n == null && parent.getChildren() != null) {
            for (MaapiSchemas.CSNode c : parent.getChildren()) {
                if (c.getTagHash() == tagHash) {
                    return c;
                }
            }
        }
        return n;
    }

    /** Walk the schema along the tags of elems; null if not found. */
    private static MaapiSchemas.CSNode walk(MaapiSchemas sch,
                                            List<PathParser.PathElement> elems) {
        MaapiSchemas.CSNode node = null;
        for (PathParser.PathElement e : elems) {
            if (!(e.term instanceof ConfTag)) {
                continue;
            }
            ConfTag t = (ConfTag) e.term;
            if (isUp(t)) {
                return null;
            }
            int tag = t.getTagHash();
            if (tag <= 0 && t.getTag() != null) {
                tag = sch.stringToHash(t.getTag());
            }
            int ns = t.getNSHash();
            if (node == null) {
                if (ns == -1) {
                    return null;
                }
                node = findTop(sch, ns, tag);
            } else {
                node = findChild(sch, node, ns, tag);
            }
            if (node == null) {
                return null;
            }
        }
        return node;
    }

    private static MaapiSchemas.CSType elemType(MaapiSchemas.CSNode n) {
        MaapiSchemas.CSType t = n.getType();
        if (t != null && t.getListType() != null) {
            t = t.getListType();
        }
        return t;
    }

    private ConfKey mkKey(MaapiSchemas sch, List<Object> items,
                          MaapiSchemas.CSNode node, String name)
        throws ConfException {
        ConfObject[] vals = new ConfObject[items.size()];
        List<MaapiSchemas.CSType> types = new ArrayList<MaapiSchemas.CSType>();
        if (node != null) {
            if (node.isList()) {
                List<MaapiSchemas.CSNode> keys = node.getKeys();
                if (keys == null || keys.size() != items.size()) {
                    throw new ConfException("wrong number of keys for " + name
                                            + ": " + items,
                                            ErrorCode.ERR_BADPATH);
                }
                for (MaapiSchemas.CSNode k : keys) {
                    types.add(k.getType());
                }
            } else if (node.isLeafList()) {
                if (items.size() != 1) {
                    throw new ConfException("wrong number of keys for " + name
                                            + ": " + items,
                                            ErrorCode.ERR_BADPATH);
                }
                types.add(elemType(node));
            } else {
                throw new ConfException("element " + name + " is not a list",
                                        ErrorCode.ERR_BADPATH);
            }
        }
        for (int i = 0; i < vals.length; i++) {
            Object it = items.get(i);
            if (it instanceof ConfObject) {
                vals[i] = (ConfObject) it;
            } else if (types.isEmpty() || types.get(i) == null) {
                vals[i] = new ConfBuf((String) it);
            } else {
                vals[i] = sch.stringToValue(types.get(i), (String) it);
            }
        }
        return new ConfKey(vals);
    }

    // ------------------------------------------------------------ accessors

    /**
     * Check that parsing is complete.
     *
     * @throws AmbiguousNamespaceException if parsing is still deferred
     */
    protected void chkDeferred() {
        if (deferred) {
            throw new AmbiguousNamespaceException(
                "path is not complete, parsing is deferred until valid "
                + "MountIdInterface is supplied");
        }
    }

    private void retryDeferred() {
        if (deferred && Maapi.getSchemas() != null) {
            try {
                parse(deferredFmt, deferredArgs);
            } catch (ConfException e) {
                throw new AmbiguousNamespaceException(e.getMessage());
            }
        }
        chkDeferred();
    }

    /**
     * Encode this path as a keypath term: a list written leaf first, tags
     * as <code>[NsHash|TagHash]</code> where the namespace is given (the
     * topmost tag and each change of namespace) or as a bare TagHash,
     * keys as tuples of values, ".." as the atom '..'.
     *
     * @return the keypath term
     */
    public ConfEObject encode() {
        retryDeferred();
        int n = pl.size();
        if (n == 0) {
            return new ConfEList();
        }
        ConfEObject[] arr = new ConfEObject[n];
        int prevNs = -1;
        boolean first = true;
        for (int i = 0; i < n; i++) {
            ConfObject o = pl.get(i).term;
            ConfEObject e;
            if (isUp(o)) {
                e = new ConfEAtom("..");
            } else if (o instanceof ConfTag) {
                ConfTag t = (ConfTag) o;
                int tag = t.getTagHash();
                if (tag <= 0 && t.getTag() != null) {
                    tag = ConfNamespace.stringToHash(t.getTag());
                }
                int ns = t.getNSHash();
                if (ns != -1 && (first || ns != prevNs)) {
                    ConfEList l = new ConfEList(new ConfEObject[] {
                            new ConfELong(ConfTag.hashToLong(ns)),
                            new ConfELong(ConfTag.hashToLong(tag)) });
                    l.setProper(false);
                    e = l;
                } else {
                    e = new ConfELong(ConfTag.hashToLong(tag));
                }
                if (ns != -1) {
                    prevNs = ns;
                }
                first = false;
            } else {
                e = o.encode();
            }
            arr[n - 1 - i] = e;
        }
        return new ConfEList(arr);
    }

    /**
     * Get the keypath of this path: ConfTag and ConfKey elements, the
     * leaf first and the topmost tag last.
     *
     * @return the keypath
     */
    public ConfObject[] getKP() {
        retryDeferred();
        int n = pl.size();
        ConfObject[] kp = new ConfObject[n];
        for (int i = 0; i < n; i++) {
            kp[n - 1 - i] = pl.get(i).term;
        }
        return kp;
    }

    /**
     * @return the mount id found when the path was parsed (empty when the
     *         path is not below a mount point)
     */
    public List<String> getLatestMountId() {
        return latestMountId;
    }

    /**
     * @return the mount id getter, or null
     */
    public MountIdInterface getMountIdGetter() {
        return mountGetter;
    }

    /**
     * Set the mount id getter; a deferred path is parsed again with it.
     *
     * @param mountGetter the mount id getter
     * @throws ConfException if the deferred path does not parse
     */
    public void setMountIdGetter(MountIdInterface mountGetter)
        throws ConfException {
        this.mountGetter = mountGetter;
        if (deferred) {
            parse(deferredFmt, deferredArgs);
        }
    }

    /**
     * @return true if parsing waits for schemas or a mount id getter
     */
    public boolean isParsingDeferred() {
        return deferred;
    }

    /**
     * @return true if the path starts with a key, e.g. a relative "{k}"
     */
    public boolean isKey() {
        return !pl.isEmpty() && pl.get(0).term instanceof ConfKey;
    }

    /**
     * @return true if the path is relative (no leading '/')
     */
    public boolean isRel() {
        return rel;
    }

    /**
     * Get the schema node of the last tag of this path (the list node for
     * a path ending in a key).
     *
     * @return the schema node, or null if unknown
     */
    public MaapiSchemas.CSNode getCSNode() {
        MaapiSchemas sch = Maapi.getSchemas();
        if (sch == null || rel || deferred) {
            return null;
        }
        return walk(sch, pl);
    }

    /**
     * Get the path as a string, e.g. <code>/prefix:cont/list{k}/leaf</code>;
     * the prefix is written on the topmost tag and where the namespace
     * changes, key values are quoted where needed.
     *
     * @return the path string
     */
    @Override
    public String toString() {
        if (deferred) {
            return ConfInternal.substitute_percent(deferredFmt, deferredArgs);
        }
        StringBuilder sb = new StringBuilder();
        ConfNamespace prevNs = null;
        boolean first = true;
        for (PathParser.PathElement e : pl) {
            if (e.term instanceof ConfTag) {
                ConfTag t = (ConfTag) e.term;
                if (!first || !rel) {
                    sb.append('/');
                }
                sb.append(first ? t.toString((ConfNamespace) null)
                          : t.toString(prevNs));
                if (t.getConfNamespace() != null) {
                    prevNs = t.getConfNamespace();
                }
            } else if (e.term instanceof ConfList) {
                sb.append('[').append(e.term.toString()).append(']');
            } else {
                sb.append(e.term.toString());
            }
            first = false;
        }
        if (sb.length() == 0 && !rel) {
            return "/";
        }
        return sb.toString();
    }

    /**
     * Convert this path to an XPath expression naming the same node,
     * e.g. <code>/p:cont/p:list[p:name='k']/p:leaf</code>.
     *
     * @return the XPath string
     */
    public String toXPathString() {
        MaapiSchemas sch = Maapi.getSchemas();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pl.size(); i++) {
            ConfObject o = pl.get(i).term;
            if (o instanceof ConfTag) {
                ConfTag t = (ConfTag) o;
                if (i > 0 || !rel) {
                    sb.append('/');
                }
                if (t.getPrefix() != null && !isUp(t)) {
                    sb.append(t.getPrefix()).append(':');
                }
                sb.append(t.getTag() != null ? t.getTag()
                          : String.valueOf(t.getTagHash()));
                continue;
            }
            if (o instanceof ConfList) { // positional "[N]" counts from 0, XPath from 1
                sb.append('[').append(((ConfInt32) ((ConfList) o).get(0)).intValue() + 1)
                    .append(']');
                continue;
            }
            ConfKey key = (ConfKey) o;
            MaapiSchemas.CSNode listNode =
                (sch == null || rel) ? null : walk(sch, pl.subList(0, i));
            if (listNode != null && listNode.isLeafList()) {
                sb.append("[.=").append(xpathLiteral(key.elementAt(0)))
                    .append(']');
            } else if (listNode != null && listNode.getKeys() != null
                       && listNode.getKeys().size() == key.length()) {
                List<MaapiSchemas.CSNode> keys = listNode.getKeys();
                for (int j = 0; j < keys.size(); j++) {
                    MaapiSchemas.CSNode k = keys.get(j);
                    sb.append('[');
                    ConfNamespace kns =
                        ConfNamespace.findNamespace(k.getNSHash(), null);
                    if (kns != null) {
                        sb.append(kns.prefix()).append(':');
                    }
                    sb.append(k.getTag()).append('=')
                        .append(xpathLiteral(key.elementAt(j))).append(']');
                }
            } else {
                sb.append(key.toString());
            }
        }
        if (sb.length() == 0 && !rel) {
            return "/";
        }
        return sb.toString();
    }

    private static String xpathLiteral(ConfObject v) {
        String s = String.valueOf(v);
        if (s.indexOf('\'') < 0) {
            return "'" + s + "'";
        }
        if (s.indexOf('"') < 0) {
            return "\"" + s + "\"";
        }
        return "concat('" + s.replace("'", "', \"'\", '") + "')";
    }

    /**
     * Quote a key value for a path string. With strictQuotation the value
     * is always put in double quotes; otherwise only when it is empty or
     * contains white space, quotes, braces, brackets or a backslash.
     * Inside the quotes '"' and '\' are escaped with a backslash.
     *
     * @param s the value
     * @param strictQuotation always quote
     * @return the value, quoted if needed
     */
    public static String quoteString(String s, boolean strictQuotation) {
        if (s == null) {
            return null;
        }
        boolean need = strictQuotation || s.isEmpty();
        for (int i = 0; !need && i < s.length(); i++) {
            char c = s.charAt(i);
            need = Character.isWhitespace(c) || c == '"' || c == '\''
                || c == '{' || c == '}' || c == '[' || c == ']'
                || c == '\\';
        }
        if (!need) {
            return s;
        }
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                sb.append('\\');
            }
            sb.append(c);
        }
        return sb.append('"').toString();
    }
}
