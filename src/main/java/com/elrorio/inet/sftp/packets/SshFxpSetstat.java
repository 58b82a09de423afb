/*
 * Represents a request to change the attributes of a path, made of a request id, a path string and
 * an SftpFileAttributes block. readFrom parses the path and then delegates the attribute block to
 * SftpFileAttributes.readFrom. writeTo writes them back in the same order, with the attributes
 * writing themselves. accept hands the packet to onSshFxpSetstat, and toString combines labels
 * from the STRINGS table with the path and the attributes' own text.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Toggles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpSetstat extends SftpPacket implements Dispatchable {

    public static final int TYPE = 9;

    /**
     * Field order is id, path, attributes. The attributes start right where the path ends, so this
     * order must match writeTo and the packet layout. Unlike the packets with a private id
     * constructor, this one sets the id on an already-built packet.
     */
    public static SftpPacket readFrom(InputStream in, String encoding) throws IOException {
        long id = SshUint32.readLongFrom(in);
        String path = SshString.readValue(in, encoding);
        SftpFileAttributes attrs = SftpFileAttributes.readFrom(in, encoding);
        SshFxpSetstat toReturn = new SshFxpSetstat(path, attrs);
        toReturn.setId(id);
        return toReturn;
    }

    private final String path;
    private final SftpFileAttributes attrs;

    /**
     * Both the path and the attributes must be present. The attributes object is held by
     * reference, so changes made to it after construction appear in later writes and in toString.
     */
    public SshFxpSetstat(String path, SftpFileAttributes attrs) {
        super(TYPE);
        Toggles.checkNotNull(path);
        Toggles.checkNotNull(attrs);
        this.path = path;
        this.attrs = attrs;
    }

    public String getPath() {
        return path;
    }

    public SftpFileAttributes getAttrs() {
        return attrs;
    }


    /**
     * Writes the header first, then the encoded path. The attribute block comes last and is
     * serialized by its own writeTo with the same encoding.
     */
    public void writeTo(OutputStream out, String encoding) throws IOException {
        super.writeTo(out, encoding);
        SshString.writeValue(path, encoding, out);
        attrs.writeTo(out, encoding);
    }


    /**
     * Passes the packet to the setstat callback and returns whatever that callback returns.
     */
    public SftpPacket accept(PacketDispatcher packetDispatcher) throws IOException {
        Toggles.checkNotNull(packetDispatcher);
        return packetDispatcher.onSshFxpSetstat(this);
    }

    /**
     * Appends STRINGS[2], then STRINGS[0] with the path, then STRINGS[1] with attrs.
     * StringBuffer.append(Object) uses String.valueOf, so the attributes contribute their own
     * toString output.
     */
    public String toString() {
        StringBuffer toReturn = new StringBuffer();

        toReturn.append(STRINGS[2]);
        toReturn.append(STRINGS[0])
                .append(path);
        toReturn.append(STRINGS[1])
                .append(attrs);

        return toReturn.toString();
    }

    /**
     * Three labels, filled by the static block in index order 0, 1, 2 and printed by toString in
     * the order 2, 0, 1.
     */
    private static final String[] STRINGS = new String[3];

    // XOR-decodes the masked strings used by toString().
    static {
        {
            char[] chars = "".toCharArray();

            // Each char is XORed with the key for its index mod 5, so index 5 wraps back to the
            // case 0 key.
            for (int i = 0; chars.length > i; i++) {
                switch (i % 5) {
                    case 0:
                        chars[i] = (char) (chars[i] ^ 89);
                        break;
                    case 1:
                        chars[i] = (char) (chars[i] ^ 13);
                        break;
                    case 2:
                        chars[i] = (char) (chars[i] ^ 83);
                        break;
                    case 3:
                        chars[i] = (char) (chars[i] ^ 26);
                        break;
                    default:
                        chars[i] = (char) (chars[i] ^ 78);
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
                        chars[i] = (char) (chars[i] ^ 89);
                        break;
                    case 1:
                        chars[i] = (char) (chars[i] ^ 13);
                        break;
                    case 2:
                        chars[i] = (char) (chars[i] ^ 83);
                        break;
                    case 3:
                        chars[i] = (char) (chars[i] ^ 26);
                        break;
                    default:
                        chars[i] = (char) (chars[i] ^ 78);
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
                        chars[i] = (char) (chars[i] ^ 89);
                        break;
                    case 1:
                        chars[i] = (char) (chars[i] ^ 13);
                        break;
                    case 2:
                        chars[i] = (char) (chars[i] ^ 83);
                        break;
                    case 3:
                        chars[i] = (char) (chars[i] ^ 26);
                        break;
                    default:
                        chars[i] = (char) (chars[i] ^ 78);
                        break;
                }
            }

            STRINGS[2] = new String(chars).intern();
        }
    }
}
