/*
 * Represents a file-removal request made of a request id and a file name; the name is text encoded
 * with the caller's encoding on both read and write, and accept forwards the packet to
 * onSshFxpRemove.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Toggles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpRemove extends SftpPacket implements Dispatchable {

    public static final int TYPE = 13;

    /**
     * Reads the id, then the file name as an encoded SSH string. Nothing follows the name in this
     * packet.
     */
    public static SftpPacket readFrom(InputStream in, String encoding) throws IOException {
        long id = SshUint32.readLongFrom(in);
        String fileName = SshString.readValue(in, encoding);
        return new SshFxpRemove(id, fileName);
    }

    private final String fileName;

    /**
     * Only readFrom can reach this private constructor. It sets the name first, through the public
     * constructor, and then the id.
     */
    private SshFxpRemove(long id, String fileName) {
        this(fileName);
        setId(id);
    }

    /**
     * Rejects nothing but a missing name. An empty string passes through to the wire as a
     * zero-length name.
     */
    public SshFxpRemove(String fileName) {
        super(TYPE);
        Toggles.checkNotNull(fileName);
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }


    /**
     * Writes the header and then only the name. Its encoding must match the one readFrom used on
     * the other end.
     */
    public void writeTo(OutputStream out, String encoding) throws IOException {
        super.writeTo(out, encoding);
        SshString.writeValue(fileName, encoding, out);
    }


    /**
     * Sends the packet to onSshFxpRemove and returns that callback's result as it comes back.
     */
    public SftpPacket accept(PacketDispatcher packetDispatcher) throws IOException {
        Toggles.checkNotNull(packetDispatcher);
        return packetDispatcher.onSshFxpRemove(this);
    }

    /**
     * Prints the label followed directly by the file name.
     */
    public String toString() {
        return STRING + fileName;
    }

    private static final String STRING;

    // XOR-decodes the masked string used by toString().
    static {
        char[] chars = "".toCharArray();

        for (int i = 0; chars.length > i; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] = (char) (chars[i] ^ 101);
                    break;
                case 1:
                    chars[i] = (char) (chars[i] ^ 86);
                    break;
                case 2:
                    chars[i] = (char) (chars[i] ^ 119);
                    break;
                case 3:
                    chars[i] = (char) (chars[i] ^ 17);
                    break;
                default:
                    chars[i] = (char) (chars[i] ^ 112);
                    break;
            }
        }

        STRING = new String(chars).intern();
    }
}
