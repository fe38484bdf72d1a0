package com.ralnetra.maapi;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The kinds of encrypted strings (leaves of the daemon's encrypted string
 * types) and their encryption with the daemon's keys (see MaapiCrypto).
 * <p>
 * An encrypted string is a prefix followed by base64 data:
 * <ul>
 * <li>{@code $7$} DES3 (DESede/CBC/PKCS5Padding, 24-byte key, 8-byte IV),
 * <li>{@code $8$} AES128 (AES/CFB/NoPadding, 16-byte key, 16-byte IV),
 * <li>{@code $9$} AES256 (AES/CFB/NoPadding, 32-byte key, 16-byte IV).
 * </ul>
 * The base64 data is the IV followed by the ciphertext. For DES3 and AES128
 * the data may instead start with {@code -} followed by the base64 of the
 * ciphertext alone: that form uses the daemon's fixed IV.
 */
public enum MaapiCryptoType {
    /** Triple DES. */
    DES3("$7$", "DESede", "DESede/CBC/PKCS5Padding", 24, 8, true),
    /** AES with a 128-bit key. */
    AES128("$8$", "AES", "AES/CFB/NoPadding", 16, 16, true),
    /** AES with a 256-bit key. */
    AES256("$9$", "AES", "AES/CFB/NoPadding", 32, 16, false);

    /**
     * Put right after the prefix, so a fixed-IV DES3 string reads "$7$-" followed by the base64 of
     * the ciphertext.
     */
    private static final String FIXED_IV_MARK = "-";
    /**
     * Shared by all types, and every encrypt() draws a fresh IV from it.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String prefix;
    private final String keyAlgorithm;
    private final String transformation;
    private final int keyLength;
    private final int ivLength;
    private final boolean hasFixedIV;

    MaapiCryptoType(String prefix, String keyAlgorithm, String transformation,
                    int keyLength, int ivLength, boolean hasFixedIV) {
        this.prefix = prefix;
        this.keyAlgorithm = keyAlgorithm;
        this.transformation = transformation;
        this.keyLength = keyLength;
        this.ivLength = ivLength;
        this.hasFixedIV = hasFixedIV;
    }

    /**
     * Returns the type of an encrypted string, or null if the string is
     * not in an encrypted format.
     *
     * @param encrypted the string
     * @return the type, or null
     */
    public static MaapiCryptoType find(String encrypted) {
        if (encrypted == null) {
            return null;
        }
        // No prefix begins with another, so the order of values() cannot change the result.
        for (MaapiCryptoType t : values()) {
            if (encrypted.startsWith(t.prefix)) {
                return t;
            }
        }
        return null;
    }

    /**
     * Tells whether a string is in an encrypted format.
     *
     * @param value the string
     * @return true if it starts with one of the prefixes
     */
    public static boolean isEncrypted(String value) {
        return find(value) != null;
    }

    /**
     * Tells whether an encrypted string of this type uses the daemon's
     * fixed IV (rather than carrying its own).
     *
     * @param value the encrypted string
     * @return true if the fixed IV is to be given to decrypt()
     */
    public boolean fixedIV(String value) {
        // Always false for AES256, so "$9$-..." is read as IV plus ciphertext, and the "-" makes
        // Base64 decoding fail with "Cannot decrypt".
        return hasFixedIV && value.startsWith(prefix + FIXED_IV_MARK);
    }

    /**
     * Decrypts an encrypted string of this type.
     *
     * @param key the key of this type
     * @param encrypted the encrypted string
     * @param iv the fixed IV if fixedIV(encrypted), else null
     * @return the plaintext
     * @throws MaapiException if the key is missing, the format is wrong or
     *         the data does not decrypt
     */
    public String decrypt(byte[] key, String encrypted, byte[] iv)
            throws MaapiException {
        // Stops a string of another type from being decrypted with this type's key.
        if (find(encrypted) != this) {
            throw new MaapiException("Bad format of " + name() + " data");
        }
        checkKey(key);
        try {
            String data = encrypted.substring(prefix.length());
            byte[] ct;
            if (fixedIV(encrypted)) {
                // A fixed IV must match this type's IV length, which is 8 bytes for DES3 and 16
                // for AES128.
                if (iv == null || iv.length != ivLength) {
                    throw new MaapiException(name() + " IV not defined");
                }
                ct = Base64.getDecoder().decode(
                    data.substring(FIXED_IV_MARK.length()));
            } else {
                byte[] all = Base64.getDecoder().decode(data);
                // Fewer bytes than one IV is malformed, while exactly ivLength bytes leaves an
                // empty ciphertext.
                if (all.length < ivLength) {
                    throw new MaapiException("Bad format of " + name() + " data");
                }
                iv = Arrays.copyOfRange(all, 0, ivLength);
                ct = Arrays.copyOfRange(all, ivLength, all.length);
            }
            Cipher c = cipher(Cipher.DECRYPT_MODE, key, iv);
            return new String(c.doFinal(ct), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            throw new MaapiException("Cannot decrypt " + name() + " data", e);
        }
    }

    /**
     * Encrypts a string with this type, using a fresh random IV.
     *
     * @param key the key of this type
     * @param value the plaintext
     * @return the encrypted string (prefix, base64 of IV and ciphertext)
     * @throws MaapiException if the key is missing or wrong
     */
    public String encrypt(byte[] key, String value) throws MaapiException {
        checkKey(key);
        // For example, AES128 of "abc" gives a 16-byte IV plus 3 bytes of ciphertext (CFB does not
        // pad), so 19 bytes become 28 base64 characters after "$8$". DES3 pads "abc" to 8 bytes,
        // giving 16 bytes and 24 characters.
        byte[] iv = new byte[ivLength];
        RANDOM.nextBytes(iv);
        try {
            Cipher c = cipher(Cipher.ENCRYPT_MODE, key, iv);
            byte[] ct = c.doFinal(value.getBytes(StandardCharsets.UTF_8));
            byte[] all = new byte[iv.length + ct.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(ct, 0, all, iv.length, ct.length);
            // The result is never in the fixed-IV form, because the IV always travels inside the
            // data.
            return prefix + Base64.getEncoder().encodeToString(all);
        } catch (GeneralSecurityException e) {
            throw new MaapiException("Cannot encrypt " + name() + " data", e);
        }
    }

    private void checkKey(byte[] key) throws MaapiException {
        // The length must equal keyLength exactly, so a 16-byte key is refused for AES256 even
        // though AES itself would accept it.
        if (key == null || key.length != keyLength) {
            throw new MaapiException(name() + " key not defined or of wrong length");
        }
    }

    private Cipher cipher(int mode, byte[] key, byte[] iv)
            throws GeneralSecurityException {
        Cipher c = Cipher.getInstance(transformation);
        c.init(mode, new SecretKeySpec(key, keyAlgorithm),
               new IvParameterSpec(iv));
        return c;
    }
}
