/*
 * Models the SFTP packet of type 105, whose body is one file attribute set. readFrom reads the
 * request id and then the attributes, builds the packet and sets the id afterwards. writeTo lets
 * SftpPacket write its part first and appends the attributes after it.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Toggles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpAttrs extends SftpPacket {

    public static final int TYPE = 105;

    private static final String TEXT = decode("");

    // Decodes a string literal masked with a repeating five-value XOR key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key cycles with the character index; index 9 gives 9 % 5 = 4 and falls to the
            // default key 81.
            switch (index % 5) {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 22;
                    break;
                case 2:
                    key = 97;
                    break;
                case 3:
                    key = 9;
                    break;
                default:
                    key = 81;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public static SftpPacket readFrom(InputStream inputStream, String charsetName) throws IOException {
        // The id precedes the attributes on the stream, so it must be read first even though it is
        // applied only after construction.
        long id = SshUint32.readLongFrom(inputStream);
        SftpPacket packet = new SshFxpAttrs(SftpFileAttributes.readFrom(inputStream, charsetName));
        packet.setId(id);
        return packet;
    }

    private final SftpFileAttributes attributes;

    /**
     * TYPE is fixed here, so every instance reports type 105. The attribute set is checked for
     * null.
     */
    public SshFxpAttrs(SftpFileAttributes attributes) {
        super(TYPE);

        Toggles.checkNotNull(attributes);

        this.attributes = attributes;
    }

    public SftpFileAttributes getAttrs() {
        return attributes;
    }

    @Override
    public void writeTo(OutputStream outputStream, String charsetName) throws IOException {
        // Base fields must come before the attributes, matching what readFrom expects after the
        // id.
        super.writeTo(outputStream, charsetName);
        attributes.writeTo(outputStream, charsetName);
    }

    @Override
    public String toString() {
        // The label is followed by the attribute set's own toString.
        return TEXT + attributes;
    }

}
