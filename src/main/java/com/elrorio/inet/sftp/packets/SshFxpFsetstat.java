/*
 * Represents the SFTP request of type 10, which applies a file attribute set to an open handle.
 * readFrom reads the id, the handle and then the attributes, builds the packet and sets the id
 * last. writeTo emits base fields, handle and attributes in that same order. accept routes the
 * packet to PacketDispatcher.onSshFxpFsetstat, and toString prints two labels, the handle bytes,
 * then a third label and the attributes.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Toggles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpFsetstat extends SftpPacket implements Dispatchable {

    public static final int TYPE = 10;

    private static final String[] STRINGS = {decode(""), decode(""), decode("")};

    // Decodes a string literal masked with a repeating five-value XOR key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // Index 10 wraps back to case 0, so key 4 is used again.
            switch (index % 5) {
                case 0:
                    key = 4;
                    break;
                case 1:
                    key = 44;
                    break;
                case 2:
                    key = 39;
                    break;
                case 3:
                    key = 78;
                    break;
                default:
                    key = 12;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public static SftpPacket readFrom(InputStream inputStream, String charsetName) throws IOException {
        long id = SshUint32.readLongFrom(inputStream);
        // The handle must be read before the attributes because that is the order writeTo writes
        // them.
        byte[] handle = SshString.readValue(inputStream);
        SftpFileAttributes attrs = SftpFileAttributes.readFrom(inputStream, charsetName);
        SftpPacket packet = new SshFxpFsetstat(handle, attrs);

        packet.setId(id);
        return packet;
    }

    private final byte[] handle;
    private final SftpFileAttributes attrs;

    /**
     * Both arguments are checked for null and stored as given, without copying.
     */
    public SshFxpFsetstat(byte[] handle, SftpFileAttributes attrs) {
        super(TYPE);

        Toggles.checkNotNull(handle);
        Toggles.checkNotNull(attrs);

        this.handle = handle;
        this.attrs = attrs;
    }

    public byte[] getHandle() {
        return handle;
    }

    public SftpFileAttributes getAttrs() {
        return attrs;
    }

    @Override
    public void writeTo(OutputStream outputStream, String charsetName) throws IOException {
        // Superclass fields go first. Swapping the handle and attribute writes would break
        // readFrom on the receiving side.
        super.writeTo(outputStream, charsetName);
        SshString.writeValue(handle, outputStream);
        attrs.writeTo(outputStream, charsetName);
    }

    /**
     * Returns whatever packet the dispatcher's onSshFxpFsetstat produces for this request.
     */
    public SftpPacket accept(PacketDispatcher dispatcher) throws IOException {
        Toggles.checkNotNull(dispatcher);
        return dispatcher.onSshFxpFsetstat(this);
    }

    @Override
    public String toString() {
        StringBuffer string = new StringBuffer();

        string.append(STRINGS[0]);
        string.append(STRINGS[1]);

        // Bytes print as signed decimals joined by single spaces, so a handle {0, 127, -128}
        // yields "0 127 -128".
        for(int i = 0; i < handle.length; i++) {
            string.append(handle[i]);

            if (i < handle.length - 1) {
                string.append(' ');
            }
        }

        string.append(STRINGS[2]).append(attrs);

        return string.toString();
    }

}
