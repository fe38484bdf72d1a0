package com.ralnetra.maapi;

import com.ralnetra.conf.ConfException;
import com.ralnetra.conf.ConfResponse;
import com.ralnetra.conf.ErrorCode;
import com.ralnetra.proto.ConfEBinary;
import com.ralnetra.proto.ConfEObject;
import com.ralnetra.proto.ConfETuple;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class retrieves and contains all the encryption keys available in the
 * device. Key retrieval is done by calls to maapi_get_crypto_keys.
 * 
 * This class also provides the functionality used during the encryption and
 * decryption of the encrypted strings.
 */
public class MaapiCrypto {
	private byte[] des3Key = null;
	private byte[] des3IV = null;
	private byte[] aesKey = null;
	private byte[] aesIV = null;
	private byte[] aes256Key = null;
	private static Logger LOGGER = 
		LogManager.getLogger(MaapiCrypto.class);
	
	/* Prefix marking a value as explicitly unencrypted. */
	public static final String UNENCRYPTED_PREFIX = "$0$";
	
	/**
	 * Fetches the keys once, and the reply must be a 7-tuple: elements 0 to 2 are the three DES3
	 * key parts, 3 the DES3 IV, 4 and 5 the AES128 key and IV, and 6 the AES256 key. A non-binary
	 * element leaves that key null.
	 */
	public MaapiCrypto(Maapi maapi) throws MaapiException {
		try {
			ConfResponse res = maapi.requestTerm(MaapiProto.MAAPI_GET_CRYPTO_KEYS, null);
			if (res.error) {
				throw MaapiException.mk(res);
			}
			
			if (LOGGER.isInfoEnabled()) {
				LOGGER.info("MAAPI_GET_CRYPTO_KEYS --> OK");
			}
			
			if (!(res.term instanceof ConfETuple)) {
				throw new MaapiException("Bad data for crypto keys",
										 ErrorCode.ERR_BADTYPE);
			}
			
			ConfETuple etup = (ConfETuple)res.term;
			
			if (etup.arity() != 7) {
				throw new MaapiException("Bad data for crypto keys",
										 ErrorCode.ERR_INTERNAL);
			}
			
			ConfEObject item = etup.elementAt(0);
			
			// Element 0 alone decides whether DES3 is present; elements 1 to 3 are then cast to
			// binary without a check.
			if (item instanceof ConfEBinary) {
				// The parts are copied to offsets 0, 8 and 16, so the 24-byte key is part0
				// followed by part1 and part2.
				des3Key = new byte[24];
				byte [] ebin = ((ConfEBinary)item).binaryValue();
				System.arraycopy(ebin, 0, des3Key, 0, ebin.length);
				ebin = ((ConfEBinary)etup.elementAt(1)).binaryValue();
				System.arraycopy(ebin, 0, des3Key, 8, ebin.length);
				ebin = ((ConfEBinary)etup.elementAt(2)).binaryValue();
				System.arraycopy(ebin, 0, des3Key, 16, ebin.length);
				des3IV = ((ConfEBinary)etup.elementAt(3)).binaryValue();
				
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info("MAAPI_GET_CRYPTO_KEYS --> GOT DES3 key");
				}
			}
			
			item = etup.elementAt(4);
			
			// When element 4 is binary, element 5 is taken as binary too.
			if (item instanceof ConfEBinary) {
				ConfEBinary ebin = (ConfEBinary)item;
				aesKey = ebin.binaryValue();
				ebin = (ConfEBinary)etup.elementAt(5);
				aesIV = ebin.binaryValue();
				
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info("MAAPI_GET_CRYPTO_KEYS --> GOT AES key");
				}
			}
			
			
			item = etup.elementAt(6);
			
			if (item instanceof ConfEBinary) {
				ConfEBinary ebin = (ConfEBinary)item;
				aes256Key = ebin.binaryValue();
				
				if (LOGGER.isInfoEnabled()) {
					LOGGER.info("MAAPI_GET_CRYPTO_KEYS --> GOT AES256 key");
				}
			}
			
		} catch (ConfException e) {
			// Both failure kinds are logged, then rethrown as ERR_INTERNAL with the cause kept.
			LOGGER.error( e.getMessage(), e);
			throw new MaapiException( e.getMessage(), ErrorCode.ERR_INTERNAL, e);
		} catch (IOException e) {
			LOGGER.error( e.getMessage(), e);
			throw new MaapiException( e.getMessage(), ErrorCode.ERR_INTERNAL, e);
		}
	}
	
    /**
     * Returns the 3DES key 
     *
     * @return the 3DES key
     */
	public byte[] getDes3Key() {
		return des3Key;
	}
	
    /**
     * Returns the 3DES IV 
     *
     * @return the 3DES IV
     */
	public byte[] getDes3IV() {
		return des3IV;
	}
	
    /**
     * Returns AES key 
     *
     * @return AES key
     */
	public byte[] getAesKey() {
		return aesKey;
	}
	
    /**
     * Returns the AES IV 
     *
     * @return the AES IV
     */
	public byte[] getAesIV() {
		return aesIV;
	}
	
    /**
     * Returns the AES256 key
     *
     * @return the AES256 key
     */
	public byte[] getAes256Key() {
		return aes256Key;
	}
	
    /**
     * Decrypt encrypted string
     *
     * @param encrypted the encrypted string
     * @return decrypted string
     */
	public String decrypt(String encrypted) throws MaapiException {
		MaapiCryptoType type = MaapiCryptoType.find(encrypted);
		if (type == null)
			throw new MaapiException("Bad format of encrypted data");
		// The key may be null here; type.decrypt rejects that in its key check.
		byte[] key = getKey(type);
		// Null unless the string has the fixed-IV form, so an AES256 string always gets null.
		byte[] iv = getFixedIV(type, encrypted);
		return type.decrypt(key, encrypted, iv);
	}

    /**
     * Encrypt string
     *
     * @param type the crypto type
     * @param plaintext the plaintext string
     * @return encrypted string
     */
	public String encrypt(MaapiCryptoType type, String plaintext) 
			throws MaapiException {

		// Refusing prefixed values keeps an already encrypted value from being encrypted twice.
		if (MaapiCryptoType.isEncrypted(plaintext))
			throw new MaapiException("Value already encrypted");
				
		// If "$0$" (UNENCRYPTED_PREFIX) is present, the caller
		// evaluated that this is an unencrypted password. Thus
		// we pass it to "encryptValue" without it.
		if (plaintext.startsWith(UNENCRYPTED_PREFIX)) { 
			return encryptValue(type, plaintext.substring(UNENCRYPTED_PREFIX.length()));
		} 
		return encryptValue(type, plaintext);
	}
	
	private String encryptValue(MaapiCryptoType type, String value) 
			throws MaapiException {
		byte[] key = getKey(type);
		// Checked here so the message says the key is missing; type.encrypt would also refuse a
		// null key.
		if (key == null) 
			throw new MaapiException(type.name() + 
				" key not defined, cannot encrypt data");
		return type.encrypt(key, value);
	}
	
	private byte[] getKey(MaapiCryptoType type) 
			throws MaapiException {
		switch (type) {
		case DES3: return des3Key;
		case AES128: return aesKey;
		case AES256: return aes256Key;
		// Reached only by a constant added to MaapiCryptoType that has no key field here.
		default: throw new MaapiException(type.name() + 
			" key not defined, cannot encrypt or decrypt data");
		}
	}
	
	private byte[] getFixedIV(MaapiCryptoType type, String value)
		throws MaapiException {
		if (type.fixedIV(value)) {
			switch (type) {
			case DES3: return des3IV;
			case AES128: return aesIV;
			default: return null;
			}
		} else
			return null;
	}
}
