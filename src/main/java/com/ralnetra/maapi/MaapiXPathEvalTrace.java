package com.ralnetra.maapi;

/**
 * Receives the trace lines of Maapi.xpathEval().
 */
public interface MaapiXPathEvalTrace {

    /**
     * Called once for each trace line.
     *
     * @param msg the trace line
     * @return ITER_CONTINUE to go on, ITER_STOP to stop the evaluation
     */
    XPathNodeIterateResultFlag trace(String msg);
}
