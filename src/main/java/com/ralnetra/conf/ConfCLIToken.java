package com.ralnetra.conf;

import java.io.Serializable;

/**
 * One token of the CLI command that a change came from: the tag of the node the token is for
 * and the token's text.
 */
public class ConfCLIToken implements Serializable {

    private static final long serialVersionUID = -3871402665187219904L;

    private final ConfObject tag;

    private final ConfBuf value;

    /**
     * Create a CLI token.
     *
     * @param tag the tag the token is for
     * @param value the token's text
     */
    public ConfCLIToken(ConfObject tag, ConfBuf value) {
        // Neither argument is checked; toString prints "null" for a missing one.
        this.tag = tag;
        this.value = value;
    }

    @Override
    public String toString() {
        return "ConfCLIToken[" + tag + "=" + value + "]";
    }
}
