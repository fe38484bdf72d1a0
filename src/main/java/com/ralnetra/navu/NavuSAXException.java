/*
 * Carries a NavuException message and keeps the originating SAXException available through
 * getSAXException for callers that need the parser's own error.
 */
package com.ralnetra.navu;

import org.xml.sax.SAXException;

/**
 * Wrapper for SAXExceptions.
 */
class NavuSAXException extends NavuException {

    private static final long serialVersionUID = 4940790193179998016L;
    private SAXException saxException;

    public NavuSAXException(String msg, SAXException saxException) {
        super(msg);
        this.saxException = saxException;
    }

    public SAXException getSAXException() {
        return saxException;
    }
}
