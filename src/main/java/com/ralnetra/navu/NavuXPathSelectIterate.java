/*
 * Runs an XPath query from a fixed start key path and hands each match, one at a time, to the
 * caller's NavuNodeSetIterate through a NavuXPathSelectResultSetIterate. Nothing is returned. The
 * caller steers the walk by calling nextNode or stopNode on the context it receives.
 */
package com.ralnetra.navu;

import com.ralnetra.maapi.MaapiXPathEvalTrace;
import com.ralnetra.maapi.XPathNodeIterateResultFlag;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NavuXPathSelectIterate {
    private Logger LOGGER = LogManager.getLogger(NavuXPathSelect.class);
    private NavuXPathSelectResultSetIterate rs;
    private String keyPath;
    private NavuContext ctx;

    public NavuXPathSelectIterate(NavuContext ctx, String keyPath, NavuNodeSetIterate iter) {
        this.ctx = ctx;
        this.keyPath = keyPath;
        this.rs = new NavuXPathSelectResultSetIterate(ctx, iter);
    }

    protected void select(String query) throws NavuException {
        if (query == null)
            return;
        ctx.xpathEval(rs, new MaapiXPathEvalTrace() {
            // Trace messages go to the info log only and never stop evaluation.
            public XPathNodeIterateResultFlag trace(String msg) {
                if (LOGGER.isInfoEnabled()) {
                    LOGGER.info("NAVU XPathTrace : " + msg);
                }
                return XPathNodeIterateResultFlag.ITER_CONTINUE;
            }
        }, query, new Object(), keyPath);
    }

}
