package com.ralnetra.maapi;

import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.ConfResponse;
import com.ralnetra.conf.MountIdInterface;
import com.ralnetra.proto.ConfEList;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfETuple;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Looks up the mount id of a path through a MAAPI transaction
 * (MAAPI_GET_MOUNT_ID).
 */
public class MountIdCb implements MountIdInterface {
    private static final Logger LOGGER = LogManager.getLogger(MountIdCb.class);

    private final Maapi maapi;
    private final int th;

    /**
     * @param maapi the Maapi connection
     * @param th transaction handle, or -1
     */
    public MountIdCb(Maapi maapi, int th) {
        this.maapi = maapi;
        this.th = th;
    }

    /**
     * Get the mount ids of the mount points on a path.
     *
     * @param path the path
     * @return the mount ids; empty when the path is not below a mount point
     * @throws ConfException on an error from the daemon
     * @throws IOException on a communication error
     */
    @Override
    public List<String> getMountId(ConfPath path)
        throws ConfException, IOException {
        // The guard skips building the log string when debug logging is off.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("MAAPI_GET_MOUNT_ID " + path + " -->");
        }
        // The transaction handle, the relative-path flag and the encoded path all go in one
        // request.
        ConfResponse res = maapi.requestTerm(MaapiProto.MAAPI_GET_MOUNT_ID,
                                             th, path.isRel(), path.encode());
        if (res.error) {
            // An error reply is thrown with the path attached, so the failure names the path.
            throw MaapiException.mk(res, path);
        }
        List<String> ids = new ArrayList<String>();
        // Any reply term other than a list, or a list with no elements, yields an empty result
        // rather than an error.
        if (res.term instanceof ConfEList) {
            ConfEObject[] arr = ((ConfEList) res.term).elements();
            if (arr != null) {
                for (ConfEObject e : arr) {
                    // Each element must be a ConfETuple; any other element fails the cast with a
                    // ClassCastException.
                    ids.add(Maapi.getSchemas().convertMountId((ConfETuple) e));
                }
            }
        }
        return ids;
    }

    /**
     * @return false: mount points are looked up by path, not by tagpath
     */
    @Override
    public boolean acceptTagPath() {
        return false;
    }
}
