package com.ralnetra.conf;

import com.ralnetra.proto.ConfEObject;

/**
 * The response to a request.
 */
public class ConfResponse {
    public int op = 0;

    public boolean error = false;

    public int errorCode = 0;

    public String errorString = null;

    public ConfEObject term = null;

    /**
     * @return String representation of the ConfResponse, useful for debugging.
     */
    public String toString() {
        String e = "";
        // Error fields are printed only when error is set.
        if (error) {
            e = ", error=true, erroCode="+errorCode+",errorString="+errorString;
        }

        String t = "";
        // The term's class name is printed too, since different term types can print alike.
        if (term != null) {
            t = ", termClass="+term.getClass().getSimpleName()+", term="+term;
        }

        return "ConfResponse{op="+op + e + t + "}";
    }
}
