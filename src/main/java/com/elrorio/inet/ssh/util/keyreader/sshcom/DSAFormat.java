/*
 * Rebuilds a DSA key pair from the key-pair bytes of a Record. Those bytes hold one
 * length-prefixed blob, and a second DataReader walks that blob as a run of mpints. The shared
 * values p, q and g feed both specs: the public one gets y and the private one gets x. The
 * algorithm constant decoded once in the static block is what getAlgorithm returns and what the
 * returned KeyPairSpec carries.
 */
package com.elrorio.inet.ssh.util.keyreader.sshcom;

import com.elrorio.inet.ssh.util.keyreader.KeyPairSpec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.spec.DSAPrivateKeySpec;
import java.security.spec.DSAPublicKeySpec;

/**
 * DSA key pair stored in the SSH.com private key format.
 */
public
class DSAFormat extends SSHComFormat {
	private static final String algorithm;

	static {
		// the constant is stored XOR-masked with a five-value key
		char[] chars = "".toCharArray();
		// The key cycles with period five, so character 7 uses the key for n % 5 == 2, which is
		// 14.
		for (int n = 0; n < chars.length; n++) {
			int key;
			switch (n % 5) {
				case 0:
					key = 94;
					break;
				case 1:
					key = 80;
					break;
				case 2:
					key = 14;
					break;
				case 3:
					key = 105;
					break;
				default:
					key = 121;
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
		// The leading mpint is read only to move past it; its value is not used.
		subReader.readMpint();
		BigInteger p = subReader.readMpint();
		BigInteger g = subReader.readMpint();
		// Read order in the blob is p, g, q, which differs from the p, q, g argument order of the
		// spec constructors below.
		BigInteger q = subReader.readMpint();
		BigInteger y = subReader.readMpint();
		BigInteger x = subReader.readMpint();
        return new KeyPairSpec(
            algorithm, 
            new DSAPublicKeySpec(y, p, q, g), 
            new DSAPrivateKeySpec(x, p, q, g));
	}
}
