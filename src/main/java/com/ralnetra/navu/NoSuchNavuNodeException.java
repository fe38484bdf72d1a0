/*
 * Builds the not-found error for a missing child node or list entry, with a message that lists the
 * parent's current children. A key path that cannot be read prints as null. A NavuException while
 * listing keeps the children already written. The exception keeps the parent so children() can
 * query it again later.
 */
package com.ralnetra.navu;

import com.ralnetra.conf.ConfKey;
import com.ralnetra.conf.ConfNamespace;

import java.util.Collection;
import java.util.EnumSet;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NoSuchNavuNodeException extends NavuException {

	private static final long serialVersionUID = 1148307944317866375L;

	private static final Logger log = LogManager.getLogger(NoSuchNavuNodeException.class);

	private NavuNode parentNode;

	public static NoSuchNavuNodeException mk(NavuNode node, String errKey) {
		return mk(node, null, errKey);
	}
	public static NoSuchNavuNodeException mk(NavuNode node, String errKey, EnumSet<Verbosity> verbosity) {
		return mk(node, null, errKey, verbosity);
	}
    public static NoSuchNavuNodeException mk(NavuNode node, String childType, String errKey) {
    	// Overloads without a verbosity show child names, and those without a child type leave it
    	// out of the message.
    	return mk(node, childType, errKey, EnumSet.of(Verbosity.SHOW_CHILD));
    }
	public static NoSuchNavuNodeException mk(NavuNode node, String childType, String errKey, EnumSet<Verbosity> verbosity) {
		String keyPath = null;
		Collection<NavuNode> children = null;
		try {
			keyPath = node.getKeyPath();
		} catch(Throwable ignore) {

		}
		StringBuffer buf = new StringBuffer();
		try {
			for(NavuNode child : node.children()) {
				buf.append("  "+ child.getClass().getSimpleName() + ": \"");
				if (verbosity.contains(Verbosity.SHOW_CHILD)) 
					buf.append(child.getName() + "\"");
				// Under the root of modules, each child name minus its last character is resolved
				// to a namespace. SHOW_PREFIX takes precedence over SHOW_URI, and with neither set
				// only a closing quote is added.
				if(node.getInfo().isRootOfModules()) {
					ConfNamespace ns = ConfNamespace.findNamespaceFromPrefix(
							node.getConfPath(), 
							node.context.getMountIdInterface(), 
							child.getName().substring(0, child.getName().length()-1));
					if (verbosity.contains(Verbosity.SHOW_PREFIX))
						buf.append("/"+ns.prefix() + ":");
					else if (verbosity.contains(Verbosity.SHOW_URI))
						buf.append(ns.uri());
					buf.append("\"");
				}
				buf.append("\n");
			}
		} catch (NavuException ignore) {
		}
		// children is still null here, so the message carries no count of children.
		return  new NoSuchNavuNodeException(
				keyPath,
				node, children, childType, 
				errKey,
				buf.toString());
	}
	public static NoSuchNavuNodeException mk(NavuList navuList, ConfKey key) {
		String keyPath = null;
		try {
			keyPath = navuList.getKeyPath();
		} catch(Throwable ignore) {

		}
		return  new NoSuchNavuNodeException(
				keyPath,
				navuList, key);
	}
	protected NoSuchNavuNodeException(String path, NavuNode parentNode, Collection<NavuNode> children, String childType, 
			String errorNodeName, String childrenMsg) {
		super(path + " has no child " + (childType == null  ? "" : childType + " ") +
				"node \"" + errorNodeName + "\" \n possible children " +
				(children != null ? "("+children.size()+")" : "") + ": \n" + childrenMsg);
		this.parentNode = parentNode;
	}
	public Collection<NavuNode> children() throws NavuException {
		// Reads the parent's children at call time rather than from the message.
		return this.parentNode.children();
	}

	protected NoSuchNavuNodeException(String path, NavuNode parentNode, ConfKey errorKey) {
		super(path + " has no element \"" + errorKey + "\" retrive possible elements using children() on this NoSuchNavuNodeException");
		this.parentNode  = parentNode;
	}

}
