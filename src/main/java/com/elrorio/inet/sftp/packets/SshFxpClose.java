/*
 * Represents the SFTP close request, type 4, which names an open handle by its opaque bytes.
 * readFrom reads the request id and then the handle, and writeTo writes the base packet fields and
 * then the handle. accept hands the packet to a PacketDispatcher through onSshFxpClose, so callers
 * can route it without type checks.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Toggles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpClose extends SftpPacket implements Dispatchable {

    public static final int TYPE = 4;

    /**
     * Labels for toString. The output starts with element 1 and then element 0.
     */
    private static final String[] STRINGS = {decode(""), decode("")};

    // Decodes a string literal masked with a repeating five-value XOR key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // Index 6 maps to 6 % 5 = 1, which gives key 35.
            switch (index % 5) {
                case 0:
                    key = 95;
                    break;
                case 1:
                    key = 35;
                    break;
                case 2:
                    key = 58;
                    break;
                case 3:
                    key = 118;
                    break;
                default:
                    key = 121;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public static SftpPacket readFrom(InputStream inputStream, String charsetName) throws IOException {
        long id = SshUint32.readLongFrom(inputStream);
        // Goes through the private constructor so the id is attached together with the handle.
        return new SshFxpClose(id, SshString.readValue(inputStream));
    }

    private final byte[] handle;

    /**
     * Chains to the public constructor for the handle null check, then records the id read from
     * the stream.
     */
    private SshFxpClose(long id, byte[] handle) {
        this(handle);
        setId(id);
    }

    public SshFxpClose(byte[] handle)  {
        super(TYPE);

        Toggles.checkNotNull(handle);
        this.handle = handle;
    }

    /**
     * Returns the stored array itself, so changing it changes what writeTo sends.
     */
    public byte[] getHandle() {
        return handle;
    }

    @Override
    public void writeTo(OutputStream outputStream, String charsetName) throws IOException {
        super.writeTo(outputStream, charsetName);
        SshString.writeValue(handle, outputStream);
    }

    /**
     * Double dispatch: returns whatever packet the dispatcher's onSshFxpClose produces for this
     * request.
     */
    public SftpPacket accept(PacketDispatcher dispatcher) throws IOException {
        Toggles.checkNotNull(dispatcher);
        return dispatcher.onSshFxpClose(this);
    }

    @Override
    public String toString() {
        StringBuffer string = new StringBuffer(STRINGS[1]);
        string.append(STRINGS[0]);

        // Handle bytes print as signed decimals separated by single spaces, so {1, -2, 3} gives "1
        // -2 3". An empty handle adds nothing after the labels.
        for(int i = 0; i < handle.length; i++) {
            string.append(handle[i]);

            if (i < handle.length - 1) {
                string.append(' ');
            }
        }

        return string.toString();
    }

}
