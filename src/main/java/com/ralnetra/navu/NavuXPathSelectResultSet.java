/*
 * Base callback for XPath evaluation. Each match arrives as a key path and is turned into a
 * NavuNode. It is then passed with its value and state to the subclass's handle, whose flag
 * decides whether evaluation goes on.
 */
package com.ralnetra.navu;

import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfTag;
import com.ralnetra.conf.ConfValue;
import com.ralnetra.maapi.MaapiXPathEvalResult;
import com.ralnetra.maapi.XPathNodeIterateResultFlag;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class NavuXPathSelectResultSet  
implements MaapiXPathEvalResult {
    private static Logger LOGGER = LogManager.getLogger(NavuXPathSelectResultSet.class);
    protected NavuContext ctx;

    protected ConfTag rootTag;

    public NavuXPathSelectResultSet(NavuContext ctx) {
        this.ctx = ctx;
    }

    /* @see com.ralnetra.maapi.MaapiXPathEvalResult#result(com.ralnetra.conf.ConfObject[] , com.ralnetra.conf.ConfValue, java.lang.Object)*/
    public XPathNodeIterateResultFlag result(ConfObject kp[], ConfValue value, Object state) {
        XPathNodeIterateResultFlag resultflag = XPathNodeIterateResultFlag.ITER_CONTINUE;
        // Any Throwable from the lookup or from handle is logged and the match is skipped with
        // ITER_CONTINUE, so one bad node never ends the evaluation.
        try {
            NavuNode node = KeyPath2NavuNode.getNode(kp, ctx);
            resultflag = handle(node, value, state);
        } catch (Throwable e) {
            LOGGER.error("Error:", e);
        }
        return resultflag;
    }

    protected abstract XPathNodeIterateResultFlag handle(
            NavuNode node, 
            ConfValue result, 
            Object state) throws NavuException; 

}
