/*
 * Reads and writes a name entry as a raw byte file name followed by version-2 file attributes.
 * readFrom and writeTo use the same field order, and toString prints the name bytes as numbers.
 */
package com.elrorio.inet.sftp.v4.packets;

import com.elrorio.inet.sftp.packets.SftpName;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.util.Toggles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

public class SftpName2 extends SftpName {
    public static SftpName readFrom(InputStream in, String charset)
            throws IOException {
        Toggles.requireNonNull(in);
        // The name stays as undecoded bytes, so charset is only handed on to the attribute reader.
        byte[] fileName = SshString.readValue(in);
        SftpFileAttributes2 attributes2 = (SftpFileAttributes2) SftpFileAttributes2.readFrom(in, charset);
        return new SftpName2(fileName, attributes2);
    }

    public SftpName2(byte[] fileName, SftpFileAttributes2 attrs) {
        // The same array goes to both name arguments of the superclass, so they share one buffer.
        super(fileName, fileName, attrs);
    }

    @Override
    public void writeTo(OutputStream out, String charset)
            throws IOException {
        Toggles.requireNonNull(out);
        // Only fileName is written, then the attributes, which is the order readFrom expects.
        SshString.writeValue(this.fileName, out);
        this.attrs.writeTo(out, charset);
    }

    @Override
    public String toString() {
        StringBuffer buf = new StringBuffer();
        // Arrays.toString renders the bytes as signed numbers, for example [104, 105], not as
        // text.
        buf.append(labels[0]).append(Arrays.toString(this.fileName));
        buf.append(labels[1]).append(this.attrs);
        return buf.toString();
    }

    private static final String[] labels = { "".intern(), "".intern() };
}
