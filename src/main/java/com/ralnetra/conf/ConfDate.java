package com.ralnetra.conf;

import com.ralnetra.proto.ConfEList;
import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfETuple;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Represents a date with an optional timezone, string form <tt>2024-01-31</tt>,
 * <tt>2024-01-31Z</tt> or <tt>2024-01-31+01:00</tt>. Its term is
 * <tt>{16, {Y, M, D, TzHours | [], TzMinutes}}</tt>, where <tt>[]</tt> means no timezone.
 */
public class ConfDate extends ConfValue implements Cloneable, Serializable, Comparable<ConfDate> {

    private static final long serialVersionUID = -8215763920118305470L;

    /**
     * Groups: 1 is the year (at least four digits, optional minus), 4 the whole zone, 5 the zone
     * sign, 6 hours, 7 minutes. matches() requires the whole trimmed string to fit.
     */
    private static final Pattern FORMAT =
            Pattern.compile("(-?\\d{4,})-(\\d{2})-(\\d{2})(Z|([+-])(\\d{2}):(\\d{2}))?");

    private int year;

    private int month;

    private int day;

    private boolean timezoneSet;

    /** Timezone hours, with the offset's sign. */
    private int timezone;

    /** Timezone minutes; carries the sign only when the hours are 0. */
    private int timezoneMinutes;

    /**
     * Create a date from its string form.
     *
     * @param str the string form, <tt>YYYY-MM-DD</tt> with an optional zone
     * @throws IllegalArgumentException if the string is not a date
     */
    public ConfDate(String str) {
        Matcher m = str == null ? null : FORMAT.matcher(str.trim());
        if (m == null || !m.matches()) {
            throw new IllegalArgumentException("bad date value: " + str);
        }
        // A year outside the int range throws NumberFormatException, which is an
        // IllegalArgumentException.
        year = Integer.parseInt(m.group(1));
        month = Integer.parseInt(m.group(2));
        day = Integer.parseInt(m.group(3));
        // The day is checked only against 1 .. 31, whatever the month.
        if (month < 1 || month > 12 || day < 1 || day > 31) {
            throw new IllegalArgumentException("bad date value: " + str);
        }
        if (m.group(4) != null) {
            timezoneSet = true;
            // For "Z" the sign group is null, so the zone stays set at 0:00.
            if (m.group(5) != null) {
                int sign = "-".equals(m.group(5)) ? -1 : 1;
                int h = Integer.parseInt(m.group(6));
                int mi = Integer.parseInt(m.group(7));
                if (h > 23 || mi > 59) {
                    throw new IllegalArgumentException("bad date value: " + str);
                }
                timezone = sign * h;
                // For example, "-05:30" gives -5 and 30, while "-00:30" gives 0 and -30.
                timezoneMinutes = h == 0 ? sign * mi : mi;
            }
        }
    }

    /**
     * Create a date from its term, <tt>{16, {Y, M, D, TzHours | [], TzMinutes}}</tt> or the
     * inner tuple.
     *
     * @param term the term
     * @throws ConfException if the term is not a date
     */
    public ConfDate(ConfEObject term) throws ConfException {
        ConfEObject v = untag(term, 16);
        if (!(v instanceof ConfETuple) || ((ConfETuple) v).arity() != 5) {
            throw badTerm("date", term, null);
        }
        ConfETuple t = (ConfETuple) v;
        // The year may take the full int range; month and day are range checked.
        year = (int) longValue(t.elementAt(0), Integer.MIN_VALUE, Integer.MAX_VALUE);
        month = (int) longValue(t.elementAt(1), 1, 12);
        day = (int) longValue(t.elementAt(2), 1, 31);
        // Any list in place of the hours means no timezone; the minutes element is then ignored.
        if (t.elementAt(3) instanceof ConfEList) {
            timezoneSet = false;
        } else {
            timezoneSet = true;
            timezone = (int) longValue(t.elementAt(3), -23, 23);
            timezoneMinutes = (int) longValue(t.elementAt(4), -59, 59);
        }
    }

    /**
     * Get the year.
     *
     * @return year
     */
    public int getYear() {
        return year;
    }

    /**
     * Get the month.
     *
     * @return month, <tt>1 .. 12</tt>
     */
    public int getMonth() {
        return month;
    }

    /**
     * Get the day of the month.
     *
     * @return day, <tt>1 .. 31</tt>
     */
    public int getDay() {
        return day;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ConfDate)) {
            return false;
        }
        ConfDate d = (ConfDate) o;
        return year == d.year && month == d.month && day == d.day && timezoneSet == d.timezoneSet
               && timezone == d.timezone && timezoneMinutes == d.timezoneMinutes;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 31 * hash + year;
        hash = 31 * hash + month;
        hash = 31 * hash + day;
        // An unset zone hashes as 9999. A set zone hashes as its offset in minutes, e.g. +01:30
        // gives 90.
        hash = 31 * hash + (timezoneSet ? 60 * timezone + timezoneMinutes : 9999);
        return hash;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // The sign is written separately so the absolute year is padded to four digits: -44 gives
        // "-0044".
        if (year < 0) {
            sb.append('-');
        }
        sb.append(String.format("%04d-%02d-%02d", Math.abs(year), month, day));
        if (timezoneSet) {
            // A set zero offset prints as "Z", so "+00:00" and "Z" input print the same.
            if (timezone == 0 && timezoneMinutes == 0) {
                sb.append('Z');
            } else {
                // Either part negative means a negative offset: -5/30 gives "-05:30", and 0/-30
                // gives "-00:30".
                sb.append(timezone < 0 || timezoneMinutes < 0 ? '-' : '+');
                sb.append(String.format("%02d:%02d", Math.abs(timezone), Math.abs(timezoneMinutes)));
            }
        }
        return sb.toString();
    }

    @Override
    public ConfEObject encode() {
        return tagged(16, new ConfETuple(new ConfEObject[] {
                new ConfELong(year),
                new ConfELong(month),
                new ConfELong(day),
                timezoneSet ? new ConfELong(timezone) : new ConfEList(),
                new ConfELong(timezoneSet ? timezoneMinutes : 0)}));
    }

    @Override
    public int compareTo(ConfDate o) {
        // Orders by year, month and day only; the timezone is not consulted.
        int c = Integer.compare(year, o.year);
        if (c == 0) {
            c = Integer.compare(month, o.month);
        }
        if (c == 0) {
            c = Integer.compare(day, o.day);
        }
        return c;
    }
}
