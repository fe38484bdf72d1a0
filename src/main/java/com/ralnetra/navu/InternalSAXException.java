package com.ralnetra.navu;

import com.ralnetra.maapi.MaapiSchemas;

import java.util.Stack;

import org.xml.sax.SAXException;

/**
 * A SAX exception raised by the XML to ConfXMLParam handlers when the
 * XML does not fit the schema. The message names the schema path
 * (the handler's node stack) where the error was found.
 * {@link NavuParser} turns it into a {@link NavuSAXException}.
 */
class InternalSAXException extends SAXException {

    private static final long serialVersionUID = -6425372386013127470L;

    /**
     * Creates the exception.
     *
     * @param msg the error message
     * @param stack the handler's stack of schema nodes (outermost first);
     *        may be null
     */
    InternalSAXException(String msg, Stack<MaapiSchemas.CSNode> stack) {
        // For example, msg "Bad value" with a stack of nodes a, b gives "Bad value (at /a/b)".
        super(msg + pathOf(stack));
    }

    private static String pathOf(Stack<MaapiSchemas.CSNode> stack) {
        // A null or empty stack adds nothing to the message.
        if (stack == null || stack.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder(" (at ");
        // A Stack iterates from bottom to top, so the path runs outermost first.
        for (MaapiSchemas.CSNode node : stack) {
            sb.append('/').append(node.getTag());
        }
        return sb.append(')').toString();
    }
}
