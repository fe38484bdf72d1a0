package com.ralnetra.conf;

import com.ralnetra.cdb.Cdb;
import com.ralnetra.conf.gen.PathParser;
import com.ralnetra.maapi.Maapi;
import com.ralnetra.maapi.MaapiSchemas;
import com.ralnetra.maapi.MountIdCb;
import com.ralnetra.proto.ConfEBinary;
import com.ralnetra.proto.ConfEList;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Central concept for specifying objects in the configuration tree.
 * ConfPath is handled in parsed form. Obtain path components through
 * a List representation (#getKP) or construct path using the copy-append,
 * copy-pop mechanism.
 * <p>
 * Extends the {@link com.ralnetra.conf.InstancePath InstancePath} class with <i>move</i> operations.
 * <p>
 * Paths can be constructed using C-like printing conventions and parsed
 * fragments of data model instance identifiers using constructors.
 * They can also be manipulated by the <i>copyAppend</i> and
 * <i>copyPop</i> methods.
 * <p>
 * A path is either absolute or relative.
 */
public class ConfPath extends InstancePath {
    private static final long serialVersionUID = -8358206088923237500L;
    private static Logger LOGGER = LogManager.getLogger(ConfPath.class);

    protected ConfPath () {
        super((MountIdInterface) null);
    }

    public ConfPath(MountIdInterface mountGetter, List<PathParser.PathElement> pl) {
        super(mountGetter, pl);
    }

    /**
     * Create a ConfPath using a byte array containing a UTF-8
     * encoded path expression.
     * @param o Path in UTF-8 as an erlang ConfEBinary.
     * @exception com.ralnetra.conf.ConfException
     */
    public ConfPath(final ConfEBinary o) throws ConfException {
        super(o);
    }

    /**
     * Create a ConfPath from an erlang ConfEList instance.
     * @param o Path encoded as an erlang ConfEList.
     */
    public ConfPath(final ConfEList o) {
        super(o);
    }

    /**
     * Create a ConfPath from a path Format.
     * @param fmt Path string, follows Format semantics.
     * @param arguments Format arguments.
     * @exception ConfException
     */
    public ConfPath(final String fmt, final Object... arguments)
            throws ConfException {
        super(fmt,arguments);
    }

    /**
     * Create a ConfPath from a path Format.
     * @param cdb Cdb for lookup of mount point and namespace prefix from cx
     * @param fmt Path string, follows Format semantics.
     * @param arguments Format arguments.
     * @exception ConfException
     */
    public ConfPath(final Cdb cdb, final String fmt, final Object... arguments)
            throws ConfException {
        super( cdb,fmt,arguments);
    }

    /**
     * Create a ConfPath from a path Format.
     * @param maapi Maapi and transaction are used for looking up the name space
     * of the prefix and value for devices
     * @param tid maapiTransctionId
     * @param fmt Path string, follows Format semantics.
     * @param arguments Format arguments.
     * @exception ConfException
     */
    public ConfPath(final Maapi maapi, final int tid, final String fmt, final Object... arguments)
            throws ConfException {
        // Mount points are resolved through this Maapi session and transaction id.
        super(new MountIdCb(maapi, tid),fmt,arguments);
    }

    /**
     * Create a ConfPath from a path Format.
     * @param mountCb provides way of looking up mount point
     * @param fmt Path string, follows Format semantics.
     * @param arguments Format arguments.
     * @exception ConfException
     */
    public ConfPath(final MountIdInterface mountCb, final String fmt, final Object... arguments)
            throws ConfException {
        super(mountCb,fmt,arguments);
    }

    /**
     * Create a ConfPath from a list of ConfObjects. The last
     * (top level node) in the list must be in the first position in
     * the array. And the last term is a ConfTag.
     * @param kp array of ConfObjects.
     */
    public ConfPath(final ConfObject[] kp) {
        super(kp);
    }

    /**
     * Create a ConfPath from a list of ConfObjects. The last
     * (top level node) in the list must be in the first position in
     * the array. And the last term is a ConfTag.
     * @param cdb Cdb for lookup of mount point
     * @param kp array of ConfObjects.
     */
    public ConfPath(final Cdb cdb, final ConfObject[] kp) {
        super(cdb, kp);
    }

    /**
     * Create a ConfPath from a list of ConfObjects. The last
     * (top level node) in the list must be in the first position in
     * the array. And the last term is a ConfTag.
     * @param maapi Maapi and transaction are used for looking up the name space
     * of the prefix and value for devices
     * @param tid maapiTransctionId
     * @param kp array of ConfObjects.
     */
    public ConfPath(final Maapi maapi, final int tid, final ConfObject[] kp)
            throws ConfException {
        super(new MountIdCb(maapi, tid),kp);
    }

    /**
     * Create a ConfPath from a list of ConfObjects. The last
     * (top level node) in the list must be in the first position in
     * the array. And the last term is a ConfTag.
     * used for looking up the name space of the prefix and value for devices
     * @param mountCb provides way of looking up mount point
     * @param kp array of ConfObjects.
     */
    public ConfPath(final MountIdInterface mountCb, final ConfObject[] kp) {
        super(mountCb,kp);
    }

    public ConfPath(ConfPath confPath) {
        // The element list is copied, so appends and pops on the new path leave the original
        // alone. The PathElement objects themselves are shared.
        super(confPath.getMountIdGetter(), new ArrayList(confPath.pl));
    }

    public String toString() {
        return super.toString();
    }

    /**
     * Only the list is copied, and pl must be an ArrayList for the cast. A null pl stays null, and
     * the mount getter is shared.
     */
    public Object clone() {
        ArrayList<PathParser.PathElement> newpl = null;
        if (pl != null) {
            newpl =
                (ArrayList<PathParser.PathElement>)((ArrayList<PathParser.PathElement>)pl).clone();
        }
        return new ConfPath(getMountIdGetter(), newpl);
    }

    /**
     * Move operation. Appends the path segment to this path.
     * @param s String ConfPath segment.
     * @return this path.
     * @exception com.ralnetra.conf.ConfException
     */
    public ConfPath append(final String s) throws ConfException {
        return append(s, null);
    }

    public ConfPath append(final String s, List<MaapiSchemas.CSNode> pathNodes)
        throws ConfException {
        // A key-only segment needs the tag before it. The path must end in a ConfTag, or the cast
        // fails; an empty path throws IndexOutOfBoundsException.
        String part = s.trim();
        if (part.length() > 0 && part.charAt(0) == '{'
            && part.charAt(part.length() - 1) == '}') {
            // last elem is a tag if next elem is a key so
            // add previous tag to expression i.e {'str'} ->
            // a:str{'str'}
            ConfTag last = (ConfTag)popConfObject(pl);
            part = last.getPrefix() + ":" + last.getTag() + s;
        }
        // parseAppend changes pl in place, so append changes this path itself. Use copyAppend to
        // keep this path unchanged.
        parseAppend(part, null, pathNodes);

        return this;
    }

    /**
     * Copy and move operation. The path is copied and the
     * segment appended to the copy.
     *
     * @param s A String ConfPath expression.
     * @return ConfPath copy of this path appended with s
     * @exception com.ralnetra.conf.ConfException
     */
    public ConfPath copyAppend(final String s) throws ConfException {
        final ConfPath clone = (ConfPath)this.clone();
        return clone.append(s);
    }

    /**
     * Move operation. Rightmost term is chopped off, together with
     * its tag if the term is a key.
     */
    public void pop() throws ConfException {
        // A key is stored after its list tag, so removing a key also removes its tag; /a/b{k}
        // becomes /a. An empty path throws IndexOutOfBoundsException.
        final ConfObject maybeKey = popConfObject(pl);
        if (maybeKey instanceof ConfKey) {
            popConfObject(pl);
        }
    }

    /**
     * Copy and move operation. Rightmost term is chopped off. Used to
     * move backwards to a valid ConfPath prefix.
     * @return a copy of the path with the rightmost term
     * chopped off.
     */
    public ConfPath copyPop() throws ConfException {
        // The pops work on a new list, so this path keeps its elements. The same key-plus-tag rule
        // as pop applies.
        final List<PathParser.PathElement> parentPl = new ArrayList<PathParser.PathElement>();
        parentPl.addAll(pl);
        final ConfObject maybeKey = popConfObject(parentPl);
        if (maybeKey instanceof ConfKey) {
            popConfObject(parentPl);
        }
        final ConfPath parentPath = new ConfPath(getMountIdGetter(), parentPl);
        return parentPath;
    }

    /**
     * Convert this instance to an XPath string which refers to
     * the same node.
     * @return XPath string.
     */
    public String toXPathString() {
        return super.toXPathString();
    }

    protected void chkDeferred() {
        // deferred marks a path whose parsing is waiting for a usable MountIdInterface. Operations
        // that need the full path call this first.
        if(deferred) {
            throw new AmbiguousNamespaceException("ConfPath is not complete, parsing is deferred until valid MountIdInterface is supplied");
        }
    }

    /**
     * The list is a parameter rather than the field, so the same helper works on this path and on
     * copies. It returns the removed term.
     */
    protected ConfObject popConfObject(List<PathParser.PathElement> pl) {
        final int index = pl.size() - 1;
        if (index < 0)
            throw new IndexOutOfBoundsException();
        final PathParser.PathElement element = pl.get(index);
        pl.remove(index);
        return element.term;
    }

}
