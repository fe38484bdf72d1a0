package com.ralnetra.conf;

import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfEList;
import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfERangeException;
import com.ralnetra.proto.ConfETuple;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Represents a NETCONF datetime value.
 * 
 * <p>
 * The textual form produced by {@link #toString()} is
 * <tt>YYYY-MM-DDThh:mm:ss.ssssss(+|-)hh:mm</tt>, for example
 * <tt>2010-10-28T04:19:28.263000+01:00</tt>.
 * </p>
 * 
 * <p>
 * A datetime whose timezone is not set is written with the no-zone suffix <tt>-00:00</tt>.
 * </p>
 * 
 */
public class ConfDatetime extends ConfValue
    implements Cloneable, Serializable, Comparable<ConfDatetime> {

    private static final long serialVersionUID = -3515081849410085856L;

    private static Logger LOGGER = LogManager.getLogger(ConfDatetime.class);

    private static final String ZEROS = "000000";

    /**
     * Reused by every toString call, which clears it first.
     */
    private StringBuffer stringRep = new StringBuffer();

    /**
     * Instantiate an ConfDatetime from an ConfEObject.
     * 
     * @param obj ConfEObject holding a date.
     * @throws ConfException for unexpected Conf values.
     */
    public ConfDatetime(ConfEObject obj) throws ConfException {
        try {
            // Any cast or index failure below is caught, logged and rethrown as ERR_BADTYPE.
            ConfETuple vtup = (ConfETuple) obj;
            // Only a 2-tuple tagged 19 is unwrapped. Otherwise the tuple itself must hold the nine
            // fields.
            if (vtup.arity() == 2) {
                ConfELong tagL = (ConfELong) vtup.elementAt(0);
                int tag = tagL.intValue();
                if (tag == 19) {
                    // Tagged form: the datetime fields are in the inner tuple
                    vtup = (ConfETuple) vtup.elementAt(1);
                }
            }
            // Field order is year, month, day, hour, min, sec, micro, zone hours, zone minutes,
            // the same order encode writes.
            int i = 0;
            year = tint(vtup, i++);
            month = tint(vtup, i++);
            day = tint(vtup, i++);
            hour = tint(vtup, i++);
            min = tint(vtup, i++);
            sec = tint(vtup, i++);
            micro = tint(vtup, i++);
            // Integer hours, or the atom Z, keep timezone_set at its initial true. Any other atom,
            // or a list such as the [] from encode, clears it.
            if (vtup.elementAt(i) instanceof ConfELong) {
                timezone = tint(vtup, i);
            } else if (vtup.elementAt(i) instanceof ConfEAtom) {
                if ("Z".equals(((ConfEAtom) vtup.elementAt(i)).atomValue())) {
                    timezone = 0;
                    timezone_minutes = 0;
                } else {
                    timezone = 0;
                    timezone_set = false;
                }
            } else {
                timezone = 0;
                timezone_set = false;
            }
            i++;
            // Read after every zone branch, so it overrides the 0 set for Z. An unset zone still
            // takes the term's minutes, which encode writes as 0.
            timezone_minutes = tint(vtup, i++);
        } catch (Throwable e) {
            LOGGER.error("cannot mk date time ", e);
            throw new ConfBadTermException("cannot mk date time ", ErrorCode.ERR_BADTYPE, e);
        }
    }

    /**
     * Get the current ConfDatetime.
     * 
     * @return current datetime in UTC time
     */
    public static ConfDatetime getConfDatetime() {
        // Reads the current time in UTC. Calendar months are 0-based, hence +1. Milliseconds times
        // 1000 give micro, whose last three digits are always 0.
        TimeZone z = TimeZone.getTimeZone("UTC");
        GregorianCalendar cal = new GregorianCalendar(z);
        ConfDatetime now =
                new ConfDatetime(cal.get(GregorianCalendar.YEAR), cal.get(GregorianCalendar.MONTH)
                                                                  + 1, cal
                        .get(GregorianCalendar.DAY_OF_MONTH), cal
                        .get(GregorianCalendar.HOUR_OF_DAY), cal.get(GregorianCalendar.MINUTE),
                        cal.get(GregorianCalendar.SECOND), cal.get(GregorianCalendar.MILLISECOND)
                                                           * 1000, 0, 0);
        return now;
    }

    /**
     * Construct an instance from all values.
     * 
     * @param year in gregorian
     * @param month <tt>1 .. 12</tt>
     * @param day <tt>1 .. 31</tt>
     * @param hour <tt>0 .. 23</tt>
     * @param min <tt>0 .. 59</tt>
     * @param sec <tt>0 .. 59</tt>
     * @param micro <tt>0 .. 999999</tt>
     * @param timezone timezone hours
     * @param timezone_minutes timezone minutes
     */
    public ConfDatetime(int year, int month, int day, int hour, int min, int sec, int micro,
            int timezone, int timezone_minutes) {
        // No range checks here; timezone_set keeps its initial true, so this always makes a zoned
        // value.
        this.year = year;
        this.month = month;
        this.day = day;
        this.hour = hour;
        this.min = min;
        this.sec = sec;
        this.micro = micro;
        this.timezone = timezone;
        this.timezone_minutes = timezone_minutes;
    }

    /**
     * Instantiate a ConfDatetime from a string. <br/>
     * The timezone value is optional.
     * <p>
     * If omitted, the timezone is not set (timezone_set is false).
     * </p>
     * <p>
     * If the time is relative (no-zone specified), the timezone is not set. (timezone_set is false)
     * </p>
     * <p>
     * If timezone is set to the default "Z" timezone, the timezone is set and is equal to 0.
     * </p>
     * 
     * @param text ConfDatetime in string format.
     */
    public ConfDatetime(String text) {
        // A null text throws NullPointerException, and an empty one fails at charAt(-1).
        String tmp = text.trim();
        boolean isZeroZone = false;
        // A trailing Z is removed before the split and recorded, so the zone becomes 0:00 whatever
        // ConfTime reports.
        if (tmp.charAt(tmp.length() - 1) == 'Z') {
            isZeroZone = true;
            tmp = tmp.substring(0, tmp.length() - 1);
        }
        // Date before "T", time after. Text without "T" fails at vals[1] with
        // ArrayIndexOutOfBoundsException.
        String[] vals = tmp.split("T");
        // ConfDate also accepts a zone on the date part, but that zone is not used here.
        ConfDate d = new ConfDate(vals[0]);
        ConfTime t = new ConfTime(vals[1]);

        year = d.getYear();
        month = d.getMonth();
        day = d.getDay();

        hour = t.getHour();
        min = t.getMin();
        sec = t.getSec();
        micro = t.getMicro();

        if (isZeroZone) {
            timezone_set = true;
            timezone = 0;
            timezone_minutes = 0;
        } else {
            timezone_set = t.isTimezoneSet();
            timezone = t.getTimezone();
            timezone_minutes = t.getTimezoneMinutes();
        }

    }

    /**
     * Instantiate a date from system time. <br/>
     * PRE: timezone is set in system.
     * 
     * @deprecated Timezone is set to the default timezone with local system time.
     */
    @Deprecated
    public ConfDatetime() {
        // Uses the JVM default time zone.
        this(new GregorianCalendar());
    }

    /**
     * Instantiate a date from time info in gregorian.
     * 
     * @param cal gregorian from which to instantiate.
     * @deprecated Use another constructor instead.
     */
    @Deprecated
    public ConfDatetime(GregorianCalendar cal) {
        this.year = cal.get(GregorianCalendar.YEAR);
        this.month = cal.get(GregorianCalendar.MONTH) + 1;
        this.day = cal.get(GregorianCalendar.DAY_OF_MONTH);
        this.hour = cal.get(GregorianCalendar.HOUR_OF_DAY);
        this.min = cal.get(GregorianCalendar.MINUTE);
        this.sec = cal.get(GregorianCalendar.SECOND);
        this.micro = cal.get(GregorianCalendar.MILLISECOND) * 1000;

        // Offset in milliseconds, daylight saving included.
        int zoneoffset = cal.get(GregorianCalendar.ZONE_OFFSET)
                         + cal.get(GregorianCalendar.DST_OFFSET);

        int zo_hours = zoneoffset / (60 * 60 * 1000);
        // Both parts truncate toward zero and keep the sign. +05:30 is 19800000 ms, giving 5 and
        // 30; -03:30 gives -3 and -30.
        int zo_mins = zoneoffset / (60 * 1000) - zo_hours * 60;
        this.timezone = zo_hours;
        this.timezone_minutes = zo_mins;
        this.timezone_set = true;
    }

    private int year;

    private int month;

    private int day;

    private int timezone;

    private int hour;

    private int min;

    private int sec;

    private int micro;

    private boolean timezone_set = true;

    private int timezone_minutes;

    /**
     * Get year of ConfDatetime.
     * 
     * @return year
     */
    public int getYear() {
        return year;
    }

    /**
     * Get month of ConfDatetime.
     * 
     * @return month
     */
    public int getMonth() {
        return month;
    }

    /**
     * Get day of ConfDatetime.
     * 
     * @return day
     */
    public int getDay() {
        return day;
    }

    /**
     * Get hour of ConfDatetime.
     * 
     * @return hour
     */
    public int getHour() {
        return hour;
    }

    /**
     * Get minutes of ConfDatetime.
     * 
     * @return minutes
     */
    public int getMin() {
        return min;
    }

    /**
     * Get second of ConfDatetime.
     * 
     * @return second
     */
    public int getSec() {
        return sec;
    }

    /**
     * Get microsecond of ConfDatetime.
     * 
     * @return microsecond
     */
    public int getMicro() {
        return micro;
    }

    /**
     * Get timezone of ConfDatetime.
     * 
     * @return timezone
     */
    public int getTimezone() {
        return timezone;
    }

    /**
     * Test if the timezone value of ConfDatetime is set.
     * 
     * @return <code>true</code> if timezone is set.
     */
    public boolean isTimezoneSet() {
        return timezone_set;
    }

    /**
     * Get timezone minutes of ConfDatetime.
     * 
     * @return timezone minutes
     */
    public int getTimezoneMinutes() {
        return timezone_minutes;
    }

    /**
     * Get a GregorianCalendar representation of this datetime.
     * 
     * @return gregorian calender with time info from this class.
     * @deprecated The calendar is not an exact representation of this datetime.
     */
    @Deprecated
    public GregorianCalendar getCalendar() {
        // The calendar starts in the default zone; an unset zone leaves it there.
        GregorianCalendar date = new GregorianCalendar();
        date.set(year, month - 1, day, hour, min, sec);
        // Truncated to milliseconds: micro 263999 gives 263.
        date.set(GregorianCalendar.MILLISECOND, (int) (micro / 1000.0));
        if (timezone_set) {
            // the minutes take the sign of the hours (parsed text keeps them positive)
            int tz_offset = (timezone * 60 + (timezone < 0 ? -Math.abs(timezone_minutes)
                                              : timezone_minutes)) * 60 * 1000;
            // For example, -3 hours with 30 or -30 minutes gives (-180 - 30) * 60000 = -12600000
            // ms.
            date.set(GregorianCalendar.ZONE_OFFSET, tz_offset);
        }
        return date;
    }

    /**
     * Returns true if this datetime is before the given datetime.
     * 
     * @param time ConfDatetime to compare with.
     * @return <code>true</code> if this datetime is before <code>time</code>
     * @deprecated Compares via {@link #getCalendar()}.
     */
    @Deprecated
    public boolean before(ConfDatetime time) {
        Calendar mine = this.getCalendar();
        Calendar other = time.getCalendar();
        return mine.before(other);
    }

    /**
     * Returns true if this datetime is after the given datetime.
     * 
     * @param time ConfDatetime to compare with
     * @return <code>true</code> if this datetime is after <code>time</code>
     * @deprecated Compares via {@link #getCalendar()}.
     */
    @Deprecated
    public boolean after(ConfDatetime time) {
        Calendar mine = this.getCalendar();
        Calendar other = time.getCalendar();
        return mine.after(other);
    }

    /**
     * Test for equality.
     * 
     * @param o object to test for equality.
     * @return <code>true</code> if the given object is an equal ConfDatetime.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        // Exact class match, so a subclass instance is never equal to a ConfDatetime.
        if ((o == null) || (o.getClass() != this.getClass())) {
            return false;
        }

        ConfDatetime d = (ConfDatetime) o;
        // Zone minutes count only when the zone is set.
        return (year == d.year) && (month == d.month) && (day == d.day) && (hour == d.hour)
               && (min == d.min) && (sec == d.sec) && (micro == d.micro)
               && (timezone == d.timezone) && (timezone_set == d.timezone_set)
               && (!timezone_set || (timezone_minutes == d.timezone_minutes));
    }

    /**
     * Get a hash code calculation.
     * 
     * @return hash code calculation.
     */
    @Override
    public int hashCode() {
        // micro and timezone_minutes are left out; values differing only there share a hash, which
        // equals still tells apart.
        int hash = 7;
        hash = 31 * hash + year;
        hash = 31 * hash + month;
        hash = 31 * hash + day;
        hash = 31 * hash + hour;
        hash = 31 * hash + min;
        hash = 31 * hash + sec;
        hash = 31 * hash + timezone;
        hash = 31 * hash + (timezone_set ? 1 : 0);
        return hash;
    }

    /**
     * Get tuple element <code>i</code> as an int, 0 if it is out of range.
     */
    private int tint(ConfETuple t, int i) {
        // Only the range exception maps to 0; a non-integer element throws ClassCastException to
        // the caller.
        try {
            return ((ConfELong) t.elementAt(i)).intValue();
        } catch (ConfERangeException e) {
            return 0;
        }
    }

    /**
     * Get ConfDatetime as string.
     * 
     * @return ConfDatetime as string.
     */
    @Override
    public String toString() {
        // Cleared so repeated calls do not append to the previous text.
        stringRep.setLength(0);

        // UTC has no daylight-saving gaps that would shift the printed fields
        java.util.GregorianCalendar date =
            new java.util.GregorianCalendar(TimeZone.getTimeZone("UTC"));
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        // GregorianCalendar is lenient by default, so out-of-range fields roll over; hour 24
        // prints as 00 of the next day.
        date.set(year, month - 1, day, hour, min, sec);
        date.set(java.util.GregorianCalendar.MILLISECOND, (int) (micro / 1000.0));
        stringRep.append(format.format(date.getTime()));
        stringRep.append(".");

        // fraction part
        String microStr = String.valueOf(micro);
        // Padded to six digits: micro 5000 gives "005000". Over six digits keeps the first six:
        // 1234567 gives "123456".
        if (microStr.length() < 6) {
            stringRep.append(ZEROS.substring(0, 6 - microStr.length()));
        } else if (microStr.length() > 6) {
            microStr = microStr.substring(0, 6);
        }
        stringRep.append(microStr);

        if (timezone_set) {
            // If this datetime has timezone info
            if (timezone == 0 && timezone_minutes == 0) {
                // And timezone is zero, i.e. datetime is in UTC timezone
                stringRep.append("+00:00");
            } else {
                // Timezone is set
                int hours = timezone;
                int minutes = Math.abs(timezone_minutes);
                // Either part negative gives "-": -3/30 prints "-03:30", and 0/-30 prints
                // "-00:30".
                if (hours >= 0 && timezone_minutes >= 0) {
                    stringRep.append("+");
                } else {
                    stringRep.append("-");
                }
                hours = Math.abs(hours);
                if (hours < 10) {
                    stringRep.append("0");
                }
                stringRep.append(hours);
                stringRep.append(":");
                if (minutes < 10) {
                    stringRep.append("0");
                }
                stringRep.append(minutes);
            }
        } else {
            // No timezone info, default to no-zone
            stringRep.append("-00:00");
        }
        return stringRep.toString();
    }

    /**
     * Encode this <code>ConfDatetime</code>.
     * 
     * @return {@link ConfEObject}
     */
    @Override
    public ConfEObject encode() {
        ConfEObject tzone, tmins;

        // An unset zone is encoded as a list with minutes 0; the term constructor reads a list
        // back as unset.
        if (timezone_set) {
            tzone = new ConfELong(timezone);
            tmins = new ConfELong(timezone_minutes);
        } else {
            tzone = new ConfEList();
            tmins = new ConfELong(0L);
        }

        // Writes {19, {nine fields}}, the tagged form the term constructor unwraps.
        return new ConfETuple(new ConfEObject[] {
                new ConfELong(19L),
                new ConfETuple(new ConfEObject[] {
                        new ConfELong(year),
                        new ConfELong(month),
                        new ConfELong(day),
                        new ConfELong(hour),
                        new ConfELong(min),
                        new ConfELong(sec),
                        new ConfELong(micro),
                        tzone,
                        tmins
                })
        });
    }

    /**
     * Implementation of {@link Comparable#compareTo(Object)} for <code>ConfDatetime</code>.
     * 
     * @param o the object to be compared.
     * @return negative integer, zero, or a positive integer as this object is less than, equal to,
     *         or greater than the specified object.
     * @deprecated Compares via {@link #getCalendar()}.
     */
    @Override
    @Deprecated
    public int compareTo(ConfDatetime o) {
        // Unset zones are taken in the JVM default time zone.
        return this.getCalendar().compareTo(o.getCalendar());
    }

}
