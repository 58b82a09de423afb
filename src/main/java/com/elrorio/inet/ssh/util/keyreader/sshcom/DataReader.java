/*
 * Reads big-endian, length-prefixed fields from a stream: 32-bit ints, byte strings with a 4-byte
 * length, text decoded through a fixed charset, and multiple-precision integers whose prefix is a
 * bit count. readString and readMpint both build on the int prefix. A negative or unallocatable
 * length becomes an IOException carrying one shared message. Fields carry no markers, so they must
 * be read in the order they were written.
 */
package com.elrorio.inet.ssh.util.keyreader.sshcom;

import com.elrorio.util.Toggles;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;

public
class DataReader {
	private static final String charset;
	private final DataInputStream input;
	private static final String errorMessage;

	static {
		// the constants are stored XOR-masked with a five-value key
		{
			char[] chars = "".toCharArray();
			for (int n = 0; n < chars.length; n++) {
				int key;
				switch (n % 5) {
					case 0:
						key = 84;
						break;
					case 1:
						key = 83;
						break;
					case 2:
						key = 68;
						break;
					case 3:
						key = 123;
						break;
					default:
						key = 38;
						break;
				}
				chars[n] = (char) (chars[n] ^ key);
			}
			errorMessage = new String(chars).intern();
		}
		{
			char[] chars = "".toCharArray();
			for (int n = 0; n < chars.length; n++) {
				int key;
				switch (n % 5) {
					case 0:
						key = 84;
						break;
					case 1:
						key = 83;
						break;
					case 2:
						key = 68;
						break;
					case 3:
						key = 123;
						break;
					default:
						key = 38;
						break;
				}
				chars[n] = (char) (chars[n] ^ key);
			}
			charset = new String(chars).intern();
		}
	}


	public
	DataReader(InputStream input) {
		Toggles.requireNonNull(input);
		this.input = new DataInputStream(input);
	}


	public
	int readInt() throws IOException {
		return input.readInt();
	}


	public
	byte[] readStringAsByteArray() throws IOException {
		try {
			// A negative prefix throws NegativeArraySizeException and a very large one may throw
			// OutOfMemoryError; both are caught below and rethrown as IOException.
			byte [] data = new byte[input.readInt()];

			input.readFully(data);

			return data;
		}
		catch (NegativeArraySizeException e) {
			throw new IOException(errorMessage);
		}
		catch (OutOfMemoryError e) {
			throw new IOException(errorMessage);
		}
	}


	public
	String readString() throws IOException {
		return new String(readStringAsByteArray(), charset);
	}


	public
	BigInteger readMpint() throws IOException {
		// The prefix counts bits, rounded up to whole bytes: 1023 bits gives (1023 + 7) / 8 = 128
		// bytes, and 1025 bits gives 129.
		int byteLength = (readInt() + 7) / 8;

		/* An mpint without bytes is zero. */

		if (byteLength == 0) {
			// A one-byte zero array is used because BigInteger rejects an empty array.
			return new BigInteger(new byte[1]);
		}

		try {
			byte [] data = new byte[byteLength];

			input.readFully(data);

			return new BigInteger(withSignByte(data));
		}
		catch (NegativeArraySizeException e) {
			throw new IOException(errorMessage);
		}
		catch (OutOfMemoryError e) {
			throw new IOException(errorMessage);
		}
	}


	private
	byte [] withSignByte(byte[] data) {
		// The stored bytes are an unsigned magnitude, but BigInteger reads two's complement. When
		// the top bit is set, as in 0x80 0x01, a zero byte is put in front, so the value stays
		// positive (32769 rather than negative).
		if (data.length >= 1 && data[0] < 0) {
			byte [] newData = new byte[data.length + 1];

			System.arraycopy(data, 0, newData, 1, data.length);

			return newData;
		}

		return data;
	}
}
