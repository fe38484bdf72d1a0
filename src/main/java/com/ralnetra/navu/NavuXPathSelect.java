/*
 * Runs an XPath query from a fixed start key path and returns the matched nodes as a list. The
 * evaluation pushes each match into a NavuXPathSelectResultSetAccumulate, while a trace callback
 * logs the evaluator's messages.
 */
package com.ralnetra.navu;

import com.ralnetra.maapi.MaapiXPathEvalTrace;
import com.ralnetra.maapi.XPathNodeIterateResultFlag;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NavuXPathSelect {
    private String keyPath; /* point to start node */
    /**
     * Created once per instance and never cleared, so a second select call returns the earlier
     * matches together with the new ones.
     */
    private NavuXPathSelectResultSetAccumulate rs;
    private Logger log = LogManager.getLogger(NavuXPathSelect.class);

    private NavuContext ctx;

    private class MaapiXPathEvalTraceImpl implements MaapiXPathEvalTrace {
        public XPathNodeIterateResultFlag trace(String msg)  {
            if (log.isTraceEnabled())
                log.trace("XPathTrace :" + msg.replace('\n', '\0'));
            return XPathNodeIterateResultFlag.ITER_CONTINUE;
        }
    }

    public NavuXPathSelect (NavuContext ctx, String keyPath) {
        this.ctx = ctx;
        this.keyPath = keyPath;
        this.rs = new NavuXPathSelectResultSetAccumulate(ctx);
    }

    protected List<NavuNode> select(String query) throws NavuException {
        if (query == null)
            return null;
        try {
            ctx.xpathEval(
                    rs, 
                    new MaapiXPathEvalTraceImpl(), 
                    query, 
                    new Object(), 
                    this.keyPath);
        } catch (NavuException e) {
            throw new NavuException ("xPathSelect(\"" + query + "\") Failed for node \"" + this.keyPath + "\"! "+
                    ("(" +e.getMessage()+")"));
        }
        return rs.getNodeSet();
    }




}
