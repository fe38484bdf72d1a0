/*
 * Exercises MaapiCryptoType directly, with no server, using deterministic keys from key. For DES3,
 * AES128 and AES256 it checks that each encrypt uses a fresh IV and that the right key decrypts. A
 * different key of the same length must not return the plaintext. Undecodable data and a key of
 * the wrong length are refused. A value in the fixed-IV form is built by hand with javax.crypto
 * and decrypted with the IV passed in.
 */
package com.ralnetra.maapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.Test;

public class MaapiCryptoTypeTest {

    /**
     * Bytes follow seed + 7*i truncated to a byte, e.g. key(4, 3) is {3, 10, 17, 24}; seeds 3 and
     * 5 give different keys of the same length.
     */
    private static byte[] key(int len, int seed) {
        byte[] k = new byte[len];
        for (int i = 0; i < len; i++) {
            k[i] = (byte) (seed + 7 * i);
        }
        return k;
    }

    @Test
    public void freshIvAndOnlyTheRightKeyDecrypts() throws MaapiException {
        MaapiCryptoType[] types = {MaapiCryptoType.DES3, MaapiCryptoType.AES128, MaapiCryptoType.AES256};
        int[] keyLens = {24, 16, 32};
        String plain = "s3cret \u00e5\u00e4\u00f6 password";
        for (int i = 0; i < types.length; i++) {
            MaapiCryptoType type = types[i];
            byte[] key = key(keyLens[i], 3);
            String enc = type.encrypt(key, plain);
            // Values produced by encrypt are never in the fixed-IV form.
            assertFalse(type.fixedIV(enc));
            // a fresh IV each time
            assertNotEquals(enc, type.encrypt(key, plain));
            // A null IV is passed because the value made by encrypt carries its own IV.
            assertEquals(plain, type.decrypt(key, enc, null));
            // the wrong key does not give the plaintext back
            byte[] other = key(keyLens[i], 5);
            // Either outcome passes: a different plaintext, or a MaapiException.
            try {
                assertNotEquals(plain, type.decrypt(other, enc, null));
            } catch (MaapiException e) {
                // padding error (DES3) is fine too
            }
        }
    }

    @Test
    public void badDataOrKeyRefused() {
        try {
            MaapiCryptoType.AES256.decrypt(key(32, 1), "$9$!!not base64!!", null);
            fail("decrypted bad data");
        } catch (MaapiException e) {
            // expected
        }
        try {
            // An 8-byte key where AES128 takes 16 must be refused.
            MaapiCryptoType.AES128.encrypt(key(8, 1), "x");
            fail("encrypted with a key of the wrong length");
        } catch (MaapiException e) {
            // expected
        }
    }

    @Test
    public void fixedIVForm() throws Exception {
        // a value in the fixed-IV form: "-" then base64 of the ciphertext alone
        byte[] key = key(16, 9);
        // Same-length copy: the IV is 16 bytes, the AES block size.
        byte[] iv = Arrays.copyOf(key(16, 2), 16);
        // CFB without padding makes the ciphertext as long as the plaintext, 5 bytes for "fixed".
        javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/CFB/NoPadding");
        c.init(javax.crypto.Cipher.ENCRYPT_MODE,
               new javax.crypto.spec.SecretKeySpec(key, "AES"),
               new javax.crypto.spec.IvParameterSpec(iv));
        // The IV is not stored in the value, only the type prefix, the "-" marker and the base64
        // ciphertext.
        String enc = "$8$-" + java.util.Base64.getEncoder()
            .encodeToString(c.doFinal("fixed".getBytes("UTF-8")));
        assertTrue(MaapiCryptoType.AES128.fixedIV(enc));
        // Since the IV is not in the value, it has to be supplied to decrypt.
        assertEquals("fixed", MaapiCryptoType.AES128.decrypt(key, enc, iv));
    }
}
