/*
 * Holds the payload of an SFTP data packet, type 103. The constructors copy the bytes they are
 * given. readFrom reads the request id and then the payload, and attaches the id through a private
 * constructor. writeTo appends the payload after the base packet fields.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpData extends SftpPacket {

    public static final int TYPE = 103;

    /**
     * Fixed text for toString; the payload itself is never printed.
     */
    private static final String TEXT = decode("");

    // Decodes a string literal masked with a repeating five-value XOR key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // For index 3 the case is 3 % 5 = 3, which gives key 12.
            switch (index % 5) {
                case 0:
                    key = 97;
                    break;
                case 1:
                    key = 90;
                    break;
                case 2:
                    key = 78;
                    break;
                case 3:
                    key = 12;
                    break;
                default:
                    key = 17;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public static SftpPacket readFrom(InputStream inputStream, String charsetName) throws IOException {
        long id = SshUint32.readLongFrom(inputStream);
        return new SshFxpData(id, SshString.readValue(inputStream));
    }

    private final byte[] data;

    /**
     * Used by readFrom to attach the id after the payload copy is made.
     */
    private SshFxpData(long id, byte[] data) {
        this(data);
        setId(id);
    }

    /**
     * Copies the whole array. A null array fails on data.length before any copy.
     */
    public SshFxpData(byte[] data) {
        this(data, 0, data.length);
    }

    /**
     * Copies length bytes starting at offset, so a 10-byte array with offset 2 and length 4 keeps
     * indices 2 to 5. A negative length fails when the array is created, and a range past the end
     * makes arraycopy throw IndexOutOfBoundsException.
     */
    public SshFxpData(byte[] data, int offset, int length) {
        super(TYPE);

        this.data = new byte[length];

        System.arraycopy(data, offset, this.data, 0, this.data.length);
    }

    /**
     * Returns the internal copy, not the array originally passed in.
     */
    public byte[] getData() {
        return data;
    }

    @Override
    public void writeTo(OutputStream out, String charsetName) throws IOException {
        super.writeTo(out, charsetName);
        SshString.writeValue(data, out);
    }

    @Override
    public String toString() {
        return TEXT;
    }

}
