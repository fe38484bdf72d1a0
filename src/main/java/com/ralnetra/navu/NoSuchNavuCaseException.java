/*
 * Reports a missing case within a choice. The message gives the choice's name and every case tag
 * it has, one per line; mk gathers those tags from the choice's cases.
 */
package com.ralnetra.navu;

import com.ralnetra.maapi.MaapiSchemas;

public class NoSuchNavuCaseException extends NavuException {

	private static final long serialVersionUID = -5213842185873365035L;

	public NoSuchNavuCaseException(NavuChoice navuChoice,String failureCaseName, String childrenMsg) {
		super(navuChoice.getName() + " has no case node \"" + failureCaseName + "\" \n possible cases: \n" + childrenMsg);
	}

	public static NoSuchNavuCaseException mk(NavuChoice choice,String errCaseName) {
		StringBuffer buf = new StringBuffer();
		for(MaapiSchemas.CSCase cAse : choice.cases) {
			buf.append(" case: \"" + cAse.getTag() + "\" \n");
		}
		return new NoSuchNavuCaseException(choice,errCaseName,buf.toString());
	}

}
