/*
 * Represents the SFTP reply of type 102, which returns opaque handle bytes. readFrom reads the
 * request id and then the handle, and passes both to a private constructor. writeTo appends the
 * handle after the base packet fields. Handles are kept as bytes and printed as signed decimals.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Toggles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpHandle extends SftpPacket {

    public static final int TYPE = 102;

    private static final String[] STRINGS = {decode(""), decode("")};

    // Decodes a string literal masked with a repeating five-value XOR key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 121;
                    break;
                case 1:
                    key = 78;
                    break;
                case 2:
                    key = 5;
                    break;
                case 3:
                    key = 122;
                    break;
                default:
                    key = 65;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public static SftpPacket readFrom(InputStream inputStream, String charsetName) throws IOException {
        long id = SshUint32.readLongFrom(inputStream);
        // The id is read before the handle because it precedes it on the stream.
        return new SshFxpHandle(id, SshString.readValue(inputStream));
    }

    private final byte[] handle;

    /**
     * Runs the public constructor's null check before applying the id read from the stream.
     */
    private SshFxpHandle(long id, byte[] handle) {
        this(handle);
        setId(id);
    }

    public SshFxpHandle(byte[] handle) {
        super(TYPE);

        Toggles.checkNotNull(handle);
        this.handle = handle;
    }

    /**
     * The returned array is the stored one, so callers share it with this packet.
     */
    public byte[] getHandle() {
        return handle;
    }

    @Override
    public void writeTo(OutputStream outputStream, String charsetName) throws IOException {
        super.writeTo(outputStream, charsetName);
        SshString.writeValue(handle, outputStream);
    }

    @Override
    public String toString() {
        // Output begins with label 1, then label 0, then the bytes.
        StringBuffer string = new StringBuffer(STRINGS[1]);
        string.append(STRINGS[0]);

        // An empty handle leaves only the labels, while {7, -7} adds "7 -7".
        for(int i = 0; i < handle.length; i++) {
            string.append(handle[i]);

            if (i < handle.length - 1) {
                string.append(' ');
            }
        }

        return string.toString();
    }

}
