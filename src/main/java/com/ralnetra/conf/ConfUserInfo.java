package com.ralnetra.conf;

import com.ralnetra.proto.ConfEBinary;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfETuple;

import java.nio.charset.StandardCharsets;

/**
 * A user session as the daemon describes it: the term
 * <tt>{Usid, &lt;&lt;User&gt;&gt;, &lt;&lt;Context&gt;&gt;, Proto, Ip}</tt>, where Ip is an IPv4
 * tuple <tt>{A,B,C,D}</tt>, an IPv6 tuple of eight groups, or any atom when there is no address.
 */
public class ConfUserInfo {

    private final int usid;

    private final String username;

    private final String context;

    private final int proto;

    private final ConfObject ipValue;

    /**
     * Decode a user session term.
     *
     * @param usess the term
     * @throws ConfException if the term does not have the user session shape
     */
    public ConfUserInfo(ConfETuple usess) throws ConfException {
        // Exactly five elements are required; null gets the same bad-term error.
        if (usess == null || usess.arity() != 5) {
            throw ConfValue.badTerm("user session", usess, null);
        }
        // Range checked against int so the cast cannot wrap; a larger integer raises ERR_BADTYPE.
        usid = (int) ConfValue.longValue(usess.elementAt(0), Integer.MIN_VALUE, Integer.MAX_VALUE);
        username = text(usess.elementAt(1));
        context = text(usess.elementAt(2));
        proto = (int) ConfValue.longValue(usess.elementAt(3), Integer.MIN_VALUE, Integer.MAX_VALUE);
        ConfEObject ip = usess.elementAt(4);
        // Decided by arity alone: four elements are read as IPv4 and eight as IPv6. Anything else,
        // such as the no-address atom, leaves the address null.
        if (ip instanceof ConfETuple && ((ConfETuple) ip).arity() == 4) {
            ipValue = new ConfIPv4(ip);
        } else if (ip instanceof ConfETuple && ((ConfETuple) ip).arity() == 8) {
            ipValue = new ConfIPv6(ip);
        } else {
            ipValue = null;
        }
    }

    private static String text(ConfEObject t) throws ConfException {
        if (!(t instanceof ConfEBinary)) {
            throw ConfValue.badTerm("user session string", t, null);
        }
        // User and context must be binaries and are decoded as UTF-8; any other term is a bad
        // term.
        return new String(((ConfEBinary) t).binaryValue(), StandardCharsets.UTF_8);
    }

    /**
     * Get the user name.
     *
     * @return user name
     */
    public String getUsername() {
        return username;
    }

    /**
     * Get the context (such as <tt>cli</tt>, <tt>netconf</tt>, <tt>system</tt>).
     *
     * @return context
     */
    public String getContext() {
        return context;
    }

    /**
     * Get the protocol number the user connected with.
     *
     * @return protocol
     */
    public int getProto() {
        return proto;
    }

    /**
     * Get the user session id.
     *
     * @return usid
     */
    public int getUsid() {
        return usid;
    }

    /**
     * Get the address the user connected from.
     *
     * @return a {@link ConfIPv4} or {@link ConfIPv6}, or null
     */
    public ConfObject getIpValue() {
        return ipValue;
    }
}
