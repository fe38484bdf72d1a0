package com.ralnetra.maapi;

/**
 * What an XPath evaluation callback returns: go on or stop.
 */
public enum XPathNodeIterateResultFlag {
    /** Stop the evaluation. */
    ITER_STOP,
    /** Continue with the next result. */
    ITER_CONTINUE
}
