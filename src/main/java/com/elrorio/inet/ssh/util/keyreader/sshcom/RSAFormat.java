/*
 * Rebuilds an RSA key pair from a Record's key-pair bytes. An outer reader pulls one
 * length-prefixed blob, and an inner reader reads three mpints from it in the order e, d, n. The
 * modulus n is shared by the public spec (with e) and the private spec (with d). No CRT values are
 * read, so the private spec holds only n and d.
 */
package com.elrorio.inet.ssh.util.keyreader.sshcom;

import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

public
class RSAFormat extends SSHComFormat {
	private static final String algorithm;

	static {
		// the constant is stored XOR-masked with a five-value key
		char[] chars = "".toCharArray();
		for (int n = 0; n < chars.length; n++) {
			int key;
			switch (n % 5) {
				case 0:
					key = 2;
					break;
				case 1:
					key = 88;
					break;
				case 2:
					key = 104;
					break;
				case 3:
					key = 125;
					break;
				default:
					key = 23;
					break;
			}
			chars[n] = (char) (chars[n] ^ key);
		}
		algorithm = new String(chars).intern();
	}


	@Override
	protected
	String getAlgorithm() {
		return algorithm;
	}


	@Override
	protected
	KeyPairSpec restoreKeyPair(Record record) throws IOException {
		DataReader mainReader = new DataReader( 
			new ByteArrayInputStream(record.getKeyPairData()) );
		DataReader subReader = new DataReader( 
			new ByteArrayInputStream(mainReader.readStringAsByteArray()) );
		// Order follows the stored layout: public exponent, then private exponent, then modulus.
		// Any further data in the blob is left unread.
		BigInteger e = subReader.readMpint();
		BigInteger d = subReader.readMpint();
		BigInteger n = subReader.readMpint();
        return new KeyPairSpec(
            algorithm, 
            new RSAPublicKeySpec(n, e), 
            new RSAPrivateKeySpec(n, d));
	}
}
