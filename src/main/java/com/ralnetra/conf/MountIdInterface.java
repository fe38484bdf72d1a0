package com.ralnetra.conf;

import java.io.IOException;
import java.util.List;

/**
 * Gives the mount id of a path below a mount point.
 */
public interface MountIdInterface {

    /**
     * Returns the mount id of a path.
     *
     * @param path the path
     * @return the mount id, or null when the path is not mounted
     * @throws ConfException if the daemon fails the request
     * @throws IOException if the connection fails
     */
    List<String> getMountId(ConfPath path) throws ConfException, IOException;

    /**
     * Tells whether the mount id is looked up by tag path.
     *
     * @return true if tag paths are accepted
     */
    boolean acceptTagPath();
}
