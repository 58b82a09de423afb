/*
 * Holds one SFTP name-listing entry: raw file-name bytes, raw long-name bytes and a file attribute
 * set. readFrom parses the three fields from a stream in that order, and writeTo emits them in the
 * same order, so a written entry reads back into the same fields. Names stay as bytes and become
 * text only on request, through a charset the caller chooses. The charset is also passed through
 * to the attribute codec.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.util.ByteArrayFormatter;
import com.elrorio.util.StringCodec;
import com.elrorio.util.Toggles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SftpName {

    protected final byte[] fileName;
    protected final byte[] longName;
    protected final SftpFileAttributes attrs;

    /**
     * Labels used by toString, decoded once at class load. Element 0 leads, element 1 comes before
     * the long name, and element 2 comes before the attributes.
     */
    private static final String[] STRINGS = {decode(""), decode(""), decode("")};

    // Decodes a string literal masked with a repeating five-value XOR key.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key repeats every five characters, so for index 7 the case is 7 % 5 = 2 and key
            // 80 applies.
            switch (index % 5) {
                case 0:
                    key = 90;
                    break;
                case 1:
                    key = 40;
                    break;
                case 2:
                    key = 80;
                    break;
                case 3:
                    key = 43;
                    break;
                default:
                    key = 80;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning returns the pooled instance, so equal labels share one String object.
        return new String(chars).intern();
    }

    /**
     * Reads the fields in the same order writeTo writes them. The charset is used only by the
     * attribute reader.
     */
    public static SftpName readFrom(InputStream inputStream, String charsetName) throws IOException {
        Toggles.checkNotNull(inputStream);
        byte[] filename = SshString.readValue(inputStream);
        byte[] longname = SshString.readValue(inputStream);
        SftpFileAttributes attributes = SftpFileAttributes.readFrom(inputStream, charsetName);
        return new SftpName(filename, longname, attributes);
    }

    /**
     * All three parts are checked for null and stored as given, not copied, so later changes by
     * the caller show in the getters and in writeTo.
     */
    public SftpName(byte[] fileName, byte[] longName, SftpFileAttributes attrs) {
        Toggles.checkNotNull(fileName);
        this.fileName = fileName;
        Toggles.checkNotNull(longName);
        this.longName = longName;
        Toggles.checkNotNull(attrs);
        this.attrs = attrs;
    }

    public byte[] getFileName() {
        return fileName;
    }

    /**
     * Decodes the stored bytes on each call and leaves them untouched, so writeTo still sends the
     * exact original name whatever charset is used here.
     */
    public String getFileName(String charsetName) {
        return StringCodec.decode(fileName, charsetName);
    }

    public byte[] getLongName() {
        return longName;
    }

    public SftpFileAttributes getAttrs() {
        return attrs;
    }

    public void writeTo(OutputStream outputStream, String charsetName) throws IOException {
        Toggles.checkNotNull(outputStream);
        SshString.writeValue(fileName, outputStream);
        SshString.writeValue(longName, outputStream);
        attrs.writeTo(outputStream, charsetName);
    }

    @Override
    public String toString() {
        // The file name and long name are rendered through ByteArrayFormatter rather than as text,
        // and the attributes use their own toString.
        return STRINGS[0] + ByteArrayFormatter.format(fileName) +
                STRINGS[1] + ByteArrayFormatter.format(longName) +
                STRINGS[2] + attrs +
                '}';
    }
}
