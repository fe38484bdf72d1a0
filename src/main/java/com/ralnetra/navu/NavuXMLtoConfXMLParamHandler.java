package com.ralnetra.navu;

import com.ralnetra.conf.ConfXMLParam;

/**
 * NavuXMLtoConfXMLParamHandler is the common interface of the SAX
 * Parser Handler classes that
 * parse an XML string and create the ConfXMLParams objects.
 *
 *
 * @see NavuParser
 */

interface NavuXMLtoConfXMLParamHandler {

    /**
     * Returns the parameters built from the parsed XML, once parsing has finished.
     */
    public ConfXMLParam[] confXMLParam();
}
