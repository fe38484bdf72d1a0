package com.ralnetra.conf;

import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfETuple;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents an ISO 8601 duration, string form such as <tt>P1Y2M3DT4H5M6.000007S</tt>; its
 * term is <tt>{17, {Y, Mo, D, H, Mi, S, Us}}</tt>.
 */
public class ConfDuration extends ConfValue implements Cloneable, Serializable {

    private static final long serialVersionUID = 3095624378310218416L;

    /**
     * Every part is optional, so the pattern alone also matches "P" and "PT". Group 4 is the whole
     * time part and group 8 the 1 to 6 fraction digits.
     */
    private static final Pattern FORMAT = Pattern.compile(
            "P(?:(\\d+)Y)?(?:(\\d+)M)?(?:(\\d+)D)?(T(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)(?:\\.(\\d{1,6}))?S)?)?");

    /** Years, months, days, hours, minutes, seconds, microseconds. */
    private long[] f = new long[7];

    /**
     * Create a duration from its string form.
     *
     * @param str the string form, <tt>PnYnMnDTnHnMn.nS</tt> with absent parts left out
     * @throws ConfException (ERR_BADTYPE) if the string is not a duration
     */
    public ConfDuration(String str) throws ConfException {
        // A null string becomes "", which fails the match and gives ERR_BADTYPE.
        String s = str == null ? "" : str.trim();
        Matcher m = FORMAT.matcher(s);
        // Rejects a bare "P" and a T with no time part after it, e.g. "P1DT".
        if (!m.matches() || s.equals("P") || "T".equals(m.group(4))) {
            throw badString("duration", str, null);
        }
        try {
            // Group 4 is skipped because it holds the whole T section, not a number.
            int[] groups = {1, 2, 3, 5, 6, 7};
            for (int i = 0; i < groups.length; i++) {
                String g = m.group(groups[i]);
                f[i] = g == null ? 0 : Long.parseLong(g);
            }
            String frac = m.group(8);
            // Pads the fraction on the right to microseconds: ".5" gives 500000 and ".000007"
            // gives 7.
            f[6] = frac == null ? 0 : Long.parseLong((frac + "00000").substring(0, 6));
        } catch (NumberFormatException e) {
            // A number too large for a long fails parseLong and is reported as ERR_BADTYPE.
            throw badString("duration", str, e);
        }
    }

    /**
     * Create a duration from its term, <tt>{17, {Y, Mo, D, H, Mi, S, Us}}</tt> or the inner
     * tuple.
     *
     * @param term the term
     * @throws ConfException if the term is not a duration
     */
    public ConfDuration(ConfEObject term) throws ConfException {
        ConfEObject v = untag(term, 17);
        if (!(v instanceof ConfETuple) || ((ConfETuple) v).arity() != 7) {
            throw badTerm("duration", term, null);
        }
        for (int i = 0; i < 7; i++) {
            f[i] = longValue(((ConfETuple) v).elementAt(i), 0, Long.MAX_VALUE);
        }
    }

    @Override
    public boolean equals(Object o) {
        // Fields are compared one by one without normalising, so P1D and PT24H are not equal.
        return (o instanceof ConfDuration) && java.util.Arrays.equals(((ConfDuration) o).f, f);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(f);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("P");
        String[] units = {"Y", "M", "D"};
        for (int i = 0; i < 3; i++) {
            if (f[i] != 0) {
                sb.append(f[i]).append(units[i]);
            }
        }
        // A zero duration prints as "PT0S": the T is added when no date part was written, and
        // seconds are printed when hours and minutes are both zero.
        if (f[3] != 0 || f[4] != 0 || f[5] != 0 || f[6] != 0 || sb.length() == 1) {
            sb.append('T');
            if (f[3] != 0) {
                sb.append(f[3]).append('H');
            }
            if (f[4] != 0) {
                sb.append(f[4]).append('M');
            }
            if (f[5] != 0 || f[6] != 0 || (f[3] == 0 && f[4] == 0)) {
                sb.append(f[5]);
                if (f[6] != 0) {
                    // Microseconds are zero-padded to six digits, e.g. 7 prints as ".000007".
                    sb.append('.').append(String.format("%06d", f[6]));
                }
                sb.append('S');
            }
        }
        return sb.toString();
    }

    @Override
    public ConfEObject encode() {
        ConfEObject[] e = new ConfEObject[7];
        for (int i = 0; i < 7; i++) {
            e[i] = new ConfELong(f[i]);
        }
        return tagged(17, new ConfETuple(e));
    }
}
