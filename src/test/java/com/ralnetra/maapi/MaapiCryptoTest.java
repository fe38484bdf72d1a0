package com.ralnetra.maapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralnetra.StandInRule;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * MaapiCrypto with the keys of the stand-in (from its settings file): a value
 * encrypted with each type decrypts back; no known format is refused.
 */
public class MaapiCryptoTest {
    @Rule
    public final StandInRule standIn = new StandInRule();
    private MaapiCrypto crypto;

    @Before
    public void connect() throws Exception {
        crypto = new MaapiCrypto(standIn.maapi());
    }

    @Test
    public void eachTypeDecryptsBack() throws Exception {
        // Key lengths in bytes: 24 for triple DES, 16 for AES-128 and 32 for AES-256.
        assertEquals(24, crypto.getDes3Key().length);
        assertEquals(16, crypto.getAesKey().length);
        assertEquals(32, crypto.getAes256Key().length);
        // The non-ASCII character checks that the text survives the byte encoding both ways.
        String plain = "s3cret pa\u00dfword";
        for (MaapiCryptoType type : MaapiCryptoType.values()) {
            String enc = crypto.encrypt(type, plain);
            assertTrue(enc, MaapiCryptoType.isEncrypted(enc));
            // The plaintext may not show through in the encrypted string.
            assertFalse(enc.contains("s3cret"));
            assertEquals(type, MaapiCryptoType.find(enc));
            assertEquals(plain, crypto.decrypt(enc));
        }
        // "$0$" marks a plaintext
        assertEquals("x", crypto.decrypt(crypto.encrypt(MaapiCryptoType.AES256, "$0$x")));
    }

    @Test
    public void unknownFormatRefused() throws Exception {
        // Each of these strings must make decrypt throw MaapiException; none of them may come back
        // decrypted.
        for (String s : new String[] {"plain", "$5$abcd", "$1$abcd"}) {
            try {
                crypto.decrypt(s);
                fail("decrypted " + s);
            } catch (MaapiException e) {
                // expected
            }
        }
        try {
            // Encrypting a value that is already encrypted must throw rather than encrypt it a
            // second time.
            crypto.encrypt(MaapiCryptoType.DES3, crypto.encrypt(MaapiCryptoType.AES128, "x"));
            fail("encrypted a value twice");
        } catch (MaapiException e) {
            // expected
        }
    }
}
