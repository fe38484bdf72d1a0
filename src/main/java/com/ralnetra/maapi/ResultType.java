package com.ralnetra.maapi;

import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ConfValue;

import java.util.Arrays;

/**
 * The type of one selected item in a query result (QueryResult).
 */
public interface ResultType {

    /**
     * A selected item as keypath and value; either may be null.
     */
    class KeyPathValue implements ResultType {
        /**
         * The array is stored as given, not copied, and keyPath() hands out that same array.
         */
        private final ConfObject[] keyPath;
        private final ConfValue value;

        KeyPathValue(ConfObject[] keyPath, ConfValue value) {
            this.keyPath = keyPath;
            this.value = value;
        }

        /** Returns the keypath of the selected node, or null. */
        public ConfObject[] keyPath() {
            return keyPath;
        }

        /** Returns the value of the selected node, or null. */
        public ConfValue value() {
            return value;
        }

        public String toString() {
            // Arrays.toString prints "null" for a null keypath, so toString works for every state
            // this class allows.
            return "KeyPathValue{" + Arrays.toString(keyPath) + ", " + value + "}";
        }
    }
}
