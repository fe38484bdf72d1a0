package com.ralnetra.navu;

import com.ralnetra.conf.ConfValue;
import com.ralnetra.maapi.XPathNodeIterateResultFlag;

/**
 * Used in the context of {@link NavuNodeSetIterate#iterate}. This context
 * keeps the current node, state  and value of that node that is being evaluated in xpath.
 */
public class NavuXPathContext {

    private ConfValue value;
    private NavuNode node;
    private XPathNodeIterateResultFlag iterflag;
    private Object state;

    /**
     * Returns the value of the current node.
     * 
     * @return the value of the current node held in the state
     */
    public ConfValue getValue() {
        return value;
    }

    /**
     * Returns the current node held in this context
     * 
     * @return the current node in the iteration
     */
    public NavuNode getNode() {
        return node;
    }

    protected void setValue(ConfValue value) {
        this.value = value;
    }

    protected void setNode(NavuNode node) {
        this.node = node;
    }

    /**
     * Instructs the {@link NavuNodeSetIterate#iterate(NavuXPathContext)} to continue
     * iterating over some more nodes.
     */
    public void nextNode() {
        this.iterflag = XPathNodeIterateResultFlag.ITER_CONTINUE;
    }

    /**
     * Instructs the {@link NavuNodeSetIterate#iterate(NavuXPathContext)} to stop iterating over
     * the nodeset.
     */
    public void stopNode() {
        this.iterflag = XPathNodeIterateResultFlag.ITER_STOP;
    }

    protected XPathNodeIterateResultFlag iterflag() {
        return this.iterflag;
    }

    /**
     * Returns the state associated with the current node held in the state
     * 
     * @return current state
     */
    public Object state() {
        return state;
    }

    protected void setState(Object state) {
        this.state = state;

    }
}
