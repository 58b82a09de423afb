/*
 * Models the SFTP request that asks the server to resolve a symbolic link, type 19, carrying one
 * path. readFrom reads the request id and then the path string, while writeTo lets the superclass
 * write first and then appends the path. accept hands the packet to a version 3 dispatcher, and
 * toString puts a label in front of the path; the label is decoded once when the class loads.
 */
package com.elrorio.inet.sftp.v3.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.Dispatchable;
import com.elrorio.inet.sftp.packets.PacketDispatcher;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Toggles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpReadlink extends SftpPacket implements Dispatchable {
    public static final int TYPE = 19;

    private final String path;
    private static final String LABEL;

    static {
        // label text is stored XOR-masked with a five-value key
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 77;
                    break;
                case 1:
                    key = 123;
                    break;
                case 2:
                    key = 87;
                    break;
                case 3:
                    key = 59;
                    break;
                default:
                    key = 7;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        LABEL = new String(chars).intern();
    }

    public static SftpPacket readFrom(InputStream in, String charset) throws IOException {
        // The id comes before the path in the stream, so the two reads must stay in this order.
        // The id is set after construction because the constructor takes only the path.
        long id = SshUint32.readLongFrom(in);
        SftpPacket packet = new SshFxpReadlink(SshString.readValue(in, charset));
        packet.setId(id);

        return packet;
    }

    public SshFxpReadlink(String path) {
        super(TYPE);

        Toggles.checkNotNull(path);

        this.path = path;
    }

    public String getPath() {
        return path;
    }

    @Override
    public void writeTo(OutputStream out, String charset) throws IOException {
        super.writeTo(out, charset);
        SshString.writeValue(path, charset, out);
    }

    public SftpPacket accept(PacketDispatcher dispatcher) throws IOException {
        Toggles.checkNotNull(dispatcher);

        // The cast requires a PacketDispatcher3; any other PacketDispatcher fails with
        // ClassCastException.
        return ((PacketDispatcher3)dispatcher).onSshFxpReadlink(this);
    }

    @Override
    public String toString() {
        return LABEL + path;
    }
}
