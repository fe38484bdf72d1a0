/*
 * Collects every matched node into a list, in the order the evaluator reports them, and never
 * stops evaluation early.
 */
package com.ralnetra.navu;

import com.ralnetra.conf.ConfValue;
import com.ralnetra.maapi.XPathNodeIterateResultFlag;

import java.util.ArrayList;
import java.util.List;

public class NavuXPathSelectResultSetAccumulate extends NavuXPathSelectResultSet {
    private List<NavuNode> nodeset = new ArrayList<NavuNode>();

    public NavuXPathSelectResultSetAccumulate(NavuContext ctx) {
        super(ctx);
        this.ctx = ctx;             
    }

    @Override
    protected XPathNodeIterateResultFlag handle(NavuNode node,ConfValue result, Object state) throws NavuException {
        nodeset.add(node);
        return XPathNodeIterateResultFlag.ITER_CONTINUE;
    }

    public List<NavuNode> getNodeSet() {
        // The list itself is returned, so it keeps growing if the same instance receives more
        // matches.
        return this.nodeset;
    }
}
