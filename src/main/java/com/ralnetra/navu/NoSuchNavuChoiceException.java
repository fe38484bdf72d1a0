/*
 * Reports a missing choice under a container. The message gives the container's key path and every
 * choice name registered in its name2Choice map, one per line; mk collects those names.
 */
package com.ralnetra.navu;

import java.util.Set;

public class NoSuchNavuChoiceException extends NavuException {

	private static final long serialVersionUID = 6375645357821722880L;

	public NoSuchNavuChoiceException(NavuContainer surroundingContainer,String failureChoiceName, String childrenMsg) {
		super(surroundingContainer.getKeyPath() + " has no choice node \"" + failureChoiceName + "\" \n possible choices: \n" + childrenMsg);
	}

	public static NoSuchNavuChoiceException mk(NavuContainer node,String errChoiceName) {
		Set<String> keys = node.name2Choice.keySet();
		StringBuffer buf = new StringBuffer();
		for(String key : keys) {
			buf.append(" choice: \"" + key+ "\" \n");
		}
		return new NoSuchNavuChoiceException(node, errChoiceName, buf.toString());
	}

}
