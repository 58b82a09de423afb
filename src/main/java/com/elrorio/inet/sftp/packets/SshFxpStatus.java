/*
 * Represents a status reply carrying a request id and a 32-bit code; it parses and writes these
 * two fields and prints them. It does not implement Dispatchable, so it has no accept method and
 * never reaches a PacketDispatcher through this class.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpStatus extends SftpPacket {

    public static final int TYPE = 101;

    /**
     * Reads only the id and the code. No text fields are present, so the encoding plays no part in
     * decoding.
     */
    public static SftpPacket readFrom(InputStream in, String encoding) throws IOException {
        long id = SshUint32.readLongFrom(in);
        int code = SshUint32.readIntFrom(in);
        return new SshFxpStatus(id, code);
    }

    /**
     * Protected, so subclasses can read the code directly. It is final and fixed at construction.
     */
    protected final int code;

    /**
     * Private, so only readFrom pairs a code with an id taken from the wire.
     */
    private SshFxpStatus(long id, int code) {
        this(code);
        setId(id);
    }

    /**
     * Any int is accepted. An int needs no null check, unlike the object fields in the sibling
     * packets.
     */
    public SshFxpStatus(int code) {
        super(TYPE);
        this.code = code;
    }

    public int getCode() {
        return code;
    }


    /**
     * The code follows the base header as a single 32-bit value, matching the read order in
     * readFrom.
     */
    public void writeTo(OutputStream out, String encoding) throws IOException {
        super.writeTo(out, encoding);
        SshUint32.writeIntTo(code, out);
    }

    /**
     * Appends STRINGS[0], then STRINGS[1] followed by the code in decimal.
     */
    public String toString() {
        StringBuffer toReturn = new StringBuffer();

        toReturn.append(STRINGS[0]);
        toReturn.append(STRINGS[1])
                .append(code);

        return toReturn.toString();
    }

    private static final String[] STRINGS = new String[2];

    // XOR-decodes the masked strings used by toString().
    static {
        {
            char[] chars = "".toCharArray();

            // The key for each char is chosen by its index mod 5. Cases 2 and 4 share the same
            // key, so indexes 2 and 4 are masked alike.
            for (int i = 0; chars.length > i; i++) {
                switch (i % 5) {
                    case 0:
                        chars[i] = (char) (chars[i] ^ 84);
                        break;
                    case 1:
                        chars[i] = (char) (chars[i] ^ 60);
                        break;
                    case 2:
                        chars[i] = (char) (chars[i] ^ 44);
                        break;
                    case 3:
                        chars[i] = (char) (chars[i] ^ 112);
                        break;
                    default:
                        chars[i] = (char) (chars[i] ^ 44);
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
                        chars[i] = (char) (chars[i] ^ 84);
                        break;
                    case 1:
                        chars[i] = (char) (chars[i] ^ 60);
                        break;
                    case 2:
                        chars[i] = (char) (chars[i] ^ 44);
                        break;
                    case 3:
                        chars[i] = (char) (chars[i] ^ 112);
                        break;
                    default:
                        chars[i] = (char) (chars[i] ^ 44);
                        break;
                }
            }

            STRINGS[1] = new String(chars).intern();
        }
    }
}
