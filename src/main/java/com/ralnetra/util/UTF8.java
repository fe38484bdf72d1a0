package com.ralnetra.util;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A utility class for handling UTF-8 encoded bytes.
 */
public class UTF8 {
    private static Logger LOGGER = LogManager.getLogger(UTF8.class);
    
    /** Return the UTF8 representation of argument. 
     * If UTF8 isn't supported, it will fall back to default encoding. */
    public static byte[] getBytes(String str) {
        try {
            // The string is encoded, decoded and encoded again. A null str throws
            // NullPointerException here.
            String s = new String(str.getBytes("UTF-8"), "UTF-8");
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOGGER.warn("UTF-8 not supported, fallback to default encoding", e);
            // The bytes come from the platform default charset, so the result depends on the JVM's
            // settings.
            return str.getBytes();
        }
    }
    
    /** Check if an octet sequence is a specified encoding representation. */
    public static boolean isEncoding(String encoding, byte[] b) {
        // A fresh decoder reports malformed input instead of replacing it, so bad bytes reach the
        // catch. An unknown encoding name throws an unchecked exception rather than returning
        // false.
        CharsetDecoder cs = Charset.forName(encoding).newDecoder();
        try {
            // An empty array decodes without error and gives true.
            cs.decode(ByteBuffer.wrap(b));
            return true;
        } catch (CharacterCodingException e) {
            return false;
        }
    }
    
    /** Check if an octet sequence is valid UTF-8 representation. */
    public static boolean isUTF8(byte[] b) {
        return isEncoding("UTF-8", b);
    }
    
    /** 
     * Create a String object from specified UTF-8 octets 
     * (if specified octets are not valid UTF-8, then fall back to default encoding). 
     */
    public static String toString(byte[] b) {
        // Valid bytes are decoded twice: once to check them and once to build the string.
        if (isUTF8(b)) {
            try {
                return new String(b, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                LOGGER.warn("UTF-8 not supported, fallback to default encoding", e);
                return new String(b);
            }
        } else {
            // Invalid UTF-8 is decoded with the default charset, and the caller is never told.
            return new String(b);
        }
        
    }
}
