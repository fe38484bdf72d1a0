package com.ralnetra.dp;

import com.ralnetra.conf.ConfObject;

/**
 * The context of an authentication callback: who tries to log in, how,
 * and from where.
 */
public class DpAuthContext {

    private final String method;
    private final String user;
    private final String password;
    private final ConfObject sourceAddress;
    private final String context;

    /**
     * @param method the authentication method (e.g. "password")
     * @param user the user name
     * @param password the password (or null)
     * @param sourceAddress the client's address (ConfIPv4/ConfIPv6), or null
     * @param context the client context (e.g. "cli", "netconf")
     */
    public DpAuthContext(String method, String user, String password,
                         ConfObject sourceAddress, String context) {
        // Values are stored as given, without checks, and password and sourceAddress may be null.
        // Every field is final, so none can be reassigned after construction.
        this.method = method;
        this.user = user;
        this.password = password;
        this.sourceAddress = sourceAddress;
        this.context = context;
    }

    /**
     * @return the authentication method
     */
    public String getMethod() {
        return method;
    }

    /**
     * @return the user name
     */
    public String getUserName() {
        return user;
    }

    /**
     * @return the password, or null
     */
    public String getPassword() {
        return password;
    }

    /**
     * @return the client's address, or null
     */
    public ConfObject getSourceAddress() {
        return sourceAddress;
    }

    /**
     * @return the client context
     */
    public String getContext() {
        return context;
    }

    @Override
    public String toString() {
        // The password is left out, so printing or logging the context never shows it.
        return "DpAuthContext[method=" + method + ", user=" + user
            + ", source=" + sourceAddress + ", context=" + context + "]";
    }
}
