/*
 * Turns a passphrase into a symmetric key by chaining digests, and hands out all-zero
 * initialisation vectors. The passphrase is stored as bytes in a fixed charset when the factory is
 * built. createKey first rounds the requested length up to whole 16-byte blocks. It fills each
 * block with the digest of the passphrase followed by every key byte already produced, then cuts
 * the result back to the requested length. Any failure in createKey surfaces as an unchecked
 * RuntimeException.
 */
package com.elrorio.inet.ssh.util.keyreader.sshcom;

import com.elrorio.inet.ssh.util.keyreader.IKeyFactory;
import com.elrorio.util.Toggles;

import java.io.UnsupportedEncodingException;
import java.security.Key;
import java.security.MessageDigest;

import javax.crypto.spec.SecretKeySpec;

public
class KeyFactory implements IKeyFactory  {
	private static final String digestAlgorithm;
	/**
	 * Each derivation step copies exactly this many bytes out of the digest, so the digest must
	 * produce at least 16 bytes or arraycopy throws.
	 */
	private static final int blockSize = 16;
	private static final String charset;
	/**
	 * Held as encoded bytes for digesting; getPassphrase decodes them back with the same charset.
	 */
	private final byte[] passphrase;
	private static final String lengthErrorMessage;

	static {
		// the constants are stored XOR-masked with a five-value key
		{
			char[] chars = "".toCharArray();
			for (int n = 0; n < chars.length; n++) {
				int key;
				switch (n % 5) {
					case 0:
						key = 92;
						break;
					case 1:
						key = 17;
						break;
					case 2:
						key = 109;
						break;
					case 3:
						key = 116;
						break;
					default:
						key = 56;
						break;
				}
				chars[n] = (char) (chars[n] ^ key);
			}
			lengthErrorMessage = new String(chars).intern();
		}
		{
			char[] chars = "".toCharArray();
			for (int n = 0; n < chars.length; n++) {
				int key;
				switch (n % 5) {
					case 0:
						key = 92;
						break;
					case 1:
						key = 17;
						break;
					case 2:
						key = 109;
						break;
					case 3:
						key = 116;
						break;
					default:
						key = 56;
						break;
				}
				chars[n] = (char) (chars[n] ^ key);
			}
			digestAlgorithm = new String(chars).intern();
		}
		{
			char[] chars = "".toCharArray();
			for (int n = 0; n < chars.length; n++) {
				int key;
				switch (n % 5) {
					case 0:
						key = 92;
						break;
					case 1:
						key = 17;
						break;
					case 2:
						key = 109;
						break;
					case 3:
						key = 116;
						break;
					default:
						key = 56;
						break;
				}
				chars[n] = (char) (chars[n] ^ key);
			}
			charset = new String(chars).intern();
		}
	}


	public
	KeyFactory(String passphrase) {
		Toggles.requireNonNull(passphrase);
		try {
			this.passphrase = passphrase.getBytes(charset);
		}
		catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage());
		}
	}

	public
	String getPassphrase() {
		try {
			return new String(passphrase, charset);
		}
		catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage());			
		}
	}
	

	public
	Key createKey(String algorithm, int keyLength) {
		try {
			MessageDigest digest = MessageDigest.getInstance(digestAlgorithm);
			// A keyLength of 24 rounds up to 32 bytes, which gives two digest steps; a keyLength
			// of 0 still yields one 16-byte block.
			byte [] keyData = new byte[ roundUpToBlock(keyLength) ];

			for (int n = 0; n <=  keyData.length - blockSize; n += blockSize) {
				digest.update(passphrase);
				// Block n is the digest of the passphrase plus keyData[0..n). For n = 0 nothing is
				// appended, and for n = 16 the first block is, so each block depends on all
				// earlier ones. digest() resets the digest, so each pass starts fresh.
				digest.update(keyData, 0, n);
				System.arraycopy(digest.digest(), 0, keyData, n, blockSize);
			}

			// Only the first keyLength bytes form the key, so the padding bytes added by
			// roundUpToBlock are dropped here.
			return new SecretKeySpec(keyData, 0, keyLength, algorithm);
		}
		catch (Exception e) {
			// An unknown digest name and a length SecretKeySpec rejects both end up here, with
			// only the message kept.
			throw new RuntimeException(e.getMessage());
		}
	}


	public
	byte[] createIv(int length) {
		// A negative length is rejected with the decoded message; the array returned holds only
		// zeros.
		Toggles.checkMinimum(length, 0L, lengthErrorMessage);
		return new byte[length];
	}


	private
	int roundUpToBlock(int keyLength) {
		// Lengths below one block are raised to 16 first, so the loop in createKey runs at least
		// once: 5 becomes 16, 16 stays 16, and 17 becomes 32.
		keyLength = keyLength > blockSize ? keyLength : blockSize;

		int remainder = keyLength % blockSize;

		if (remainder != 0) {
			keyLength += blockSize - remainder;
		}

		return keyLength;
	}
}
