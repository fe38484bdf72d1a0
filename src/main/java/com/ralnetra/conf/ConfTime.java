package com.ralnetra.conf;

import com.ralnetra.proto.ConfEList;
import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfERangeException;
import com.ralnetra.proto.ConfETuple;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Configuration element representing a XML time. toString() of this object will
 * return an ISO 8601 fragment, for example "20:15:59.11+05:00" or
 * "13:15:59.11".
 * 
 * The Erlang tree structure consists of: <br/>
 * <code>"{23, {HH, MM, SS, MS, -ssHH, -ssMM}}"</code>
 * 
 */
public class ConfTime extends ConfValue implements Cloneable, Serializable,
        Comparable<ConfTime> {
    private static final long serialVersionUID = -1277700355827286351L;
    private static Logger LOGGER = LogManager.getLogger(ConfTime.class);
    private static final String ZEROS = "000000";

    /** A hour value [0-23]. */
    private int hour;

    /** A minute value [0-59]. */
    private int min;

    /** A second value [0-59]. */
    private int sec;

    /** A micro second value [0-999999]. */
    private int micro;

    /** A timezone value [-12 - +14]. */
    private int timezone;
    /**
     * Stays true in the integer constructor, so a time built from ints always counts as having a
     * timezone, even a zero offset.
     */
    private boolean timezone_set = true;
    private int timezone_minutes;

    /**
     * Create a Time from a ConfEObject. The ConfEObject must specify a valid XML
     * time value. An integer value outside the int range is read as 0.
     * 
     * @param o
     *            A ConfEObject of the form {@code {H, M, S, mS, -ssH, -ssM}}.
     * @throws ConfException
     *             if the object is not a valid XML time value.
     */
    public ConfTime(ConfEObject o) throws ConfException {
        // Any failure, such as a short tuple or a wrong element type, becomes ConfBadTermException
        // with ERR_BADTYPE.
        try {

            // o is the inner six-element tuple; the tag 23 wrapper that encode() writes must
            // already be removed.
            ConfETuple vtup = (ConfETuple) o;
            int i = 0;

            hour = tint(vtup, i++);
            min = tint(vtup, i++);
            sec = tint(vtup, i++);
            micro = tint(vtup, i++);
            // A non-integer fifth element, such as the empty list encode() writes, means no
            // timezone; minutes are still read from the sixth.
            if (vtup.elementAt(i) instanceof ConfELong) {
                timezone = tint(vtup, i);
            } else {
                timezone = 0;
                timezone_set = false;
            }
            i++;

            timezone_minutes = tint(vtup, i++);
        } catch (Throwable e) {
            LOGGER.error("cannot mk Time", e);
            throw new ConfBadTermException("cannot mk Time",
                    ErrorCode.ERR_BADTYPE, e);
        }
    }

    /**
     * Creates a time from integer values.
     * 
     * @param hour A hour value [0-23].
     * @param min A minutes value [0-59].
     * @param sec A seconds value [0-59].
     * @param micro A microsecond value [0-999999].
     * @param timezone A timezone hour value [-12 - +14].
     * @param timezone_minutes A timezone minute value [0-59].
     */
    public ConfTime(int hour, int min, int sec, int micro, int timezone,
            int timezone_minutes) {

        this.hour = hour;
        this.min = min;
        this.sec = sec;
        this.micro = micro;
        this.timezone = timezone;
        this.timezone_minutes = timezone_minutes;

    }

    /**
     * Creates a ConfTime object from a string. Accepted formats are:
     * <ul>
     * <li><i>-</i>HH:mm:ss.FFFFFF+|-hh:mm
     * <li><i>-</i>HH:mm:ss.FFFFFF
     * <li><i>-</i>HH:mm:ss+|-hh:mm
     * <li><i>-</i>HH:mm:ss
     * </ul>
     * 
     * For example: "20:15:59.11+05:00"
     * 
     * @param str A XML time string.
     * @throws NumberFormatException
     *             if a valid time cannot be created from the string.
     */
    public ConfTime(String str) {


        String tempstr = str.trim();

        // Get hours
        int offset = tempstr.indexOf(':');
        String hstr = tempstr.substring(0, offset);
        tempstr = tempstr.substring(offset + 1);

        // Get minutes
        offset = tempstr.indexOf(':');
        String mstr = tempstr.substring(0, offset);
        tempstr = tempstr.substring(offset + 1);

        // Seconds, fraction and timezone remain
        StringBuffer micro = new StringBuffer("0");
        String sstr = "";
        this.timezone = 0;
        this.timezone_set = false;
        
        // A '-' directly before the seconds is kept as their sign so that split() below does not
        // take it for a timezone separator.
        if (tempstr.charAt(0) == '-') {
            sstr = "-";
            tempstr = tempstr.substring(1);
        }
        String[] vals;
        vals = tempstr.split("[+-]");

        int sign;
        // Any '-' left marks a negative offset, since the split drops the sign itself.
        sign = tempstr.indexOf("-") < 0 ? 1 : -1;

        if (vals.length > 1) {
            // We had either +hh:mm or -hh:mm
            String[] tarr = vals[1].split(":");
            this.timezone = sign * Integer.valueOf(tarr[0].trim());
            this.timezone_minutes = Integer.valueOf(tarr[1].trim());
            // "-00:00" is read as no timezone, while "+00:00" counts as set.
            if (sign < 0 && this.timezone == 0 && this.timezone_minutes == 0) {
                this.timezone_set = false;
            } else {
                this.timezone_set = true;
            }
        }




        vals = vals[0].trim().split("\\.");

        if (vals.length > 1) {
            String microStr = vals[1].trim();

            if (microStr.length() > 6) {
                microStr = microStr.substring(0, 6);
            }

            // The buffer starts with "0", so ".11" gives "0" + "11" + "0000", parsed as 110000;
            // digits past six are cut, not rounded, and no fraction parses as 0.
            micro.append(microStr);
            if (microStr.length() < 6) {
                micro.append(ZEROS.substring(0, 6 - microStr.length()));
            }
        }

        sstr += vals[0].trim();

        this.hour = Integer.valueOf(hstr);
        this.min = Integer.valueOf(mstr);
        this.sec = Integer.valueOf(sstr);
        this.micro = Integer.valueOf(micro.toString());
    }

    /**
     * Get the hour.
     * 
     * @return Hour [0-23].
     */
    public int getHour() {
        return hour;
    }

    /**
     * Get the minute.
     * 
     * @return Minute [0-59].
     */
    public int getMin() {
        return min;
    }

    /**
     * Get the second.
     * 
     * @return Second [0-59].
     */
    public int getSec() {
        return sec;
    }

    /**
     * Get the micro second.
     * 
     * @return Micro second [0-999999].
     */
    public int getMicro() {
        return micro;
    }

    /**
     * Gets the timezone hour.
     * 
     * @return Timezone hour [-12 - +14].
     */
    public int getTimezone() {
        return this.timezone;
    }

    public boolean isTimezoneSet() {
        return timezone_set;
    }

    /**
     * Gets the timezone minute.
     * 
     * @return Timezone minute [0-59].
     */
    public int getTimezoneMinutes() {
        return this.timezone_minutes;
    }

    /**
     * Checks whether the time objects has the same value.
     * 
     * @param o
     *            Other ConfTime object.
     * @return true if the objects have the same hour, minute, second,
     *         micro-second and timezone values.
     */
    public boolean equals(Object o) {
        if (o == this) {
            return true; // Same object
        }
        if ((o == null) || (o.getClass() != this.getClass())) {
            return false; // unequal objects
        }

        // variables more easily seen
        ConfTime d = (ConfTime) o;

        // equals, num
        return (this.hour == d.hour && this.min == d.min && this.sec == d.sec
                && this.micro == d.micro && this.timezone == d.timezone
                && this.timezone_set == d.timezone_set && this.timezone_minutes == d.timezone_minutes);
    }

    public int hashCode() {
        int hash = 7;
        hash = 31 * hash + this.hour;
        hash = 31 * hash + this.min;
        hash = 31 * hash + this.sec;
        hash = 31 * hash + this.micro;
        hash = 31 * hash + this.timezone;
        hash = 31 * hash + this.timezone_minutes;
        hash = 31 * hash + (this.timezone_set ? 1 : 0);
        return hash;
    }

    /**
     * Private helper function to extract a Java int from an element in a
     * ConfETuple. Returns 0 if the value does not fit in an int.
     */
    private int tint(ConfETuple t, int i) {
        // Only ConfERangeException maps to 0; a non-ConfELong element throws to the caller.
        try {
            return ((ConfELong) t.elementAt(i)).intValue();
        } catch (ConfERangeException e) {
            return 0;
        }
    }

    /**
     * Get string representation of this time value. For example:
     * "20:15:59.11+05:00".
     * 
     * @return A time string.
     */
    public String toString() {

        GregorianCalendar date = new GregorianCalendar();
        
        SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss");


        String suffix = "";
        
        // The fixed date only carries the time fields; the calendar is lenient, so out-of-range
        // values roll over, e.g. sec 60 prints as the next minute.
        date.set(2000,0,1,hour,min,sec);
        
        // Zero microseconds print no fraction; others always print six digits, e.g. 110000 gives
        // ".110000" and 5 gives ".000005".
        if (micro > 0) {

            StringBuffer stb = new StringBuffer();

            String microStr = String.valueOf(micro);

            if (microStr.length() < 6) {
                stb.append(ZEROS.substring(0, 6 - microStr.length()));
            } else if (microStr.length() > 6) {
                microStr = microStr.substring(0, 6);
            }

            stb.append(microStr);
            suffix += "." + stb.toString();
        }

        // A zero offset is not printed even when set, so such a time prints like one without a
        // timezone though equals() tells them apart.
        if (this.timezone_set && (this.timezone != 0 || this.timezone_minutes != 0)) {
            int t = timezone;
            int tm = timezone_minutes;
            if (t >= 0) {
                suffix += "+";
            } else {
                suffix += "-";
            }
            t = Math.abs(t);
            if (t < 10) {
                suffix += "0";
            }
            suffix += t + ":";
            if (tm < 10) {
                suffix += "0";
            }
            suffix += tm;
        }

        return format.format(date.getTime()) + suffix;

    }

    @Override
    public ConfEObject encode() {
        ConfEObject tzone;
        ConfEObject tmins;

        if (timezone_set) {
            tzone = new ConfELong(timezone);
            tmins = new ConfELong(timezone_minutes);
        } else {
            // An unset timezone goes out as an empty list with minutes 0, which the decoding
            // constructor reads back as unset.
            tzone = new ConfEList();
            tmins = new ConfELong(0L);
        }
        return new ConfETuple(new ConfEObject[] {
                new ConfELong(23L),
                new ConfETuple(new ConfEObject[] { new ConfELong(hour),
                        new ConfELong(min), new ConfELong(sec),
                        new ConfELong(micro), tzone,
                        tmins }) });
    }

    /**
     * {@inheritDoc}
     */
    public int compareTo(ConfTime o) {

        GregorianCalendar atime = new GregorianCalendar();
        // clear() zeroes the milliseconds and other fields, so only hour, minute and second decide
        // this first step.
        atime.clear();
        atime.set(2000,0,1,hour,min,sec);
        
        GregorianCalendar btime = new GregorianCalendar();
        btime.clear();
        btime.set(2000,0,1,o.hour,o.min,o.sec);
        
        int res = atime.compareTo(btime);
        if (res == 0) {
            res = Integer.compare(micro, o.micro);
        }
        if (res == 0) {
            // Offsets are compared as plain fields, not applied to the time: 08:00+01:00 sorts
            // after 07:00+00:00 rather than equal to it.
            res = Integer.compare(timezone, o.timezone);
        }
        if (res == 0) {
            res = Integer.compare(timezone_minutes, o.timezone_minutes);
        }
        if (res == 0) {
            res = Boolean.compare(timezone_set, o.timezone_set);
        }
        return res;

    }


}
