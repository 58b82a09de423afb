/*
 * Adapts the version 3 SFTP client to protocol version 4, whose attribute requests use
 * SftpFileAttributes2 and presence flags. The public constructor passes version 4 down, registers
 * the attrs, name and status reply classes in setupReader, and only then calls initProtocol.
 * mkdir, setStat, setFstat and open take only SftpFileAttributes2 and otherwise throw
 * IllegalArgumentException naming the class they got. stat, lstat and fstat all request the same
 * field set from getStatFlags. Files handed out are SftpFile4 objects bound to this client.
 */
package com.elrorio.inet.sftp.v4;

import com.elrorio.inet.file.JAcl;
import com.elrorio.inet.file.JFile;
import com.elrorio.inet.file.JFileOpenFlags;
import com.elrorio.inet.sftp.SftpConfiguration;
import com.elrorio.inet.sftp.SftpException;
import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.inet.sftp.v3.SftpClient3;
import com.elrorio.inet.sftp.v3.packets.SshFxpStatus2;
import com.elrorio.inet.sftp.v4.packets.AttributePresenceFlags2;
import com.elrorio.inet.sftp.v4.packets.SftpFileAttributes2;
import com.elrorio.inet.sftp.v4.packets.SshFxpAttrs2;
import com.elrorio.inet.sftp.v4.packets.SshFxpFsetstat2;
import com.elrorio.inet.sftp.v4.packets.SshFxpFstat2;
import com.elrorio.inet.sftp.v4.packets.SshFxpLstat2;
import com.elrorio.inet.sftp.v4.packets.SshFxpMkdir2;
import com.elrorio.inet.sftp.v4.packets.SshFxpName2;
import com.elrorio.inet.sftp.v4.packets.SshFxpOpen2;
import com.elrorio.inet.sftp.v4.packets.SshFxpSetstat2;
import com.elrorio.inet.sftp.v4.packets.SshFxpStat2;
import com.elrorio.inet.util.connection.Connection;
import com.elrorio.util.Toggles;

import java.io.IOException;

public class SftpClient4 extends SftpClient3 {
    public static final int VERSION = 4;
    public static int counter;
    private static final String[] LABELS;

    static {
        // message texts are stored XOR-masked with a five-value key
        String[] labels = new String[3];
        // Three messages share this key cycle. labels[0] prefixes the class name in the
        // wrong-attribute-type exceptions, labels[1] is the message for the parent-type check in
        // getFile, and labels[2] is the message for the attribute-type check.
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 117;
                    break;
                case 1:
                    key = 9;
                    break;
                case 2:
                    key = 56;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 12;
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
                    key = 117;
                    break;
                case 1:
                    key = 9;
                    break;
                case 2:
                    key = 56;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 12;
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
                    key = 117;
                    break;
                case 1:
                    key = 9;
                    break;
                case 2:
                    key = 56;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 12;
                    break;
            }
            chars2[index] = (char) (chars2[index] ^ key);
        }
        labels[2] = new String(chars2).intern();
        LABELS = labels;
    }

    public SftpClient4(Connection connection, SftpConfiguration configuration) throws IOException {
        this(VERSION, connection, configuration);

        // The reply classes are registered before initProtocol runs, so the reader knows these
        // packet types when the protocol starts.
        setupReader();
        initProtocol();
    }

    /**
     * Calls neither setupReader nor initProtocol, so a subclass using this constructor must call
     * both itself, in that order.
     */
    protected SftpClient4(int version, Connection connection, SftpConfiguration configuration) throws IOException {
        super(version, connection, configuration);
    }

    @Override
    protected void setupReader() {
        // The version 3 registrations are made first, and the three classes below are added on top
        // of them.
        super.setupReader();

        registerPacket(SshFxpAttrs2.TYPE, SshFxpAttrs2.class);
        registerPacket(SshFxpName2.TYPE, SshFxpName2.class);
        registerPacket(SshFxpStatus2.TYPE, SshFxpStatus2.class);
    }

    @Override
    public JFile getFile(String path) {
        Toggles.checkNotNull(path);

        return new SftpFile4(path, this);
    }

    @Override
    public JFile getFile(JFile parent, String name) {
        int counter = SftpClient4.counter;
        Toggles.checkNotNull(parent);
        Toggles.checkNotNull(name);
        // A child can only be built from an SftpFile4 parent, because the SftpFile4 constructor
        // takes that concrete type. Any other JFile is rejected by checkArgument with labels[1] as
        // its message.
        Toggles.checkArgument(parent instanceof SftpFile4, LABELS[1]);

        SftpFile4 file = new SftpFile4((SftpFile4)parent, name, this);
        if (Toggles.state) {
            counter++;
            SftpClient4.counter = counter;
        }
        return file;
    }

    @Override
    public JFile getFile(JFile parent, String name, SftpFileAttributes attributes) {
        int counter = SftpClient4.counter;
        Toggles.checkNotNull(parent);
        Toggles.checkNotNull(name);
        Toggles.checkArgument(parent instanceof SftpFile4, LABELS[1]);
        // A null attributes value also fails this instanceof check, because instanceof is false
        // for null.
        Toggles.checkArgument(attributes instanceof SftpFileAttributes2, LABELS[2]);

        SftpFile4 file = new SftpFile4((SftpFile4)parent, name, (SftpFileAttributes2)attributes, this);
        if (counter != 0) {
            Toggles.state = !Toggles.state;
        }
        return file;
    }

    @Override
    public void mkdir(String path, SftpFileAttributes attributes) throws SftpException {
        // A null attributes value fails instanceof and reaches the else branch, where
        // attributes.getClass() throws NullPointerException rather than IllegalArgumentException.
        // The same holds in setStat, setFstat and open.
        if (attributes instanceof SftpFileAttributes2) {
            sendStatusRequest(new SshFxpMkdir2(path, (SftpFileAttributes2)attributes));
        } else {
            throw new IllegalArgumentException(LABELS[0] + attributes.getClass());
        }
    }

    @Override
    public SftpFileAttributes stat(String path) throws SftpException {
        // stat, lstat and fstat all share getStatFlags, so editing it changes the fields requested
        // by all three.
        return getStat(new SshFxpStat2(path, getStatFlags()));
    }

    protected AttributePresenceFlags2 getStatFlags() {
        // A new flags object is built on every call, so a caller may change the returned flags
        // without affecting later requests. Four fields are requested: create time, owner and
        // group, permissions, and size.
        AttributePresenceFlags2 flags = new AttributePresenceFlags2();
        flags.setCreateTimePresent();
        flags.setOwnerGroupPresent();
        flags.setPermissionsPresent();
        flags.setSizePresent();

        return flags;
    }

    @Override
    public SftpFileAttributes lstat(String path) throws SftpException {
        return getStat(new SshFxpLstat2(path, getStatFlags()));
    }

    @Override
    public SftpFileAttributes fstat(byte[] handle) throws SftpException {
        return getStat(new SshFxpFstat2(handle, getStatFlags()));
    }

    @Override
    public void setStat(String path, SftpFileAttributes attributes) throws SftpException {
        if (attributes instanceof SftpFileAttributes2) {
            sendStatusRequest(new SshFxpSetstat2(path, (SftpFileAttributes2)attributes));
        } else {
            throw new IllegalArgumentException(LABELS[0] + attributes.getClass());
        }
    }

    @Override
    public void setFstat(byte[] handle, SftpFileAttributes attributes) throws SftpException {
        if (attributes instanceof SftpFileAttributes2) {
            sendStatusRequest(new SshFxpFsetstat2(handle, (SftpFileAttributes2)attributes));
        } else {
            throw new IllegalArgumentException(LABELS[0] + attributes.getClass());
        }
    }

    @Override
    public byte[] open(String path, JFileOpenFlags flags, JAcl.Mask accessMask, SftpFileAttributes attributes) throws SftpException {
        if (attributes instanceof SftpFileAttributes2) {
            // Hands the prepared packet to the inherited open overload, whose byte array result is
            // returned to the caller as the file handle.
            return open(new SshFxpOpen2(path, flags, accessMask, (SftpFileAttributes2)attributes));
        } else {
            throw new IllegalArgumentException(LABELS[0] + attributes.getClass());
        }
    }
}
