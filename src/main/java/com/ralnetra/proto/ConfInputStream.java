package com.ralnetra.proto;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A class for reading a series of bytes from an existing byte array. 
 * 
 * <p>
 * ConfInputStream is a wrapper for the Java
 * {@link java.io.ByteArrayInputStream ByteArrayInputStream} class to simplify
 * for decoding a byte stream into data types used by Erlang. 
 * <p>
 * 
 * @see java.io.ByteArrayInputStream
 * @see com.ralnetra.proto.ConfOutputStream
 * 
 */

public class ConfInputStream extends ByteArrayInputStream {

	/**
	 * Every decode failure below is logged at error level and then thrown, so callers that catch
	 * it still leave a log line.
	 */
	private static Logger LOGGER = LogManager.getLogger(ConfInputStream.class);

	/**
	 * Creates a <code>ConfInputStream</code> with a specific byte array as
	 * input.
	 * 
	 * @param buf
	 *            The byte array to be read
	 */
	public ConfInputStream(byte[] buf) {
		super(buf);
	}

	/**
	 * Creates a <code>ConfInputStream</code> with a specific byte array, offset
	 * position and length of the input to be read.
	 * 
	 * @param buf
	 *            The byte array to be read
	 * @param offset
	 *            The input's offset position
	 * @param length
	 *            The length of the input
	 */
	public ConfInputStream(byte[] buf, int offset, int length) {
		// Positions stay indices into the whole array: pos starts at offset and count is offset
		// plus length, capped at buf.length.
		super(buf, offset, length);
	}

	/**
	 * Gets the current position of a stream.
	 * 
	 * @return int - Current position
	 */
	public int getPos() {
		return pos;
	}

	/**
	 * Sets the position of a stream.
	 * 
	 * @param pos
	 *            The position to set here
	 * @return int - The old position before this new position got set
	 */
	public int setPos(int pos) {
		int oldpos = this.pos;

		// Clamped to 0..count, e.g. setPos(-5) moves to 0 and a position past the end moves to
		// count.
		if (pos > this.count) {
			pos = this.count;
		} else if (pos < 0) {
			pos = 0;
		}

		this.pos = pos;

		// Returning the old position lets a caller peek ahead and then restore it.
		return oldpos;
	}

	/**
	 * Reads a number of bytes equal to the length of buf from this input stream
	 * into an array of bytes.
	 * 
	 * @param buf
	 *            The buffer into which the data is read
	 * @return int - The total number of bytes read into the buffer, or -1 if
	 *         there is no more data because the end of the stream has been
	 *         reached
	 * @throws ConfEDecodeException
	 *             If an I/O error occurs
	 */
	public int readN(byte[] buf) throws ConfEDecodeException {
		try {
			// Reads fewer bytes than buf.length when the data runs out, and -1 at the end; the
			// rest of buf is left as it was.
			return super.read(buf);
		} catch (IOException e) {
			LOGGER.error("Cannot read from input stream");
			throw new ConfEDecodeException("Cannot read from input stream", e);
		}
	}

	/**
	 * Gets the byte at the present position without increasing the stream.
	 * 
	 * @return int - The next byte on the stream
	 * @throws ConfEDecodeException
	 *             If an I/O error occurs
	 */
	public int peek() throws ConfEDecodeException {
		try {
			// Bytes are signed in Java; adding 256 maps e.g. -1 to 255, so the result is 0..255.
			int i = (int) buf[pos];
			if (i < 0)
				i += 256;
			return i;
		} catch (Throwable e) {
			// Reached when pos is at or past the array end; the index error becomes a decode
			// error.
			LOGGER.error("Cannot read from input stream");
			throw new ConfEDecodeException("Cannot read from input stream", e);
		}
	}

	/**
	 * Reads one byte from this stream.
	 * 
	 * @return int - The next byte of data
	 * @throws ConfEDecodeException
	 *             If the end of the stream is reached
	 */
	public int read1() throws ConfEDecodeException {
		int i = super.read();
		// super.read() gives -1 at the end of data, turned into an exception here.
		if (i < 0) {
			LOGGER.error("Cannot read from input stream");
			throw new ConfEDecodeException("Cannot read from input stream");
		}
		return i;
	}

	/**
	 * Reads a 2-byte integer from this stream in <a
	 * href="http://en.wikipedia.org/wiki/Endianness">big endian</a> format.
	 * 
	 * @return int - An integer value between 0 and 65535
	 * @throws ConfEDecodeException
	 *             If an I/O error occurs
	 */
	public int read2BE() throws ConfEDecodeException {
		int i;
		byte[] b = new byte[2];

		try {
			// The byte count is not checked; bytes not filled stay 0.
			super.read(b);
		} catch (IOException e) {
			LOGGER.error("Cannot read from input stream");
			throw new ConfEDecodeException("Cannot read from input stream", e);
		}

		// Masks undo sign extension, e.g. bytes 0x01, 0x02 give 258 and 0xFF, 0xFF give 65535.
		i = (b[0] << 8) & 0x0000FF00;
		i += (b[1] & 0x000000FF);
		return i;
	}

	/**
	 * Reads a 4-byte integer from this stream in <a
	 * href="http://en.wikipedia.org/wiki/Endianness">big endian</a> format.
	 * 
	 * @return int - A 4 byte integer
	 * @throws ConfEDecodeException
	 *             If an I/O error occurs
	 */
	public int read4BE() throws ConfEDecodeException {
		int i;
		byte[] b = new byte[4];

		try {
			super.read(b);
		} catch (IOException e) {
			LOGGER.error("Cannot read from input stream");
			throw new ConfEDecodeException("Cannot read from input stream", e);
		}
		// The result is signed, e.g. bytes FF FF FF FE give -2; callers wanting an unsigned value
		// must check.
		i = (b[0] << 24) & 0xFF000000;
		i += (b[1] << 16) & 0x00FF0000;
		i += (b[2] << 8) & 0x0000FF00;
		i += (b[3] & 0x000000FF);
		return i;

	}

	/**
	 * Reads a 2-byte integer from this stream in <a
	 * href="http://en.wikipedia.org/wiki/Endianness">little endian</a> format.
	 * 
	 * @return int - An integer value between 0 and 65535
	 * @throws ConfEDecodeException
	 *             If an I/O error occurs
	 */
	public int read2LE() throws ConfEDecodeException {
		int i;
		byte[] b = new byte[2];

		try {
			super.read(b);
		} catch (IOException e) {
			LOGGER.error("Cannot read from input stream");
			throw new ConfEDecodeException("Cannot read from input stream", e);
		}
		// Low byte first, e.g. bytes 0x02, 0x01 give 258.
		i = (b[1] << 8) & 0x0000FF00;
		i += (b[0] & 0x000000FF);
		return i;
	}

	/**
	 * Reads a 4-byte integer from this stream in <a
	 * href="http://en.wikipedia.org/wiki/Endianness">little endian</a> format.
	 * 
	 * @return int - A 4 byte integer
	 * @throws ConfEDecodeException
	 *             If an I/O error occurs
	 */
	public int read4LE() throws ConfEDecodeException {
		int i;
		byte[] b = new byte[4];

		try {
			super.read(b);
		} catch (IOException e) {
			LOGGER.error("Cannot read from input stream");
			throw new ConfEDecodeException("Cannot read from input stream", e);
		}
		// Low byte first, e.g. bytes FE FF FF FF give -2.
		i = (b[3] << 24) & 0xFF000000;
		i += (b[2] << 16) & 0x00FF0000;
		i += (b[1] << 8) & 0x0000FF00;
		i += (b[0] & 0x000000FF);
		return i;

	}

	/**
	 * Reads a long integer from this stream in <a
	 * href="http://en.wikipedia.org/wiki/Endianness">little endian</a> format.
	 * 
	 * @return An integer value
	 * @throws ConfEDecodeException
	 *             If an I/O error occurs
	 */
	public long readLE(int n) throws ConfEDecodeException {
		byte[] b = new byte[n];
		long v = 0;

		try {
			super.read(b);
		} catch (IOException e) {
			LOGGER.error("Cannot read from input stream");
			throw new ConfEDecodeException("Cannot read from input stream", e);
		}

		// Starts from the last byte so it ends up highest, e.g. bytes 01 02 give 0x0201, which is
		// 513. With n above 8 the high bytes shift out; with n of 8 a set top bit gives a negative
		// long.
		for (int i = n - 1; i >= 0; i--) {
			v <<= 8;
			v |= (b[i] & 0x00000000FF);
		}
		return v;
	}

	/**
	 * Reads a long integer from this stream in <a
	 * href="http://en.wikipedia.org/wiki/Endianness">big endian</a> format.
	 * 
	 * @return long - The long integer
	 * @throws ConfEDecodeException
	 *             If an I/O error occurs
	 */
	public long readBE(int n) throws ConfEDecodeException {
		byte[] b = new byte[n];
		long v = 0;

		try {
			super.read(b);
		} catch (IOException e) {
			LOGGER.error("Cannot read from input stream");
			throw new ConfEDecodeException("Cannot read from input stream", e);
		}

		// The first byte ends up highest, e.g. bytes 01 02 give 258; as in readLE, n above 8 loses
		// the high bytes.
		for (int i = 0; i < n; i++) {
			v <<= 8;
			v |= (b[i] & 0x00000000FF);
		}
		return v;
	}

	/**
	 * Reads a boolean value from the stream.
	 * 
	 * @return boolean - true if the atom is "true" (ignoring case), otherwise
	 *         false
	 * @throws ConfEDecodeException
	 *             Booleans are encoded as atoms. If the tag encountered was
	 *             not of type atom, this exception is thrown.
	 */
	public boolean read_boolean() throws ConfEDecodeException {
		// Boolean.valueOf ignores case, so TRUE gives true and any other atom, such as yes, gives
		// false without an error.
		return Boolean.valueOf(read_atom()).booleanValue();
	}

	/**
	 * Reads an atom from this stream.
	 * 
	 * @return String - The decoded atom
	 * @throws ConfEDecodeException
	 *             If the tag encountered was not of type atom or if there was
	 *             an I/O error
	 */
	public String read_atom() throws ConfEDecodeException {
		int tag = read1();
		// Tag 131 is the version byte; it is skipped once, so a term read on its own or nested
		// decodes alike.
		if (tag == 131) { // skip version magic
			tag = read1();
		}
		if (tag != 100) {
			LOGGER.error("wrong tag encountered, expected 100, got " + tag);
			throw new ConfEDecodeException(
					"wrong tag encountered, expected 100, got " + tag);
		}
		// The length is two unsigned bytes, 0..65535.
		int len = read2BE();
		byte[] strbuf = new byte[len];
		readN(strbuf);
		// Decoded with the platform default charset, so the 255 limit below counts chars, not
		// bytes.
		String atom = new String(strbuf);

		/*
		 * Atoms are limited to 255 characters, so a longer element is
		 * truncated.
		 */

		if (atom.length() > 255) {
			atom = atom.substring(0, 255);
		}
		return atom;
	}

	/**
	 * Reads a binary byte array from this stream.
	 * 
	 * The binary data is of length n, where n is an integer in <a
	 * href="http://en.wikipedia.org/wiki/Endianness">big endian</a> format.
	 * 
	 * @return byte[] - The binary byte array
	 * @throws ConfEDecodeException
	 *             If the tag encountered was not of type binary or if there was
	 *             an I/O error
	 */
	public byte[] read_binary() throws ConfEDecodeException {
		int tag = read1();
		if (tag == 131) { // skip version magic
			tag = read1();
		}
		if (tag != 109) {
			LOGGER.error("Wrong tag encountered, expected 109, got " + tag);
			throw new ConfEDecodeException("Wrong tag encountered, expected " +
					"109, got " +
					tag);
		}
		// The length is a signed 4-byte value; with its top bit set, new byte[len] throws
		// NegativeArraySizeException rather than ConfEDecodeException.
		int len = read4BE();
		byte[] bin = new byte[len];
		readN(bin);

		return bin;
	}

	/**
	 * Reads a float value of floating point precision from this stream.
	 * 
	 * @return float - The float value
	 * @throws ConfEDecodeException
	 *             If the tag encountered was not of type float or if there was
	 *             an I/O error
	 */
	public float read_float() throws ConfEDecodeException {
		BigDecimal val = getFloatOrDouble();
		// Goes through BigDecimal, so a value outside the float range becomes infinity and extra
		// digits are rounded.
		return val.floatValue();
	}

	/**
	 * Reads a float value of double floating point precision from the stream.
	 * 
	 * @return double - The double value
	 * @throws ConfEDecodeException
	 *             If the tag encountered was not of type double or if there was
	 *             an I/O error
	 */
	public double read_double() throws ConfEDecodeException {
		BigDecimal val = getFloatOrDouble();
		return val.doubleValue();
	}

	/**
	 * Reads a float or double floating point value from this stream and converts 
	 * it to a BigDecimal.
	 * 
	 * <p>
	 * <b>Note:</b> There is no check done as to which type the value is.
	 * 
	 * @return BigDecimal
	 * @throws ConfEDecodeException
	 *             If the tag encountered was not of type float/double or if
	 *             there was an I/O error
	 */

	private BigDecimal getFloatOrDouble() throws ConfEDecodeException {
		// The text form after tag 99 is read as exactly 31 bytes.
		byte[] strbuf = new byte[31];
		BigDecimal val;
		int tag = read1();
		if (tag == 131) { // skip version magic
			tag = read1();
		}
		if (tag == 70) {
			// Tag 70 holds 8 bytes of IEEE 754 bits, big-endian. BigDecimal.valueOf throws
			// NumberFormatException for NaN or infinity, which is not caught here.
			Double d = java.lang.Double.longBitsToDouble(readBE(8));
			val = BigDecimal.valueOf(d.doubleValue());
			return val;
		}
		if (tag != 99) {
			LOGGER.error("Wrong tag encountered, expected 99, got " + tag);
			throw new ConfEDecodeException("Wrong tag encountered, expected " +
					"99, got " +
					tag);
		}
		readN(strbuf);
		// Decoded with the platform default charset; e.g. "1.50000000000000000000e+01" followed by
		// padding parses as 1.5 with exponent 1, giving 15.
		String str = new String(strbuf);
		int epos = str.indexOf('e', 0);
		if (epos < 0) {
			LOGGER.error("Invalid float format: '" + str + "'");
			throw new ConfEDecodeException(
					"Invalid float format: '" + str + "'");
		}
		// trim drops every char up to U+0020, including NUL padding after the exponent.
		String estr = str.substring(epos + 1).trim();
		// A leading + is removed here; a leading - is kept for Integer.valueOf to read.
		if (estr.substring(0, 1).equals("+")) {
			estr = estr.substring(1);
		}
		int exp = Integer.valueOf(estr).intValue();
		// Scaling by the exponent keeps the decimal exact, e.g. 1.5 moved right 1 is 15, and moved
		// right -2 is 0.015.
		val = new BigDecimal(str.substring(0, epos)).movePointRight(exp);

		return val;
	}

	/**
	 * Reads a byte from an integer value on the stream.
	 * 
	 * <p>
	 * E.g. if value on stream is 3111, the exception is thrown, as the byte
	 * value can only handle values up to 127.
	 * 
	 * @return byte
	 * @throws ConfEDecodeException
	 *             In case the expected data being read does not fit into a byte
	 *             value
	 */
	public byte read_byte() throws ConfEDecodeException {
		// Signed check: 200 fails because (byte) 200 is -56, while -128..127 pass.
		long l = read_long(false);
		byte i = (byte) l;
		if (l != (long) i) {
			LOGGER.error("Value does not fit in byte: " + l);
			throw new ConfEDecodeException("Value does not fit in byte: " + l);
		}
		return i;
	}

	/**
	 * Reads a character from an integer value on the stream.
	 * 
	 * @return char
	 * @throws ConfEDecodeException
	 *             In case the expected data being read does not fit into a char
	 *             value
	 */
	public char read_char() throws ConfEDecodeException {
		// Unsigned check: 65 passes, and 70000 fails because (char) 70000 is 4464.
		long l = read_long(true);
		char i = (char) l;
		if (l != ((long) i & 0xFFFFL)) {
			LOGGER.error("Value does not fit in char: " + l);
			throw new ConfEDecodeException("Value does not fit in char: " + l);
		}
		return i;
	}

	/**
	 * Reads an unsigned int integer from a long value on the stream.
	 * 
	 * <p>
	 * E.g. if a value on the stream is -30, the exception is thrown as the
	 * value is negative and unsigned int's can only handle non-negative values.
	 * 
	 * @return int
	 * @throws ConfEDecodeException
	 *             In case the expected data being read does not fit into an
	 *             unsigned int value
	 */
	public int read_uint() throws ConfEDecodeException {
		long l = read_long(true);
		int i = (int) l;
		// Unsigned check against the low 32 bits: 4294967295 passes and is returned as the int -1,
		// so callers read the result as unsigned.
		if (l != ((long) i & 0xFFFFFFFFL)) {
			LOGGER.error("Value does not fit in uint: " + l);
			throw new ConfEDecodeException("Value does not fit in uint: " + l);
		}

		return i;
	}

	/**
	 * Reads an integer from a long value on the stream.
	 * 
	 * <p>
	 * E.g. if value on stream is -2147483649, the exception is thrown as the
	 * value is lower than the minimum value for int's which is -2147483648.
	 * 
	 * @return int
	 * @throws ConfEDecodeException
	 *             In case the expected data being read does not fit into an int
	 *             value
	 */
	public int read_int() throws ConfEDecodeException {
		long l = read_long(false);
		int i = (int) l;
		// Only -2147483648..2147483647 pass; anything else changes when cast to int.
		if (l != (long) i) {
			LOGGER.error("Value does not fit in int: " + l);
			throw new ConfEDecodeException("Value does not fit in int: " + l);
		}
		return i;
	}

	/**
	 * Reads an unsigned short integer from a long value on the stream.
	 * 
	 * <p>
	 * E.g. if value on stream is -30, the exception is thrown as the value is
	 * negative and unsigned short's can only handle non-negative values.
	 * 
	 * @return short
	 * @throws ConfEDecodeException
	 *             In case the expected data being read does not fit into a
	 *             unsigned short value
	 */
	public short read_ushort() throws ConfEDecodeException {
		long l = read_long(true);
		short i = (short) l;

		// 65535 passes and is returned as the short -1; callers read it as unsigned.
		if (l != ((long) i & 0xFFFFL)) {
			LOGGER.error("Value does not fit in ushort: " + l);
			throw new ConfEDecodeException("Value does not fit in ushort: " +
					l);
		}

		return i;
	}

	/**
	 * Reads a short integer from a long value on the stream.
	 * 
	 * <p>
	 * E.g. if value on stream is -32769, the exception is thrown as the value
	 * is lower than the minimum value for short integer's which is -32768.
	 * 
	 * @return short
	 * @throws ConfEDecodeException
	 *             In case the expected data being read does not fit into a
	 *             short value
	 */
	public short read_short() throws ConfEDecodeException {
		long l = read_long(false);
		short i = (short) l;
		// Only -32768..32767 pass; anything else changes when cast to short.
		if (l != (long) i) {
			LOGGER.error("Value does not fit in short: " + l);
			throw new ConfEDecodeException("Value does not fit in short: " + l);
		}
		return i;
	}

	/**
	 * Reads an unsigned long integer from the stream.
	 * 
	 * @return long
	 * @throws ConfEDecodeException
	 *             In case data on the stream does not fit into the long
	 *             value or no suitable value could be found on the stream
	 */
	public long read_ulong() throws ConfEDecodeException {
		// Values above Long.MAX_VALUE come back as their bit pattern, e.g. 2^64-1 as -1.
		return read_long(true);
	}

	/**
	 * Reads a long integer from the stream.
	 * 
	 * @return long
	 * @throws ConfEDecodeException
	 *             In case data on the stream does not fit into the long
	 *             value or no suitable value could be found on the stream
	 */
	public long read_long() throws ConfEDecodeException {
		return read_long(false);
	}

	/**
	 * Reads a long integer from the stream, either handling big integers (if
	 * present) or throwing an exception.
	 * 
	 * @param unsigned
	 *            Specifies whether this long value is signed or not.
	 *            <dl>
	 *            <dd><code>false = signed value</code></dd>
	 *            <dd><code>true = unsigned value</code></dd>
	 *            </dl>
	 * @return long
	 * @throws ConfEDecodeException
	 *             In case the expected data being read does not fit into a
	 *             long value
	 */
	public long read_long(boolean unsigned) throws ConfEDecodeException {
		long val;
		int tag = read1();
		if (tag == 131) { // skip version magic
			tag = read1();
		}
		switch (tag) {
			case 97: // small int
				val = read1() & 0x00ffL;
				break;
			case 98: // int
				// Signed 4 bytes; an unsigned read refuses negatives.
				val = (long) read4BE();
				if (unsigned && val < 0) {
					LOGGER.error("Value not unsigned: " + val);
					throw new ConfEDecodeException(
							"Value not unsigned: " + val);
				}
				break;
			case 110: // smallbignum
				int arity = read1();
				// More than 8 magnitude bytes cannot fit in a long.
				if (arity > 8) {
					LOGGER.error("Arity for smallBig may not be more than 8, " +
							"was " + arity);
					throw new ConfEDecodeException(
							"Arity for smallBig may not be more than 8, " +
									"was " + arity);
				}
				int sign = read1();
				// The magnitude as a long, which can wrap negative with 8 bytes. The check below
				// lets the wrapped 2^63 through only with a minus sign, as Long.MIN_VALUE, and
				// refuses any other wrapped value.
				val = readLE(arity);
				if (unsigned) {
					if (sign != 0) {
						LOGGER.error("Value not unsigned, val " + val
								+ " sign " + sign);
						throw new ConfEDecodeException("Value not unsigned, " +
								"val " + val +
								" sign " + sign);
					}
				} else {
					// Here we want to allow both MIN_VALUE and MAX_VALUE.
					// Note that MIN_VALUE negated will be MIN_VALUE
					// (not MAX_VALUE as you might believe)
					if ((val == -val ? sign == 0 : val < 0)) {
						LOGGER.error("Value of smallBig does not fit in long, "
								+ "val " + val + " sign " + sign);
						throw new ConfEDecodeException(
								"Value of smallBig does not " +
										"fit in long, val " + val +
										" sign " + sign);
					}
					if (sign != 0) {
						// Negated only after the check; negating Long.MIN_VALUE leaves it
						// unchanged, which is the wanted result.
						val = -val;
					}
				}
				break;
			default:
				LOGGER.error("Not valid integer tag: " + tag);
				throw new ConfEDecodeException(
						"Not valid integer tag: " + tag);
		}
		return val;
	}

	/**
	 * Reads a long "big" integer from the stream.
	 * 
	 * @return ConfEObject
	 * @throws ConfEDecodeException
	 *             If the tag encountered was not of type long big or if there
	 *             was an I/O error
	 */
	public ConfEObject read_long_big() throws ConfEDecodeException {
		try {
			int tag = read1();
			if (tag == 131) { // skip version magic
				tag = read1();
			}
			switch (tag) {
				case 110: // smallbignum
					int arity = read1();
					// Up to 255 magnitude bytes, so this path can return values far beyond a long.
					byte[] nums = new byte[arity];
					int sign = read1();
					int signum = 0;

					if (sign == 0) {
						signum = 1;
					} else {
						signum = -1;
					}

					try {
						super.read(nums); // digits are little endian
					} catch (IOException e) {
						LOGGER.error("Cannot read from input stream");
						throw new ConfEDecodeException(
								"Cannot read from input stream", e);
					}

					// reverse array
					int full = nums.length;
					// The wire holds the least significant byte first and BigInteger wants the
					// most significant first, so the bytes are reversed.
					int half = full / 2;

					for (int i = 0; i < half; i++) {
						byte tmp = nums[i];
						nums[i] = nums[full - i - 1];
						nums[full - i - 1] = tmp;
					}

					BigInteger val = new BigInteger(signum, nums);

					// bitLength excludes the sign, so Long.MIN_VALUE (63) becomes a ConfELong and
					// 2^63 (64) a ConfEBig.
					if (val.bitLength() < 64) {
						return new ConfELong(val.longValue());
					} else {
						return new ConfEBig(val);
					}

				default:
					LOGGER.error("Not valid integer tag: " + tag);
					throw new ConfEDecodeException(
							"Not valid integer tag: " + tag);
			}

		} catch (NumberFormatException e) {
			throw new ConfEDecodeException("Not valid integer representation");
		}
	}

	/**
	 * Reads a big integer from the stream.
	 * 
	 * @return BigInteger
	 * @throws ConfEDecodeException
	 *             If the tag encountered was not of type integer big or if
	 *             there was an I/O error
	 */
	public BigInteger read_big() throws ConfEDecodeException {
		try {
			int tag = read1();
			if (tag == 131) { // skip version magic
				tag = read1();
			}
			BigInteger val;

			switch (tag) {
				case 97: // small int
					val = new BigInteger(
							new Long(read1() & 0x00ff).toString());
					break;
				case 98: // int
					val = new BigInteger(new Long(read4BE()).toString());
					break;
				case 110: // smallbignum
					int arity = read1();
					byte[] nums = new byte[arity];
					int sign = read1();
					int signum = 0;

					if (sign == 0) {
						signum = 1;
					} else {
						signum = -1;
					}

					try {
						super.read(nums); // digits are little endian
					} catch (IOException e) {
						LOGGER.error("Cannot read from input stream", e);
						throw new ConfEDecodeException(
								"Cannot read from input stream", e);
					}

					// reverse array
					int full = nums.length;
					int half = full / 2;

					for (int i = 0; i < half; i++) {
						byte tmp = nums[i];
						nums[i] = nums[full - i - 1];
						nums[full - i - 1] = tmp;
					}

					// Unlike read_long_big, the value is always returned as a BigInteger, however
					// small.
					val = new BigInteger(signum, nums);
					break;
				default:
					LOGGER
							.error("Not valid integer tag: "
									+ tag);
					throw new ConfEDecodeException(
							"Not valid integer tag: " + tag);
			}

			return val;

		} catch (NumberFormatException e) {
			LOGGER.error("Not valid integer representation", e);
			throw new ConfEDecodeException(
					"Not valid integer representation", e);
		}
	}

	/**
	 * Reads the head of a list from the stream.
	 * 
	 * An arity is always returned for a list.
	 * 
	 * @return int - The arity of the list
	 * @throws ConfEDecodeException
	 *             If tag was neither NIL, STRING nor LIST or if there was an
	 *             I/O error
	 */
	public int read_list_head() throws ConfEDecodeException {
		int arity = 0;
		int tag = read1();
		if (tag == 131) { // skip version magic
			tag = read1();
		}
		switch (tag) {
			case 106: // 0
				arity = 0;
				break;
			case 107: // string_ext
				// For a string the count is its byte length, 0..65535.
				arity = read2BE();
				break;
			case 108: // list_ext
				// A signed 4-byte count; a set top bit gives a negative arity.
				arity = read4BE();
				break;
			default:
				LOGGER.error(" Not valid list tag: " + tag);
				throw new ConfEDecodeException(
						"Not valid list tag: " + tag);
		}
		// The count leaves out the tail; after the elements the caller must read the tail, which
		// is nil for a proper list.
		return arity;
	}

	/**
	 * Reads the head of a tuple from the stream.
	 * 
	 * An arity is always returned for a tuple.
	 * 
	 * @return int - The arity of the tuple
	 * @throws ConfEDecodeException
	 *             If tag was neither small tuple nor large tuple or if there
	 *             was an I/O error.
	 */
	public int read_tuple_head() throws ConfEDecodeException {
		int arity = 0;
		int tag = read1();
		if (tag == 131) { // skip version magic
			tag = read1();
		}
		switch (tag) {
			case 104: // small tuple
				// One unsigned byte, so at most 255 elements.
				arity = read1();
				break;
			case 105: // large tuple
				arity = read4BE();
				break;
			default:
				LOGGER.error("Not valid tuple tag: " + tag);
				throw new ConfEDecodeException(
						"Not valid tuple tag: " + tag);
		}
		return arity;
	}

	/**
	 * Reads a NIL object from the stream.
	 * 
	 * NIL is basically the tag for an emptly list with an arity of 0
	 * 
	 * @return int - The arity of the NIL, ie. 0 if the NIL object was
	 *         encountered
	 * @throws ConfEDecodeException
	 *             If tag was not of type NIL_EXT or if there was an I/O error
	 */
	public int read_nil() throws ConfEDecodeException {
		int arity = 0;
		int tag = read1();
		if (tag == 131) { // skip version magic
			tag = read1();
		}
		switch (tag) {
			case 106: // 0
				arity = 0;
				break;
			default:
				LOGGER.error("Not valid nil tag: " + tag);
				throw new ConfEDecodeException("Not valid nil tag: " + tag);
		}

		return arity;
	}

	/**
	 * Reads an Erlang reference from the stream.
	 * 
	 * @return ConfERef
	 * @throws ConfEDecodeException
	 *             If the tag encountered was not of type reference or if there
	 *             was an I/O error
	 */
	public ConfERef read_ref() throws ConfEDecodeException {
		int tag = read1();
		if (tag == 131) { // skip version magic
			tag = read1();
		}
		switch (tag) {
			case 101: // ref
				// The node name is itself an atom term, with its own tag.
				String node = read_atom();
				int id = read4BE();
				id = id & 0x03FFFF; // 18 bits
				int creation = read1() & 0x03; // 2 bits
				return new ConfERef(node, id, creation);

			case 114: // new ref
				// In a new reference the id count comes before the node, unlike the old form.
				int arity = read2BE();
				node = read_atom();
				creation = read1() & 0x03; // 2 bits
				int[] ids = new int[arity];

				for (int i = 0; i < arity; i++) {
					ids[i] = read4BE();
				}

				// Only the first id is masked; the others keep all 32 bits.
				ids[0] = (ids[0] & 0x03FFFF); // 18 bits
				return new ConfERef(node, ids, creation);

			default:
				LOGGER.error("Wrong tag encountered, expected ref, got " + tag);
				throw new ConfEDecodeException(
						"Wrong tag encountered, expected ref, got "
								+ tag);
		}
	}

	/**
	 * Reads an Erlang PID from the stream.
	 * 
	 * @return ConfEPid
	 * @throws ConfEDecodeException
	 *             If the tag encountered was not of type process ID or if there
	 *             was an I/O error
	 */
	public ConfEPid read_pid() throws ConfEDecodeException {
		int tag = read1();
		if (tag == 131) { // skip version magic
			tag = read1();
		}
		switch (tag) {
			case 103: // pid
				String node = read_atom(); // byte_list
				int id = read4BE();
				// Masked to the bit widths noted here, so larger values on the wire are cut, e.g.
				// id 0x80001 becomes 1.
				id = id & 0x07FFFF; // 19 bits
				int serial = read4BE();
				serial = serial & 0x1FFF; // 13bits
				int creation = read1() & 0x03; // 2 bits
				return new ConfEPid(node, id, serial, creation);
			default:
				LOGGER.error("Wrong tag encountered, expected pid, got " + tag);
				throw new ConfEDecodeException(
						"Wrong tag encountered, expected pid, got "
								+ tag);
		}
	}

	/**
	 * Reads a string from the stream.
	 * 
	 * @return String - The decoded string
	 * @throws ConfEDecodeException
	 *             If the tag encountered was not of type NIL, STRING or LIST or
	 *             if there was an I/O error
	 */
	public String read_string() throws ConfEDecodeException {
		int tag = read1();
		if (tag == 131) { // skip version magic
			tag = read1();
		}
		switch (tag) {
			case 106: // 0
				return "";
			case 107: // erlang string
				int len = read2BE();
				byte[] strbuf = new byte[len];
				// Each byte 0..255 becomes one code point, so the bytes read as Latin-1, e.g. 0xE9
				// gives U+00E9.
				int[] codePoints = new int[strbuf.length];
				readN(strbuf);
				for (int i = 0; i < strbuf.length; i++)
					codePoints[i] = (strbuf[i] >= 0 ? strbuf[i]
							: strbuf[i] + 256);
				return new String(codePoints, 0, codePoints.length);
			case 108: // list
				len = read4BE();
				char[] charbuf = new char[len];
				int ch;
				for (int i = 0; i < len; i++) {
					// Each element must be an integer that fits a char, or read_char throws.
					ch = read_char();
					charbuf[i] = (char) ch;
				}
				// The list must end in nil; an improper tail makes this throw.
				read_nil();
				return new String(charbuf);

			default:
				LOGGER.error(
						"Wrong tag encountered, expected 107 or 108, got "
								+ tag);
				throw new ConfEDecodeException(
						"Wrong tag encountered, expected 107 or 108, got "
								+ tag);
		}
	}

	/**
	 * Reads an object of any type from the stream.
	 * 
	 * This method starts reading the stream from the present position.
	 * 
	 * @return An object of type ConfObject
	 * @throws ConfEDecodeException
	 *             In case the tag did not match any data type. See the 
	 *             specification for Erlang Binary Term Format for details.
	 */
	public ConfEObject read_any() throws ConfEDecodeException {
		// peek leaves the tag unread because each constructor below reads its own tag.
		int tag = peek();

		if (tag == 131) { // VERSION MAGIC
			// Consumed here so the tag seen by the next peek is the real type.
			read1(); // read away the magic
			tag = peek();
		}

		switch (tag) {
			case 99: // nfloat
			case 70: // float
				return new ConfEDouble(this);
			case 80:// compressed term
					// uncompress
				read1(); // tag
				// A 4-byte size of the inflated data comes first, then zlib data.
				int sizeUncompressed = read4BE();
				Inflater decompresser
						= new Inflater();
				try {
					// Hands the Inflater every byte from pos to the array end. The term is then
					// decoded from a new stream, and this stream's position stays just after the
					// size field.
					decompresser.setInput(buf, pos, buf.length - pos);
					byte[] resultbuf = new byte[sizeUncompressed];
					// The inflated data fills at most sizeUncompressed bytes; a shorter result
					// leaves zeros at the end.
					decompresser.inflate(resultbuf);
					// end releases the Inflater's native memory; the failure path below calls it
					// too.
					decompresser.end();
					ConfInputStream newStream = new ConfInputStream(resultbuf);
					return newStream.read_any();
				} catch (DataFormatException e) {
					decompresser.end();
					LOGGER.error("Failed to uncompress term", e);
					throw new ConfEDecodeException("Failed to uncompress term",
							e);
				}
			case 97: // small int
			case 98: // int
				return new ConfELong(this);
			case 100: // atom-short
				return new ConfEAtom(this);
			case 101: // ref
			case 114: // new-ref
				return new ConfERef(this);
			case 103: // pid
				return new ConfEPid(this);
			case 104: // small tuple
			case 105: // large tuple
				return new ConfETuple(this);
			case 106: // 0
			case 108:
				return new ConfEList(this);
			case 107: // erlang string
				// A string comes back as a ConfEList of ConfEChar, one per char, not as a string
				// object.
				return new ConfEList(new ConfEString(this).stringValue());
			case 109: //bit string
				return new ConfEBinary(this);
			case 110: // long big
				// Returns a ConfELong when the value fits, else a ConfEBig.
				return read_long_big();
			default:
				// The tag was only peeked, so the stream still points at it.
				throw new ConfEDecodeException("Uknown data type: " + tag);
		}
	}
}
