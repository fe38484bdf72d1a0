/*
 * Checks the value classes through their string form, wire term and decoding. Each case in
 * parseEncodeDecodePrint builds a value from a string through a Maker and prints it. It then
 * encodes the value to a term, writes and reads that term as bytes, and decodes it with
 * ConfObject.decode. The result must have the same class, equal value, equal hash and the same
 * string. The other tests cover rejected strings, equality and hashing of empty or unqualified
 * values, and the ordering and printing of times.
 */
package com.ralnetra.conf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnetra.proto.ConfEAtom;
import com.ralnetra.proto.ConfEList;
import com.ralnetra.proto.ConfELong;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfInputStream;
import com.ralnetra.proto.ConfETuple;
import com.ralnetra.proto.ConfOutputStream;

import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.TimeZone;

import org.junit.Test;

/**
 * Value classes: string form, term encoding and ConfObject.decode.
 */
public class ValuesTest {

    /**
     * One functional type lets constructors that take a String, including those throwing
     * ConfException, sit in one table as method references.
     */
    private interface Maker {
        ConfValue make(String s) throws Exception;
    }

    /** Encode to a term, write and read the term as bytes, decode it. */
    private static ConfObject wireRoundTrip(ConfObject v) throws Exception {
        // Going through bytes catches terms that encode but cannot be read back from the wire
        // format.
        ConfOutputStream os = new ConfOutputStream();
        os.write_any(v.encode());
        ConfEObject back = new ConfInputStream(os.toByteArray()).read_any();
        // decode chooses the value class from the term alone, so the class check below proves the
        // term carries enough to tell the types apart.
        return ConfObject.decode(back);
    }

    @Test
    public void parseEncodeDecodePrint() throws Exception {
        // The strings sit at range edges, such as signed minima and unsigned maxima including
        // uint64 past long's range, and are in canonical form, because the printed string must
        // equal the input exactly.
        Object[][] cases = {
            {(Maker) ConfBuf::new, "h\u00e9llo w\u00f6rld"},
            {(Maker) ConfBool::new, "true"},
            {(Maker) ConfBool::new, "false"},
            {(Maker) ConfInt8::new, "-128"},
            {(Maker) ConfInt16::new, "-32768"},
            {(Maker) ConfInt32::new, "-2147483648"},
            {(Maker) ConfInt64::new, "-9223372036854775808"},
            {(Maker) ConfUInt8::new, "255"},
            {(Maker) ConfUInt16::new, "65535"},
            {(Maker) ConfUInt32::new, "4294967295"},
            {(Maker) ConfUInt64::new, "18446744073709551615"},
            {(Maker) ConfFloat::new, "1.5"},
            {(Maker) ConfEnumeration::new, "3"},
            {(Maker) ConfIdentityRef::new, "12345:67890"},
            {(Maker) ConfIPv4::new, "10.0.0.1"},
            {(Maker) ConfIPv6::new, "2001:db8::1"},
            {(Maker) ConfIPv6::new, "::ffff:10.0.0.1"},
            {(Maker) ConfIPv4Prefix::new, "10.0.0.0/8"},
            {(Maker) ConfIPv6Prefix::new, "2001:db8::/32"},
            {(Maker) ConfDate::new, "2024-01-31"},
            {(Maker) ConfDate::new, "2024-01-31Z"},
            {(Maker) ConfDate::new, "2024-01-31-05:30"},
            {(Maker) ConfDuration::new, "P1Y2M3DT4H5M6.000007S"},
            {(Maker) ConfDuration::new, "PT0S"},
            {(Maker) ConfBinary::new, "AAEC/w=="},
            {(Maker) ConfBit32::new, "4294967295"},
            {(Maker) ConfBit64::new, "18446744073709551615"},
            {(Maker) ConfHexList::new, "0a:1b:ff"},
            {(Maker) ConfOctetList::new, "1.2.3"},
            {(Maker) ConfDottedQuad::new, "1.2.3.4"},
            {(Maker) ConfDecimal64::new, "12.50"},
            {(Maker) ConfTime::new, "10:20:30"},
            {(Maker) ConfDatetime::new, "2024-01-31T10:20:30.000005+01:00"},
        };
        for (Object[] c : cases) {
            String s = (String) c[1];
            ConfValue v = ((Maker) c[0]).make(s);
            assertEquals(s, v.toString());
            ConfObject d = wireRoundTrip(v);
            assertEquals(s, v.getClass(), d.getClass());
            assertEquals(s, v, d);
            assertEquals(s, v.hashCode(), d.hashCode());
            assertEquals(s, s, d.toString());
        }
        // values without a string form
        ConfValue[] others = {new ConfNoExists(), new ConfDefault(),
            new ConfList(new ConfObject[] {new ConfInt32(7), new ConfBuf("x")})};
        for (ConfValue v : others) {
            assertEquals(v, wireRoundTrip(v));
        }
        // IPv6 prints in compressed lowercase form, so a long-form input does not print back as
        // given.
        assertEquals("2001:db8::1", new ConfIPv6("2001:0DB8:0:0:0:0:0:1").toString());
        // the DP protocol sends some integers bare
        assertEquals(123L, new ConfUInt32(new ConfELong(123)).longValue());
    }

    @Test
    public void badStringsAreRejected() throws Exception {
        // Each string is malformed or out of range for its type, for example one past the int8
        // maximum, a negative unsigned value, one past the uint64 maximum, or a trailing letter.
        // Every one must fail with ERR_BADTYPE.
        Object[][] bad = {
            {(Maker) ConfInt8::new, "128"},
            {(Maker) ConfUInt32::new, "-1"},
            {(Maker) ConfUInt64::new, "18446744073709551616"},
            {(Maker) ConfInt32::new, "12x"},
            {(Maker) ConfBool::new, "yes"},
            {(Maker) ConfFloat::new, "abc"},
            {(Maker) ConfEnumeration::new, "up"},
            {(Maker) ConfIPv4::new, "1.2.3"},
            {(Maker) ConfIPv4::new, "1.2.3.256"},
            {(Maker) ConfIPv6::new, "1::2::3"},
            {(Maker) ConfIPv4Prefix::new, "10.0.0.0/33"},
            {(Maker) ConfIPv6Prefix::new, "2001:db8::"},
            {(Maker) ConfDuration::new, "P1H"},
            {(Maker) ConfBinary::new, "!!"},
            {(Maker) ConfHexList::new, "0g:11"},
            {(Maker) ConfBit32::new, "4294967296"},
            {(Maker) ConfIdentityRef::new, "noname"},
            {(Maker) ConfDottedQuad::new, "1.2.3.256"},
            {(Maker) ConfDottedQuad::new, "1.-2.3.4"},
        };
        for (Object[] c : bad) {
            try {
                ((Maker) c[0]).make((String) c[1]);
                fail("accepted " + c[1]);
            } catch (ConfException e) {
                assertEquals((String) c[1], ErrorCode.ERR_BADTYPE, e.getErrorCode());
            }
        }
        // A bad month in a date fails with IllegalArgumentException naming the string, not with
        // ConfException.
        try {
            new ConfDate("2024-13-01");
            fail("accepted a bad date");
        } catch (IllegalArgumentException e) {
            assertTrue(e.getMessage().contains("2024-13-01"));
        }
    }

    @Test
    public void emptyAndUnqualifiedValuesCompareAndHash() throws Exception {
        ConfEObject[] none = new ConfEObject[0];
        HashSet<Object> set = new HashSet<Object>();
        // A key built from an empty tuple and one built from a null array are equal with equal
        // hashes, so the set keeps one.
        set.add(new ConfKey(new ConfETuple(none)));
        set.add(new ConfKey((ConfObject[]) null));
        assertEquals(1, set.size());
        ConfList l = new ConfList(new ConfEList());
        // A list built from an empty term compares equal to one from the no-argument constructor
        // and hashes the same.
        assertEquals(0, l.compareTo(new ConfList()));
        assertEquals(new ConfList().hashCode(), l.hashCode());
        l.addElem(new ConfInt32(1));
        assertTrue(l.isMember(new ConfInt32(1)));
        ConfObjectRef empty = new ConfObjectRef(new ConfEList());
        ConfObjectRef one = new ConfObjectRef(new ConfObject[] {new ConfInt32(1)});
        // An empty object ref differs from a one-element ref in both directions and sorts before
        // it.
        assertTrue(!empty.equals(one) && !one.equals(empty));
        assertTrue(empty.compareTo(one) < 0);
        // A qname decoded from a one-atom tuple has no prefix. It sorts before a prefixed name and
        // equals a qname whose prefix is "undefined", which prints only the name.
        ConfQname bare = new ConfQname(new ConfETuple(new ConfEObject[] {new ConfEAtom("x")}));
        assertTrue(bare.compareTo(new ConfQname("p", "x")) < 0);
        ConfQname undef = new ConfQname("undefined", "x");
        assertEquals(bare, undef);
        assertEquals("x", undef.toString());
        assertEquals(bare, wireRoundTrip(undef));
        // lenient tags: same name, with and without a prefix
        set.add(new ConfTag("x"));
        // Tags compare by name only, so the prefixed tag is found as the unprefixed one already in
        // the set.
        assertTrue(set.contains(new ConfTag("p", "x")));
    }

    @Test
    public void timesCompareAndPrintTheirFields() throws Exception {
        assertEquals(0, new ConfTime("10:20:30").compareTo(new ConfTime("10:20:30")));
        // A fraction of a second makes a time later, and an explicit offset makes it differ from
        // the same clock time without one.
        assertTrue(new ConfTime("10:20:30.5").compareTo(new ConfTime("10:20:30")) > 0);
        assertTrue(new ConfTime("10:20:30+01:00").compareTo(new ConfTime("10:20:30")) != 0);
        // St_Johns is at -03:30 in January, so the datetime takes that offset from the calendar's
        // zone and prints six fraction digits.
        GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("America/St_Johns"));
        cal.clear();
        cal.set(2024, 0, 31, 10, 20, 30);
        assertEquals("2024-01-31T10:20:30.000000-03:30", new ConfDatetime(cal).toString());
        // 10:00 at -03:30 is 13:30 UTC, which is later than 13:15Z, so the comparison is positive.
        assertTrue(new ConfDatetime("2024-01-31T10:00:00-03:30")
                   .compareTo(new ConfDatetime("2024-01-31T13:15:00Z")) > 0);
        // The default zone is saved and restored in finally so that later tests see the JVM's own
        // default.
        TimeZone def = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
            // 02:30 on this day does not exist in Berlin (clocks go to 03:00)
            String s = "2024-03-31T02:30:00.000000+00:00";
            // The string carries its own +00:00 offset, so it prints back unchanged even though
            // that local time does not exist in the default zone.
            assertEquals(s, new ConfDatetime(s).toString());
        } finally {
            TimeZone.setDefault(def);
        }
    }
}
