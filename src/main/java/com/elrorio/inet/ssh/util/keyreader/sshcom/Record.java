/*
 * Holds one parsed key entry: the key algorithm name, the name of the cipher protecting the key
 * bytes, a map of named comments, and the key-pair bytes themselves. Every field is final, so
 * decrypt and encrypt return new Records instead of changing this one. Each new Record keeps the
 * algorithm and comments and replaces the cipher name and bytes. A cipher name equal to
 * NO_ENCRYPTION, ignoring case, marks plain bytes, which the format classes read through
 * getKeyPairData. The byte array is copied on the way in and on the way out.
 */
package com.elrorio.inet.ssh.util.keyreader.sshcom;

import com.elrorio.inet.ssh.util.keyreader.CipherFactory;
import com.elrorio.inet.ssh.util.keyreader.FormatException;
import com.elrorio.inet.ssh.util.keyreader.IKeyFactory;
import com.elrorio.util.Toggles;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public
class Record {
	/**
	 * Cipher name meaning the bytes are plain. isEncrypted compares against it ignoring case, and
	 * decrypt stamps it on its result.
	 */
	public static final String NO_ENCRYPTION;
	private final String algorithm;
	private final String encryptionAlgorithm;
	private final Map commentMap;
	private final byte[] keyPairBytes;
	/**
	 * Pieces for toString: index 0 follows the algorithm, then index 2 is added for an encrypted
	 * record or index 1 for a plain one.
	 */
	private static final String[] strings;

	static {
		// the constants are stored XOR-masked with a five-value key
		String[] decoded = new String[3];
		{
			char[] chars = "".toCharArray();
			for (int n = 0; n < chars.length; n++) {
				int key;
				switch (n % 5) {
					case 0:
						key = 32;
						break;
					case 1:
						key = 2;
						break;
					case 2:
						key = 17;
						break;
					case 3:
						key = 64;
						break;
					default:
						key = 55;
						break;
				}
				chars[n] = (char) (chars[n] ^ key);
			}
			NO_ENCRYPTION = new String(chars).intern();
		}
		{
			char[] chars = "".toCharArray();
			for (int n = 0; n < chars.length; n++) {
				int key;
				switch (n % 5) {
					case 0:
						key = 32;
						break;
					case 1:
						key = 2;
						break;
					case 2:
						key = 17;
						break;
					case 3:
						key = 64;
						break;
					default:
						key = 55;
						break;
				}
				chars[n] = (char) (chars[n] ^ key);
			}
			decoded[0] = new String(chars).intern();
		}
		{
			char[] chars = "".toCharArray();
			for (int n = 0; n < chars.length; n++) {
				int key;
				switch (n % 5) {
					case 0:
						key = 32;
						break;
					case 1:
						key = 2;
						break;
					case 2:
						key = 17;
						break;
					case 3:
						key = 64;
						break;
					default:
						key = 55;
						break;
				}
				chars[n] = (char) (chars[n] ^ key);
			}
			decoded[1] = new String(chars).intern();
		}
		{
			char[] chars = "".toCharArray();
			for (int n = 0; n < chars.length; n++) {
				int key;
				switch (n % 5) {
					case 0:
						key = 32;
						break;
					case 1:
						key = 2;
						break;
					case 2:
						key = 17;
						break;
					case 3:
						key = 64;
						break;
					default:
						key = 55;
						break;
				}
				chars[n] = (char) (chars[n] ^ key);
			}
			decoded[2] = new String(chars).intern();
		}
		strings = decoded;
	}


	public
	Record(String algorithm, String encryptionAlgorithm, 
	       Map commentMap, byte[] keyPairBytes) 
	{
		Toggles.requireNonNull(algorithm);
		Toggles.requireNonNull(encryptionAlgorithm);
		Toggles.requireNonNull(commentMap);
		Toggles.requireNonNull(keyPairBytes);
		this.algorithm = algorithm;
		this.encryptionAlgorithm = encryptionAlgorithm;
		// The map is copied shallowly and the array is cloned, so later changes by the caller do
		// not reach this record.
		this.commentMap = new HashMap(commentMap);
		this.keyPairBytes = keyPairBytes.clone();
	}


	public
	String getAlgorithm() {
		return algorithm;
	}


	public
	boolean isEncrypted() {
		return ! encryptionAlgorithm.equalsIgnoreCase(NO_ENCRYPTION);
	}


	public
	String getEncryptionAlgorithm() {
		return encryptionAlgorithm;
	}


	public
	String getComment(String name) {
		// Returns null for an unknown name. A non-String value stored under the name would raise
		// ClassCastException, because the map is untyped.
		return (String)commentMap.get(name);
	}


	public
	Iterator comments() {
		// The iterator walks the keys of the copied map directly, in HashMap order, which is
		// unspecified.
		return commentMap.keySet().iterator();
	}


	public
	byte[] getKeyPairData() {
		// Each call returns a fresh copy, so callers such as the format classes may wrap or alter
		// it without touching the record.
		return keyPairBytes.clone();
	}


	public
	Record decrypt(CipherFactory cipherFactory, IKeyFactory keyFactory) 
		throws FormatException 
	{
		Toggles.requireNonNull(cipherFactory);
		Toggles.requireNonNull(keyFactory);

		// An unencrypted record is returned as it is, so calling decrypt on a plain record costs
		// nothing.
		if ( ! isEncrypted() ) {
			return this;
		}

		try {
			// The whole byte array goes through one doFinal call. Any failure in building the
			// cipher or in deciphering is wrapped in FormatException with only the message kept.
			byte[] data = cipherFactory.createDecipher(encryptionAlgorithm, keyFactory).doFinal(keyPairBytes);
	
			return new Record(
				algorithm, 
				NO_ENCRYPTION, 
				commentMap, 
				data);
		}
		catch (Exception e) {
			throw new FormatException(e.getMessage());
		}
	}


	public
	Record encrypt(String algorithm, CipherFactory cipherFactory, IKeyFactory keyFactory) throws FormatException {
		// There is no isEncrypted check here: the current bytes are enciphered as they are,
		// whatever cipher name the record already carries.
		Toggles.checkString(algorithm);
		Toggles.requireNonNull(cipherFactory);
		Toggles.requireNonNull(keyFactory);
		try {
			byte[] data = cipherFactory.createEncipher(algorithm, keyFactory).doFinal(keyPairBytes);
			return new Record(this.algorithm, algorithm, commentMap, data);
		}
		catch (Exception e) {
			throw new FormatException(e.getMessage());
		}
	}


	@Override
	public
	String toString() {
		return 
			algorithm + strings[0] + (
				isEncrypted() ? strings[2] : strings[1] );
	}
}
