package com.ralnetra.dp;

/**
 * The context of a DB callback (lock, unlock, candidate operations...):
 * the user session that made the request.
 */
public class DpDbContext {

    private final DpUserInfo uinfo;

    /**
     * @param uinfo the user session of the request (may be null)
     */
    public DpDbContext(DpUserInfo uinfo) {
        this.uinfo = uinfo;
    }

    /**
     * @return the user session of the request, or null
     */
    public DpUserInfo getUserInfo() {
        return uinfo;
    }

    @Override
    public String toString() {
        // A request without a session prints "uinfo=null" here instead of throwing.
        return "DpDbContext[uinfo=" + uinfo + "]";
    }
}
