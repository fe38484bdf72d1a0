package com.ralnetra.dp;

import java.util.Arrays;

/**
 * The context of an authorization callback: the user session whose
 * access is checked and the user's groups.
 */
public class DpAuthorizationContext {

    private final DpUserInfo uinfo;
    private final String[] groups;

    /**
     * @param uinfo the user session
     * @param groups the groups the user is a member of
     */
    public DpAuthorizationContext(DpUserInfo uinfo, String[] groups) {
        this.uinfo = uinfo;
        // The array is stored as passed and getGroups() returns that same array, so changes made
        // through either reference are seen by both.
        this.groups = groups;
    }

    /**
     * @return the user session
     */
    public DpUserInfo getUserInfo() {
        return uinfo;
    }

    /**
     * @return the user's groups
     */
    public String[] getGroups() {
        return groups;
    }

    @Override
    public String toString() {
        return "DpAuthorizationContext[uinfo=" + uinfo
            + ", groups=" + Arrays.toString(groups) + "]";
    }
}
