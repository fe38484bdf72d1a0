package com.ralnetra.dp;

import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfUserInfo;
import com.ralnetra.proto.ConfETuple;

import java.util.Set;
import java.util.WeakHashMap;

/**
 * DpUserInfo User Information container
 *
 */
public class DpUserInfo {

    // Corresponds to the userinfo carrried by the data provider
    private ConfUserInfo uinfo;

    private String username;

    private String context;

    private ConfObject addr;

    private int usid;

    private int proto;

    /**
     * Keys are held weakly, so an entry disappears once its DpActionTrans is no longer reachable
     * elsewhere. The value is the action's index. WeakHashMap is not synchronized, so callers on
     * several threads must coordinate access.
     */
    private WeakHashMap<DpActionTrans, Integer> running_actions = new WeakHashMap<DpActionTrans, Integer>();

    /**
     * Creates a new DpUserInfo instance
     *
     * @param usess ConfETuple the userinfo to carry
     * @throws ConfException exception
     */
    public DpUserInfo(ConfETuple usess) throws ConfException {
        // Every field is read once, here. The getters return these values and do not consult uinfo
        // again.
        uinfo = new ConfUserInfo(usess);
        this.username = uinfo.getUsername();
        this.context = uinfo.getContext();
        this.proto = uinfo.getProto();
        this.usid = uinfo.getUsid();
        this.addr = uinfo.getIpValue();
    }

    /**
     * get the username
     *
     * @return String userName
     */
    public String getUserName() {
        return this.username;
    }

    /**
     * get the connection context
     *
     * @return String context
     */
    public String getContext() {
        return this.context;
    }

    /**
     * get the remote IP Address
     *
     * @return ConfObject, the ip address
     */
    public ConfObject getIPAddress() {
        return this.addr;
    }

    /**
     * get the user unique Session id, created by ConfD
     *
     * @return int, the user session id
     */
    public int getUserId() {
        return this.usid;
    }

    /**
     * get the connection protocol
     *
     * @return int, the connection protocol
     */
    public int getProtocol() {
        return this.proto;
    }

    /**
     * Retuns the UserInfo to a String
     *
     * @return String, the user info
     */
    @Override
    public String toString() {
        return new String("UserInfo[name=" + this.username + ",ctxt="
                + this.context + ",usid=" + this.usid + ",addr=" + this.addr
                + ",prot=" + this.proto + "]");
    }

    /**
     * The function used internally to retrieve DpActionTrans for the user.
     *
     * This function returns DpActionTrans associated with user session.
     * Return value can be array of zero size meaning that no actions are currently
     * associated with the user for which this DpUserInfo object was created.
     *
     * There is also possibility that this function returns list of
     * DpActionTrans objects but inbetween list was constructed and until
     * caller started iterating it some of them became stale.
     * This, however, can only happen if session is about to be terminated,
     * in which case iterating DpActionTrans objects will be useless.
     * @return DpActionTrans[] the list of current action to invalidate
     */
    protected DpActionTrans[] getRunningActionTrans() {
        Set<DpActionTrans> tmpSet = running_actions.keySet();
        if (tmpSet == null) {
            return new DpActionTrans[0];
        }
        // toArray returns a snapshot. Later adds and removes do not change an array already handed
        // out, and an empty map gives a zero-length array.
        return running_actions.keySet().toArray(new DpActionTrans[0]);
    }

    /**
     * The function used internally to remove DpActionTrans from internal list.
     *
     * @param actionTrans DpActionTrans to destroy
     */
    protected void removeRunningActionTrans(final DpActionTrans actionTrans) {
        running_actions.remove(actionTrans);
    }

    /**
     * The function used internally to add DpActionTrans to internal list.
     *
     * @param actionTrans DpActionTrans to add to list
     */
    protected void addRunningActionTrans(final DpActionTrans actionTrans) {
        // Adding an action that is already present only replaces its stored index.
        running_actions.put(actionTrans, actionTrans.index);
    }
}
