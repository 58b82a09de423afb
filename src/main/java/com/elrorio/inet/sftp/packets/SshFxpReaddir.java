/*
 * Represents a directory-listing request that carries only a request id and an open handle as raw
 * bytes; it reads and writes that handle as one SSH string and sends itself to the dispatcher's
 * onSshFxpReaddir callback.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Toggles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class SshFxpReaddir extends SftpPacket implements Dispatchable {

    public static final int TYPE = 12;

    /**
     * Reads the id and then the handle. No text is decoded, so the handle bytes pass through
     * unchanged whatever the encoding.
     */
    public static SftpPacket readFrom(InputStream in, String encoding) throws IOException {
        long id = SshUint32.readLongFrom(in);
        byte[] handle = SshString.readValue(in);
        return new SshFxpReaddir(id, handle);
    }

    private final byte[] handle;

    /**
     * Private, so only readFrom can attach a wire id at construction time. Callers building a
     * request use the public constructor and set the id separately.
     */
    private SshFxpReaddir(long id, byte[] handle) {
        this(handle);
        setId(id);
    }

    /**
     * The array is stored by reference, not copied.
     */
    public SshFxpReaddir(byte[] handle) {
        super(TYPE);
        Toggles.checkNotNull(handle);
        this.handle = handle;
    }

    public byte[] getHandle() {
        return handle;
    }


    public void writeTo(OutputStream out, String encoding) throws IOException {
        super.writeTo(out, encoding);
        SshString.writeValue(handle, out);
    }


    public SftpPacket accept(PacketDispatcher packetDispatcher) throws IOException {
        Toggles.checkNotNull(packetDispatcher);
        return packetDispatcher.onSshFxpReaddir(this);
    }

    /**
     * Arrays.toString prints the handle in bracketed, comma-separated form, so {7, -1} becomes
     * "[7, -1]" after the label.
     */
    public String toString() {
        return STRING + Arrays.toString(handle);
    }

    private static final String STRING;

    // XOR-decodes the masked string used by toString().
    static {
        char[] chars = "".toCharArray();

        for (int i = 0; chars.length > i; i++) {
            switch (i % 5) {
                case 0:
                    chars[i] = (char) (chars[i] ^ 103);
                    break;
                case 1:
                    chars[i] = (char) (chars[i] ^ 22);
                    break;
                case 2:
                    chars[i] = (char) (chars[i] ^ 34);
                    break;
                case 3:
                    chars[i] = (char) (chars[i] ^ 106);
                    break;
                default:
                    chars[i] = (char) (chars[i] ^ 3);
                    break;
            }
        }

        STRING = new String(chars).intern();
    }
}
