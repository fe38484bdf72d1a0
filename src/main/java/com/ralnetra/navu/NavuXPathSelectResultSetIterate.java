/*
 * Forwards each XPath match to a caller-supplied NavuNodeSetIterate and turns its answer into the
 * flag the evaluator reads. A single NavuXPathContext is reused for every match and refreshed with
 * node, value and state before each callback.
 */
package com.ralnetra.navu;

import com.ralnetra.conf.ConfValue;
import com.ralnetra.maapi.XPathNodeIterateResultFlag;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NavuXPathSelectResultSetIterate extends NavuXPathSelectResultSet {
    private static Logger LOGGER = LogManager.getLogger(NavuXPathSelectResultSetIterate.class);
    private NavuContext ctx;
    private NavuXPathContext iterContext = new NavuXPathContext();
    private NavuNodeSetIterate iter;

    public NavuXPathSelectResultSetIterate(NavuContext ctx, NavuNodeSetIterate iter) {
        super(ctx);
        this.iter = iter;
    }

    @Override
    protected XPathNodeIterateResultFlag handle(NavuNode node, ConfValue result, Object state) throws NavuException {
        iterContext.setNode(node);
        iterContext.setValue(result);
        iterContext.setState(state);
        XPathNodeIterateResultFlag res = XPathNodeIterateResultFlag.ITER_CONTINUE;
        try {
            iter.iterate(iterContext);
            // The flag is never reset between matches, so a callback that calls neither nextNode
            // nor stopNode repeats the previous choice. Before any choice the flag is null, which
            // counts as continue, as does an exception from the callback.
            res = iterContext.iterflag();
        } catch (Throwable e) {
            LOGGER.error("", e);
        }
        if (res == null) {
            res = XPathNodeIterateResultFlag.ITER_CONTINUE;
        }
        return res;
    }
}
