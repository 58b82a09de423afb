/*
 * Models the SFTP request that creates a symbolic link, type 20, carrying a link path and a target
 * path. readFrom reads the request id and then the two strings, link first. writeTo writes them
 * after the superclass in that same order. Swapping the order on only one side would exchange link
 * and target on the wire. accept routes the packet to the version 3 dispatcher, and toString
 * labels both paths with three strings decoded once when the class loads.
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

public class SshFxpSymlink extends SftpPacket implements Dispatchable {
    public static final int TYPE = 20;

    private final String linkPath;
    private final String targetPath;
    private static final String[] LABELS;

    static {
        // label texts are stored XOR-masked with a five-value key
        String[] labels = new String[3];
        // All three labels share one key cycle; for index 7 the key is 48, since 7 mod 5 is 2. In
        // toString, labels[2] opens the text, labels[1] goes before the link path and labels[0]
        // before the target path.
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 4;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 88;
                    break;
                default:
                    key = 54;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        labels[0] = new String(chars).intern();
        char[] chars1 = "".toCharArray();
        for (int index = 0; index < chars1.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 4;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 88;
                    break;
                default:
                    key = 54;
                    break;
            }
            chars1[index] = (char) (chars1[index] ^ key);
        }
        labels[1] = new String(chars1).intern();
        char[] chars2 = "".toCharArray();
        for (int index = 0; index < chars2.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 4;
                    break;
                case 2:
                    key = 48;
                    break;
                case 3:
                    key = 88;
                    break;
                default:
                    key = 54;
                    break;
            }
            chars2[index] = (char) (chars2[index] ^ key);
        }
        labels[2] = new String(chars2).intern();
        LABELS = labels;
    }

    public static SftpPacket readFrom(InputStream in, String charset) throws IOException {
        long id = SshUint32.readLongFrom(in);
        // Java evaluates arguments left to right, so the first string read becomes linkPath and
        // the second becomes targetPath.
        SftpPacket packet = new SshFxpSymlink(SshString.readValue(in, charset), SshString.readValue(in, charset));
        packet.setId(id);

        return packet;
    }

    public SshFxpSymlink(String linkPath, String targetPath) {
        super(TYPE);

        // Both paths are checked before either is stored, so a rejected call leaves no partly
        // built packet.
        Toggles.checkNotNull(linkPath);
        Toggles.checkNotNull(targetPath);

        this.linkPath = linkPath;
        this.targetPath = targetPath;
    }

    public String getLinkPath() {
        return linkPath;
    }

    public String getTargetPath() {
        return targetPath;
    }

    @Override
    public void writeTo(OutputStream out, String charset) throws IOException {
        super.writeTo(out, charset);
        // Link path goes before target path, mirroring readFrom.
        SshString.writeValue(linkPath, charset, out);
        SshString.writeValue(targetPath, charset, out);
    }

    public SftpPacket accept(PacketDispatcher dispatcher) throws IOException {
        Toggles.checkNotNull(dispatcher);

        // The cast requires a PacketDispatcher3; any other dispatcher fails with
        // ClassCastException.
        return ((PacketDispatcher3)dispatcher).onSshFxpSymlink(this);
    }

    @Override
    public String toString() {
        int counter = SshFxpStatus2.counter;
        StringBuffer buffer = new StringBuffer();
        // Labels are appended out of index order: 2, then 1 with the link path, then 0 with the
        // target path.
        buffer.append(LABELS[2]);
        buffer.append(LABELS[1]).append(linkPath);
        buffer.append(LABELS[0]).append(targetPath);

        String result = buffer.toString();
        if (Toggles.state) {
            counter++;
            SshFxpStatus2.counter = counter;
        }
        return result;
    }
}
