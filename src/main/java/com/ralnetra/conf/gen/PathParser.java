package com.ralnetra.conf.gen;

import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfKey;
import com.ralnetra.conf.ConfObject;
import com.ralnetra.conf.ErrorCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Parser of path strings, used by {@link com.ralnetra.conf.InstancePath}.
 * <p>
 * It reads the syntax of a path such as
 * <code>/prefix:cont/list{k1 "k 2"}/leaf</code> or <code>../leaf</code>,
 * fills in <code>%s</code>, <code>%d</code> and <code>%x</code> arguments,
 * and returns the steps of the path. Resolving the steps against the
 * loaded schemas is done by InstancePath.
 * <p>
 * Grammar: <code>path = ['/'] [step ('/' step)*]</code>,
 * <code>step = '..' | '.' | [prefix ':'] name [key] | key</code>,
 * <code>key = '{' value (' ' value)* '}'</code>; a value is a bare word,
 * a double or single quoted string (backslash escapes the quote and the
 * backslash), or a lone <code>%s</code>/<code>%d</code>/<code>%x</code>.
 */
public class PathParser {

    /**
     * One element of a parsed path: a ConfTag or a ConfKey.
     */
    public static class PathElement implements Serializable {
        private static final long serialVersionUID = 2190412837640195517L;

        /** The element: a ConfTag or a ConfKey. */
        public ConfObject term;

        /** True on the first element of a relative path. */
        public boolean relative;

        /**
         * @param term the element (a ConfTag or a ConfKey)
         */
        public PathElement(ConfObject term) {
            this.term = term;
        }

        /**
         * @param term the element (a ConfTag or a ConfKey)
         * @param relative true if this is the first element of a relative path
         */
        public PathElement(ConfObject term, boolean relative) {
            this.term = term;
            this.relative = relative;
        }

        @Override
        public String toString() {
            return String.valueOf(term);
        }
    }

    /**
     * One step of a path string before it is resolved.
     */
    public static class Step {
        /** True for "..". */
        public boolean up;
        /** Namespace prefix, or null. */
        public String prefix;
        /** Element name, or null for a step that is only a key. */
        public String name;
        /**
         * Key values, or null when the step has no key. Each value is a
         * String (to be typed by the schema) or a ConfObject given as an
         * argument.
         */
        public List<Object> key;
        /** Positional index "[N]" (0 = first entry), or null. */
        public Integer index;

        @Override
        public String toString() {
            if (up) {
                return "..";
            }
            String s = (prefix != null ? prefix + ":" : "")
                + (name != null ? name : "");
            return key != null ? s + key : s;
        }
    }

    /** True if the path string starts with '/'. */
    public boolean absolute;

    /** The steps, topmost first. */
    public List<Step> steps = new ArrayList<Step>();

    private final String src;
    private final Object[] args;
    private int pos = 0;
    private int argPos = 0;

    private PathParser(String src, Object[] args) {
        this.src = src;
        // A null argument array becomes empty, so a directive reports "too few arguments" instead
        // of failing on null.
        this.args = args == null ? new Object[0] : args;
    }

    /**
     * Parse a path string.
     *
     * @param fmt path string with optional %s, %d and %x directives
     * @param arguments format arguments
     * @return the parser, holding {@link #absolute} and {@link #steps}
     * @throws ConfException on a syntax error or a bad argument
     */
    public static PathParser parse(String fmt, Object... arguments)
        throws ConfException {
        if (fmt == null) {
            throw new ConfException("null path", ErrorCode.ERR_BADPATH);
        }
        // Leading and trailing whitespace is dropped. Error messages quote the trimmed string.
        PathParser p = new PathParser(fmt.trim(), arguments);
        p.parsePath();
        return p;
    }

    private ConfException err(String msg) {
        return new ConfException(msg + " in path \"" + src + "\"",
                                 ErrorCode.ERR_BADPATH);
    }

    private boolean atEnd() {
        return pos >= src.length();
    }

    private char peek() {
        return src.charAt(pos);
    }

    private void skipWs() {
        while (!atEnd() && Character.isWhitespace(peek())) {
            pos++;
        }
    }

    private void parsePath() throws ConfException {
        skipWs();
        // A lone "/" gives an absolute path with no steps.
        if (!atEnd() && peek() == '/') {
            absolute = true;
            pos++;
        }
        while (true) {
            skipWs();
            if (atEnd()) {
                break;
            }
            // Empty steps are skipped, so "a//b" parses the same as "a/b".
            if (peek() == '/') {
                // empty step ("a//b" or a trailing "/")
                pos++;
                continue;
            }
            // A null step ("." or a bare "prefix:") adds nothing.
            Step step = parseStep();
            if (step != null) {
                steps.add(step);
            }
            skipWs();
            if (atEnd()) {
                break;
            }
            // Only '/' may follow a step. For example, "a b" fails at the 'b', and "list{k}[0]"
            // fails at the '[' because an index must come before the key.
            if (peek() != '/') {
                throw err("unexpected '" + peek() + "' at " + pos);
            }
            pos++;
        }
    }

    private Step parseStep() throws ConfException {
        Step step = new Step();
        // A step that starts with '{' is key-only and its name stays null.
        if (peek() != '{') {
            String word = readName();
            // The comparison sees text already filled in from arguments, so a %s argument of ".."
            // also becomes an up step.
            if (word.equals("..")) {
                step.up = true;
                return step;
            }
            if (word.equals(".")) {
                return null;
            }
            // The split is at the first colon only: "a:b:c" gives prefix "a" and name "b:c".
            int colon = word.indexOf(':');
            if (colon >= 0) {
                step.prefix = word.substring(0, colon);
                step.name = word.substring(colon + 1);
                if (step.prefix.length() == 0) {
                    throw err("empty prefix");
                }
                // A trailing "prefix:" or "prefix:/" names no element, but "prefix:{k}" is an
                // error.
                if (step.name.length() == 0) {
                    // "/prefix:" names the module only: no element
                    if (atEnd() || peek() == '/') {
                        return null;
                    }
                    throw err("missing element name after '" + word + "'");
                }
            } else {
                step.name = word;
            }
        }
        if (!atEnd() && peek() == '[') {
            step.index = readIndex();
        }
        if (!atEnd() && peek() == '{') {
            step.key = readKey();
        }
        if (step.name == null && step.key == null) {
            throw err("empty element at " + pos);
        }
        return step;
    }

    /** Read a prefix:name word, filling in %s and %d directives. */
    private String readName() throws ConfException {
        StringBuilder sb = new StringBuilder();
        while (!atEnd()) {
            char c = peek();
            // Argument text is appended as is and never scanned for these delimiters, so a '/'
            // inside a %s argument stays part of the name.
            if (c == '/' || c == '{' || c == '[' || Character.isWhitespace(c)) {
                break;
            }
            if (c == '%') {
                sb.append(directiveText());
                continue;
            }
            sb.append(c);
            pos++;
        }
        if (sb.length() == 0) {
            throw err("missing element name at " + pos);
        }
        return sb.toString();
    }

    /** At a '%': consume the directive and return its text. */
    private String directiveText() throws ConfException {
        // A '%' as the last character is kept literally.
        if (pos + 1 >= src.length()) {
            pos++;
            return "%";
        }
        char d = src.charAt(pos + 1);
        pos += 2;
        switch (d) {
        case '%':
            return "%";
        case 's':
        // %x is rendered like %s, with no hex formatting.
        case 'x':
            return keyText(nextArg());
        case 'd':
            // %d requires an integral argument and uses its toString.
            return intArg(nextArg()).toString();
        default:
            throw err("unknown directive %" + d);
        }
    }

    private Object nextArg() throws ConfException {
        if (argPos >= args.length) {
            throw err("too few arguments");
        }
        return args[argPos++];
    }

    private Object intArg(Object a) throws ConfException {
        // Only these integral types are accepted. Floating-point numbers and numeric strings are
        // rejected.
        if (!(a instanceof Integer || a instanceof Long
              || a instanceof Short || a instanceof Byte
              || a instanceof java.math.BigInteger)) {
            throw err("bad int argument " + a);
        }
        return a;
    }

    private static String keyText(Object a) {
        // A ConfKey becomes the String.valueOf of each element, joined by single spaces. For
        // example, elements "a" and 2 give "a 2".
        if (a instanceof ConfKey) {
            ConfKey k = (ConfKey) a;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < k.length(); i++) {
                if (i > 0) {
                    sb.append(' ');
                }
                sb.append(String.valueOf(k.elementAt(i)));
            }
            return sb.toString();
        }
        return String.valueOf(a);
    }

    /** Read "[N]" (N digits or %d): a positional index, as NavuCursor uses over CDB. */
    private Integer readIndex() throws ConfException {
        pos++; // '['
        StringBuilder sb = new StringBuilder();
        while (!atEnd() && peek() != ']') {
            if (peek() == '%') {
                sb.append(directiveText());
            } else {
                sb.append(src.charAt(pos++));
            }
        }
        if (atEnd()) {
            throw err("missing ']'");
        }
        pos++;
        try {
            // Surrounding spaces are trimmed, so "[ 3 ]" gives 3. A sign is accepted, so "[-1]"
            // gives -1.
            return Integer.valueOf(sb.toString().trim());
        } catch (NumberFormatException e) {
            throw err("bad index [" + sb + "]");
        }
    }

    /** Read "{v1 v2 ...}". */
    private List<Object> readKey() throws ConfException {
        List<Object> key = new ArrayList<Object>();
        pos++; // '{'
        while (true) {
            skipWs();
            if (atEnd()) {
                throw err("missing '}'");
            }
            char c = peek();
            if (c == '}') {
                pos++;
                break;
            }
            if (c == '"' || c == '\'') {
                // A quoted value is always a String and may be empty: {""} holds one empty value.
                key.add(readQuoted(c));
            } else if (c == '%' && pos + 1 < src.length()
                       && isLoneDirective()) {
                // Only a directive standing alone as a value gets here. "%sx" falls through to
                // readBare as text.
                char d = src.charAt(pos + 1);
                pos += 2;
                Object a = nextArg();
                if (d == 'd') {
                    key.add(intArg(a).toString());
                } else if (a instanceof ConfKey) {
                    ConfKey k = (ConfKey) a;
                    for (int i = 0; i < k.length(); i++) {
                        key.add(k.elementAt(i));
                    }
                } else if (a instanceof ConfObject) {
                    key.add(a);
                } else {
                    key.add(String.valueOf(a));
                }
            } else {
                key.add(readBare());
            }
        }
        // "{}" and "{ }" are rejected.
        if (key.isEmpty()) {
            throw err("empty key");
        }
        return key;
    }

    /** True if the '%' at pos is a %s/%d/%x that stands alone as a key value. */
    private boolean isLoneDirective() {
        char d = src.charAt(pos + 1);
        if (d != 's' && d != 'd' && d != 'x') {
            return false;
        }
        // A directive counts as lone when it is followed by '}', whitespace or the end of the
        // string.
        if (pos + 2 >= src.length()) {
            return true;
        }
        char after = src.charAt(pos + 2);
        return after == '}' || Character.isWhitespace(after);
    }

    private String readQuoted(char q) throws ConfException {
        StringBuilder sb = new StringBuilder();
        pos++;
        while (true) {
            if (atEnd()) {
                throw err("unterminated quoted key");
            }
            char c = peek();
            pos++;
            if (c == q) {
                break;
            }
            // \n and \t become a newline and a tab. Any other escaped character is kept literally,
            // which is how \", \' and \\ work.
            if (c == '\\' && !atEnd()) {
                char e = peek();
                pos++;
                switch (e) {
                case 'n':
                    sb.append('\n');
                    break;
                case 't':
                    sb.append('\t');
                    break;
                default:
                    sb.append(e);
                }
                continue;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private String readBare() throws ConfException {
        StringBuilder sb = new StringBuilder();
        while (!atEnd()) {
            char c = peek();
            // Quotes inside a bare word are kept literally. Only '}' and whitespace end it.
            if (c == '}' || Character.isWhitespace(c)) {
                break;
            }
            if (c == '%') {
                sb.append(directiveText());
                continue;
            }
            sb.append(c);
            pos++;
        }
        return sb.toString();
    }
}
