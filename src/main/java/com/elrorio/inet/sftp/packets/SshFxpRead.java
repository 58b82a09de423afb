/*
 * Represents an SFTP read request: a handle naming an open file, a byte offset and a byte count.
 * readFrom parses the fields in the order id, handle, offset, length and builds the packet through
 * the id-taking constructor. writeTo emits the base header and then the same three fields in the
 * same order, so the two methods must change together. accept routes the packet to its
 * PacketDispatcher callback, and toString draws its labels from the STRINGS table filled when the
 * class loads.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.inet.ssh.types.SshUint64;
import com.elrorio.util.Toggles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpRead extends SftpPacket implements Dispatchable {

    public static final int TYPE = 5;

    /**
     * Consumes four fields starting at the request id: a 32-bit id held in a long, the handle as
     * an SSH string of raw bytes, a 64-bit offset, and a 32-bit length held in an int.
     */
    public static SftpPacket readFrom(InputStream in, String encoding) throws IOException {
        long id = SshUint32.readLongFrom(in);
        byte[] handle = SshString.readValue(in);
        long offset = SshUint64.readLongFrom(in);
        int len = SshUint32.readIntFrom(in);
        return new SshFxpRead(id, handle, offset, len);
    }

    private final byte[] handle;
    private final long offset;
    private final int len;

    /**
     * readFrom uses this constructor. It runs the three-argument constructor first and applies the
     * wire id only after the fields are set.
     */
    public SshFxpRead(long id, byte[] handle, long offset, int len) {
        this(handle, offset, len);
        setId(id);
    }

    /**
     * The handle array is kept by reference, so later changes made by the caller show up in
     * getHandle, writeTo and toString. Offset and length are stored as given.
     */
    public SshFxpRead(byte[] handle, long offset, int len) {
        super(TYPE);
        Toggles.checkNotNull(handle);
        this.handle = handle;
        this.offset = offset;
        this.len = len;
    }

    public byte[] getHandle() {
        return handle;
    }

    public long getOffset() {
        return offset;
    }

    public int getLen() {
        return len;
    }

    /**
     * The base class writes its part first. The fields then follow in the order readFrom reads
     * them: the handle as a length-prefixed string, then the offset, then the length.
     */
    public void writeTo(OutputStream out, String encoding) throws IOException {
        super.writeTo(out, encoding);
        SshString.writeValue(handle, out);
        SshUint64.writeLongTo(offset, out);
        SshUint32.writeIntTo(len, out);
    }

    /**
     * Double dispatch: the packet chooses onSshFxpRead on the given dispatcher and returns
     * whatever packet that callback produces.
     */
    public SftpPacket accept(PacketDispatcher packetDispatcher) throws IOException {
        Toggles.checkNotNull(packetDispatcher);
        return packetDispatcher.onSshFxpRead(this);
    }

    /**
     * Output order is STRINGS[2], STRINGS[0], the handle bytes, STRINGS[1] with the offset, and
     * STRINGS[3] with the length.
     */
    public String toString() {
        boolean toggle = SftpFileAttributes.toggle;
        StringBuffer toReturn = new StringBuffer();

        toReturn.append(STRINGS[2]);
        toReturn.append(STRINGS[0]);

        // Each byte is appended as a signed decimal with one space between neighbours, so the
        // handle {7, -1} prints as "7 -1". An empty handle skips the loop and goes straight to the
        // offset.
        for (int i = 0; i < handle.length; i++) {
            toReturn.append(handle[i]);

            // When the SftpFileAttributes.toggle value read at the top is true, the text ends
            // right after the first handle byte.
            if (toggle) {
                return toReturn.toString();
            }

            if (i < handle.length - 1) {
                toReturn.append(' ');
            }
        }

        toReturn.append(STRINGS[1])
                .append(offset);
        toReturn.append(STRINGS[3])
                .append(len);

        return toReturn.toString();
    }

    private static final String[] STRINGS = new String[4];

    // XOR-decodes the masked strings used by toString().
    static {
        {
            char[] chars = "".toCharArray();

            // Each char is XORed with one of five keys chosen by its index mod 5, so index 7 takes
            // the case 2 key. The cycle restarts every five characters, and intern makes equal
            // labels share a single String.
            for (int i = 0; chars.length > i; i++) {
                switch (i % 5) {
                    case 0:
                        chars[i] = (char) (chars[i] ^ 104);
                        break;
                    case 1:
                        chars[i] = (char) (chars[i] ^ 62);
                        break;
                    case 2:
                        chars[i] = (char) (chars[i] ^ 41);
                        break;
                    case 3:
                        chars[i] = (char) (chars[i] ^ 26);
                        break;
                    default:
                        chars[i] = (char) (chars[i] ^ 51);
                        break;
                }
            }

            STRINGS[0] = new String(chars).intern();
        }


        {
            char[] chars = "".toCharArray();

            for (int i = 0; chars.length > i; i++) {
                switch (i % 5) {
                    case 0:
                        chars[i] = (char) (chars[i] ^ 104);
                        break;
                    case 1:
                        chars[i] = (char) (chars[i] ^ 62);
                        break;
                    case 2:
                        chars[i] = (char) (chars[i] ^ 41);
                        break;
                    case 3:
                        chars[i] = (char) (chars[i] ^ 26);
                        break;
                    default:
                        chars[i] = (char) (chars[i] ^ 51);
                        break;
                }
            }

            STRINGS[1] = new String(chars).intern();
        }


        {
            char[] chars = "".toCharArray();

            for (int i = 0; chars.length > i; i++) {
                switch (i % 5) {
                    case 0:
                        chars[i] = (char) (chars[i] ^ 104);
                        break;
                    case 1:
                        chars[i] = (char) (chars[i] ^ 62);
                        break;
                    case 2:
                        chars[i] = (char) (chars[i] ^ 41);
                        break;
                    case 3:
                        chars[i] = (char) (chars[i] ^ 26);
                        break;
                    default:
                        chars[i] = (char) (chars[i] ^ 51);
                        break;
                }
            }

            STRINGS[2] = new String(chars).intern();
        }


        {
            char[] chars = "".toCharArray();

            for (int i = 0; chars.length > i; i++) {
                switch (i % 5) {
                    case 0:
                        chars[i] = (char) (chars[i] ^ 104);
                        break;
                    case 1:
                        chars[i] = (char) (chars[i] ^ 62);
                        break;
                    case 2:
                        chars[i] = (char) (chars[i] ^ 41);
                        break;
                    case 3:
                        chars[i] = (char) (chars[i] ^ 26);
                        break;
                    default:
                        chars[i] = (char) (chars[i] ^ 51);
                        break;
                }
            }

            STRINGS[3] = new String(chars).intern();
        }
    }
}
