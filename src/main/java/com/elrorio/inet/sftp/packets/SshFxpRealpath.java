/*
 * Represents a request to resolve a path to its canonical form; it carries a request id and a
 * single path string, reads and writes that path as text using the caller's encoding, and hands
 * itself to onSshFxpRealpath on a dispatcher.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Toggles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpRealpath extends SftpPacket implements Dispatchable {

    public static final int TYPE = 16;

    /**
     * The path is decoded with the given encoding. A path written under one encoding and read
     * under another may not match, so both sides must pass the same encoding value.
     */
    public static SftpPacket readFrom(InputStream in, String encoding) throws IOException {
        long id = SshUint32.readLongFrom(in);
        String path = SshString.readValue(in, encoding);
        return new SshFxpRealpath(id, path);
    }

    private final String path;

    /**
     * Private, because only readFrom pairs a path with an id taken from the wire.
     */
    private SshFxpRealpath(long id, String path) {
        this(path);
        setId(id);
    }

    /**
     * Only the path is validated here. The id stays as the base class leaves it until setId is
     * called.
     */
    public SshFxpRealpath(String path) {
        super(TYPE);
        Toggles.checkNotNull(path);
        this.path = path;
    }

    public String getPath() {
        return path;
    }


    /**
     * The path is re-encoded with the encoding argument, which mirrors the decoding in readFrom.
     */
    public void writeTo(OutputStream out, String encoding) throws IOException {
        super.writeTo(out, encoding);
        SshString.writeValue(path, encoding, out);
    }


    /**
     * Routes the packet to the dispatcher's realpath callback and returns that callback's result
     * unchanged.
     */
    public SftpPacket accept(PacketDispatcher packetDispatcher) throws IOException {
        Toggles.checkNotNull(packetDispatcher);
        return packetDispatcher.onSshFxpRealpath(this);
    }

    public String toString() {
        return STRING + path;
    }

    private static final String STRING;

    // XOR-decodes the masked string used by toString().
    static {
        char[] chars = "".toCharArray();

        for (int i = 0; chars.length > i; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] = (char) (chars[i] ^ 80);
                    break;
                case 1:
                    chars[i] = (char) (chars[i] ^ 107);
                    break;
                case 2:
                    chars[i] = (char) (chars[i] ^ 29);
                    break;
                case 3:
                    chars[i] = (char) (chars[i] ^ 45);
                    break;
                default:
                    chars[i] = (char) (chars[i] ^ 72);
                    break;
            }
        }

        STRING = new String(chars).intern();
    }
}
