package com.ralnetra.navu;

import com.ralnetra.cdb.CdbSession;
import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfKey;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfPath;
import com.ralnetra.conf.ConfValue;
import com.ralnetra.maapi.MaapiSchemas;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Cursor to get Conf entries directly from CDB, bypass starting a Maapi session
 */
public class  NavuCursor{
    private static Logger LOGGER = LogManager.getLogger(NavuCursor.class);

    /**
     * Stays null until a constructor fills it; the CDB constructor always replaces it with a list,
     * even if reading then fails.
     */
    protected ArrayList<ConfKey> keys = null;

    /**
     * Cursor to get Conf entries using maapi
     * @param context where to take the cursor
     * @param node the node represented in the cursor
     * @param fmt keyPath format for reading the cursor
     * @param arguments to be applied to format
     */
    protected NavuCursor(NavuContext context, NavuNode node, String fmt, Object... arguments) throws NavuException {
        context.initMaapiCursor(this, node, fmt, arguments);
    }

    public NavuCursor(CdbSession cdbSession, NavuNode node, String fmt, Object... arguments) {
        initCdbCursor(cdbSession, node, fmt, arguments);
    }

    private void initCdbCursor(CdbSession cdbSession, NavuNode node, String fmt, Object... arguments) {
        try {
            // Created before any CDB call, so a later ConfException or IOException leaves an empty
            // or partly filled list rather than null.
            keys = new ArrayList<>();
            int numInstances = cdbSession.getNumberOfInstances(fmt, arguments);

            // A schema node that declares keys is read instance by instance, fetching each key
            // leaf by index, e.g. fmt + "[2]/" + tag.
            if (node.getInfo().getCsNode().getNodeInfo().getKeys() != null) { // if list get keys from cdb session

                for (int i = 0; i < numInstances; i++) {
                    ArrayList<ConfValue> keyList = new ArrayList<>();
                    int[] keyHashes = node.getInfo().getCsNode().getNodeInfo().getKeys();
                    // Key values follow the schema key order because the outer loop walks the key
                    // hashes; a key hash matching no child adds nothing.
                    for (int keyHash : keyHashes) {
                        for (MaapiSchemas.CSNode child : node.getInfo().getCsNode().getChildren()) {
                            if (child.getTagHash() == keyHash)
                                keyList.add(cdbSession.getElem(fmt + "[" + i + "]/" + child.getTag(), arguments));
                        }
                    }
                    this.keys.add(new ConfKey(keyList.toArray(new ConfObject[0])));
                }
            } else { // if list entry calculate key from keypath
                // No declared keys: enter each instance and take the first element of the first
                // key in the current path, which must be a ConfKey.
                for (int i = 0; i < numInstances; i++) {
                    cdbSession.cd(fmt + "[" + i + "]", arguments);
                    ConfObject[] path = cdbSession.getcwdPath();
                    this.keys.add(new ConfKey(((ConfKey) path[0]).elements()[0]));
                }
            }
        } catch (ConfException e) {
            try {
                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("Skipping \"" + new ConfPath(fmt, arguments).toString() + "\" try using NavuContext with Maapi! (" + e.getMessage() + ")");
            } catch (ConfException ee) {
                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("ConfPath error for " + fmt + "arg:" + Arrays.toString(arguments), ee); // We should always have a valid ConfPath;
            }
        } catch (IOException e) {
            // Logged and swallowed; the cursor still returns the keys read so far.
            LOGGER.fatal(e);
        }
    }

    /**
     * @return list of keys from list entry
     */
    public Iterable<ConfKey> getKeys() {
        return keys;
    }
}
