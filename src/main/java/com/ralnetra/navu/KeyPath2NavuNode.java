/*
 * Turns a key path stored leaf first (element 0 is the deepest tag or key, the last element is the
 * root tag) into a typed NAVU node. The public getNode methods build a short-lived instance that
 * holds the schemas, the path and the context. The private getNode matches a format string and its
 * key arguments against the schema. It then builds the node's ancestors through getParent, getList
 * and getListOrListEntry, which recurse toward the root one path element at a time. When the path
 * does not match, it searches for the deepest part that does and reports the missing element
 * through an exception anchored on that node.
 */
package com.ralnetra.navu;

import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfKey;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.ConfTag;
import com.ralnetra.maapi.Maapi;
import com.ralnetra.maapi.MaapiSchemas;
import com.ralnetra.util.ArrayTool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class implements methods that convert from key paths to NavuNode
 * objects.
 */
public class KeyPath2NavuNode {
	private static Logger log = LogManager.getLogger(KeyPath2NavuNode.class);
    private MaapiSchemas sch;
    private ConfObject[] kp;
    private ConfPath pathObj;
    private NavuContext ctx;
    /**
     * Set by getNode before any getParent call; getParent reads its namespace hash when it reaches
     * the module root.
     */
    private ConfTag rootTag;

    /**
     * Wraps the raw array in a ConfPath that carries the context's mount id getter, so schema
     * lookups and path strings use the same mount resolution.
     */
    private KeyPath2NavuNode(ConfObject[] kp, NavuContext ctx) {
    	sch = Maapi.getSchemas();
        this.kp = kp;
        this.pathObj = new ConfPath(ctx.getMountIdInterface(), kp);
        this.ctx = ctx;
    }

    private KeyPath2NavuNode(ConfPath path, NavuContext ctx) throws ConfException {
    	sch = Maapi.getSchemas();
    	// A path whose parsing is deferred gets the context's mount id getter before getKP() is
    	// called on it.
    	if (path.isParsingDeferred()) {
    		path.setMountIdGetter(ctx.getMountIdInterface());
    	}
        this.kp = path.getKP();
        this.pathObj = path;
        this.ctx = ctx;        
    }
    
    /* Create a NAVU node from a keypath
     *
     * @param kp The keypath to convert to a NAVU node
     * @return a NAVU node, if it existed in the schema
     * @throws NavuException If there was problem parsing the keypath
     */
    public static NavuNode getNode(ConfObject[] kp,NavuContext ctx)
        throws ConfException {
        return new KeyPath2NavuNode(kp,ctx).getNode();
    }

    public static NavuNode getNode(ConfPath path,NavuContext ctx)
    	throws ConfException {
    	return new KeyPath2NavuNode(path,ctx).getNode();
    }

    private NavuNode getNode()
        throws ConfException {
        MaapiSchemas.CSNode resultnode;
        NavuNode node = null;
        // Because elements are ordered leaf first, the last element is the top-level tag, and it
        // must be a ConfTag.
        rootTag = (ConfTag) kp[kp.length-1];
        if (log.isDebugEnabled())
        	log.debug("rootTag=" + rootTag);
        
        // Without a namespace URI no schema can be searched. A path string with no colon fails for
        // lacking a prefix; otherwise the failure names the text up to and including the first
        // colon as the missing node.
        if (rootTag.getURI() == null) {
            String pathStr = pathObj.toString();
            int indexOf = pathStr.indexOf(":");

            if (indexOf == -1) {
                throw new NavuException(" getNavuNode() needs prefix in " + pathStr);
            }
            else {
                throw NoSuchNavuNodeException.mk(new NavuContainer(ctx),
                                                 null,
                                                 pathStr.substring(0,indexOf+1),
                                                 EnumSet.of(Verbosity.SHOW_PREFIX));
            }
        }

        // For example, kp = [name, {k1}, server, ex:sys], all in prefix ex, gives fmt
        // "/ex:sys/server{%x}/name" and arguments [{k1}].
        Formats fs = Formats.getFormats(kp);

        if (( resultnode =
              sch.findCSNode(pathObj.getMountIdGetter(), rootTag.getURI(),fs.fmt,fs.arguments))!=null) {
            NavuNodeInfo info = new NavuNodeInfo(resultnode);

            // cpy is the parent's path: the same array without its first, deepest element.
            ConfObject[] cpy = new ConfObject[kp.length-1];
            System.arraycopy(kp,1,cpy,0,cpy.length);

            if (info.isLeafList()) {
                // A path to a leaf-list value ends in {%x}: drop the value
                // argument and start the parent path after the value and
                // the leaf-list tag ([value, leaf-list, parent,...])
                if (fs.fmt.endsWith("{%x}")) {
                    fs.fmt = fs.fmt.substring(0,fs.fmt.length()-4);
                    Object[] arguments = fs.arguments;
                    fs.arguments  = new Object[arguments.length-1];
                    System.arraycopy(arguments,0,fs.arguments,0,fs.arguments.length);

                    cpy = new ConfObject[kp.length-2];
                    System.arraycopy(kp,2,cpy,0,cpy.length);
                }

                NavuNode parent = getParent(resultnode.getParentNode(),cpy);
                NavuLeafList nll;
                nll = new NavuLeafList(ctx,sch,resultnode,parent,fs);
                nll.refresh();
                node = nll;
            }

            else if (info.isLeaf()) {
                NavuNode parent = getParent(resultnode.getParentNode(),cpy);
                NavuLeaf nl = new NavuLeaf(ctx,sch,resultnode,parent,fs);
                nl.refresh();
                node = nl;
            }

            else if (info.isList()) {
                // Lists get the full path, because kp[0] decides between a keyed entry and the
                // whole list.
                node = getListOrListEntry(resultnode,kp);
            }
            else if (info.isContainer()) {

                NavuNode parent = getParent(resultnode.getParentNode(),cpy);
                NavuContainer nc;
                nc = new NavuContainer(ctx,resultnode,parent,fs);
                // If the parent resolved to a whole list, no key selects the entry, so the path is
                // rejected; the container is refreshed only after this check.
                if (parent.getInfo().isList()) {
                    NavuList ll = (NavuList)parent;
                    throw IllegalParentNavuNodeException.mk(pathObj.toString(),
                                                            resultnode,
                                                            ll);
                }
                nc.refresh();
                node = nc;
            }
            else if (info.isAction()) {
                NavuNode parent = getParent(resultnode.getParentNode(),cpy);
                NavuAction na = new NavuAction(ctx,resultnode,parent,fs);
                // Unlike the other kinds, an action gets no refresh() call.
                node = na;
            }
            // A schema node of none of these five kinds leaves node null.
            return node;
        }
        // With no schema match, elements are dropped from the deep end one at a time until the
        // remaining path toward the root resolves, keeping the last dropped element as the missing
        // one. With kp = [bad, server, ex:sys] where /ex:sys/server exists, the loop stops at i =
        // 1 and failureObj is bad.
        int i = 0;
        MaapiSchemas.CSNode rn = null;
        ConfObject[] subkp = null;
        ConfObject failureObj = null;
        while (i < kp.length) {
            subkp = ArrayTool.copyOfRange(kp, i, kp.length);
            ConfPath subPath = new ConfPath(subkp);
            subPath.setMountIdGetter(pathObj.getMountIdGetter());
            String strSubPath = subPath.toString();

            rn =
                sch.findCSNode(pathObj.getMountIdGetter(), rootTag.getURI(),strSubPath);
            if (rn != null) {
                break;
            }
            failureObj = kp[i++];
        }
        if (rn != null) {
            // Builds the deepest existing node recursively so the exception can report where the
            // path stopped.
            NavuNode subNavuNode = getNode(subkp, ctx);
            throw NoSuchNavuNodeException.mk(subNavuNode,
                                             null,failureObj.toString());
        }

        //Handle when top level does not exists
        NavuNode moduleNode = new NavuContainer(ctx).container(rootTag.getURI());
        if (moduleNode != null) {
            throw NoSuchNavuNodeException.mk(moduleNode,
                                             null,failureObj.toString());
        }
        throw NoSuchNavuNodeException.mk(new NavuContainer(ctx),
                                         null,
                                         failureObj.toString());
    }

    /**
     * Builds the NAVU node for schema node child at path kpx (leaf first) and, recursively, all
     * its ancestors, ending at a module root container when kpx runs out. Returns null for a
     * schema node kind it does not handle.
     */
    protected NavuNode getParent(MaapiSchemas.CSNode child,
                                 ConfObject[] kpx)
        throws NavuException
    {
        if (kpx.length == 0) {
            // An empty path means the root: a container for the root tag's module, with path
            // "/prefix:" and an empty container as its parent.
            MaapiSchemas.CSSchema schema = sch.findCSSchema(rootTag.getNSHash());
            NavuContainer nc =
                new NavuContainer(ctx,
                                  schema,
                                  new NavuContainer(),
                                  "/" + schema.getPrefix() + ":");
            nc.refresh();
            return nc;
        }

        // pkp is kpx less its deepest element; fs describes kpx itself and pfs the path one level
        // up.
        ConfObject[] pkp = new ConfObject[kpx.length-1];
        System.arraycopy(kpx,1,pkp,0,pkp.length);

        Formats fs = Formats.getFormats(kpx);
        Formats pfs = Formats.getFormats(pkp);

        NavuNodeInfo info = new NavuNodeInfo(child);
        if (info.isAction() || info.isContainer()) {
            NavuNode pn = getParent(child.getParentNode(),pkp);
            NavuContainer nc = new NavuContainer(ctx,child,pn,fs);
            nc.refresh();
            return nc;
        }

        if (info.isLeafList()) {
            NavuLeafList nll =
                new NavuLeafList(ctx,sch,child.getParentNode(),
                                 getParent(child.getParentNode(),pkp),pfs);
            nll.refresh();
            return nll;
        }
        if (info.isLeaf()) {
            NavuLeaf nl=
                new NavuLeaf(ctx,sch,child.getParentNode(),
                             getParent(child.getParentNode(),pkp),pfs);
            nl.refresh();
            return nl;
        }
        if (info.isList()) {
            // List ancestors keep the whole kpx so that a leading key selects an entry.
            return getListOrListEntry(child,kpx);
        }
        return null;
    }
    /**
     * kpx starts at the list's tag. The tag is dropped to find the list's parent, while the format
     * built from the whole kpx ends in the list's name.
     */
    protected NavuList getList(MaapiSchemas.CSNode node, ConfObject[] kpx)
        throws NavuException
    {
        ConfObject[] pkp = new ConfObject[kpx.length -1];
        System.arraycopy(kpx,1,pkp,0,pkp.length);
        NavuNode parent = getParent(node.getParentNode(),pkp);
        Formats fs = Formats.getFormats(kpx);
        return new NavuList(ctx,sch,node,parent,fs);
    }


    protected  NavuNode getListOrListEntry(MaapiSchemas.CSNode node, ConfObject[] kpx)
        throws NavuException {

        // A key at position 0 means the path names one entry: the key is stripped, the list is
        // built from the rest and the entry is looked up, and an unknown key throws. A tag means
        // the whole list, and any other object yields null.
        ConfObject o = kpx[0];
        NavuNode rnode = null;
        if (o instanceof ConfKey) {
            ConfKey key = (ConfKey)o;
            ConfObject[] pkp = new ConfObject[kpx.length-1];
            System.arraycopy(kpx,1,pkp,0,pkp.length);

            NavuList navuList = getList(node,pkp);
            rnode = navuList.elem(key);

            if (rnode == null) {
                throw NoSuchNavuNodeException.mk(navuList,key);
            }
        }
        else if (o instanceof ConfTag) {
            rnode = getList(node,kpx);
        }
        return rnode;
    }

    /**
     * Holds a path format plus its key arguments in root-to-leaf order, as passed to findCSNode
     * and the NAVU node constructors.
     */
    protected static class Formats {
        public String fmt;
        public Object[] arguments;

        public static Formats getFormats(ConfObject[] kpx)
        {
            Formats formats = new  Formats();

            ArrayList<ConfTag> fmtList = new ArrayList<ConfTag>();
            ArrayList<ConfKey> argList = new ArrayList<ConfKey>();

            // Each key must be followed by its list's tag. i is advanced past that tag, and the
            // tag's name gets "{%x}" so the key becomes the argument of that step.
            for(int i = 0; i < kpx.length; i++) {
                if (kpx[i] instanceof ConfKey) {
                    argList.add((ConfKey)kpx[i]);
                    ConfTag tag =
                        new ConfTag((((ConfTag) kpx[++i]).getPrefix()),
                                    ((ConfTag) kpx[i]).getTag() + "{%x}");
                    fmtList.add(tag);
                }
                else {
                    fmtList.add((ConfTag)kpx[i]);
                }
            }

            // Both lists were built leaf first; reversing puts them root first so the n-th {%x}
            // matches the n-th argument.
            Collections.reverse(fmtList);
            Collections.reverse(argList);

            formats.arguments = (argList.toArray(new ConfKey[0]));

            StringBuffer stb = new StringBuffer();
            String currPrefix="";
            for (ConfTag t : fmtList) {
                stb.append("/");
                String thisPrefix=t.getPrefix();
                // A prefix is written only where it differs from the last one written, so a path
                // staying in one namespace shows it once; tags with a null prefix get none.
                if (thisPrefix != null &&
                    !currPrefix.equals(thisPrefix)) {
                    currPrefix=thisPrefix;
                    stb.append(thisPrefix).append(":");
                }

                stb.append(t.getTag());
            }
            formats.fmt = stb.toString();
            return formats;
        }
    }
}
