/*
 * Extends the base status reply with a readable message and a language tag. readFrom reads the id,
 * the numeric status code, the message and the tag in that order. writeTo lets SshFxpStatus write
 * first and then appends the message and the tag in that same order. toString joins the superclass
 * text with both fields, using two labels decoded once when the class loads.
 */
package com.elrorio.inet.sftp.v3.packets;

import com.elrorio.inet.sftp.SftpPacket;
import com.elrorio.inet.sftp.packets.SshFxpStatus;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Toggles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshFxpStatus2 extends SshFxpStatus {
    protected final String message;
    protected final String languageTag;
    public static int counter;
    private static final String[] LABELS;

    static {
        // label texts are stored XOR-masked with a five-value key
        String[] labels = new String[2];
        // Both labels use the same key cycle, so the loop is repeated for each masked string. In
        // toString, labels[0] goes before the message and labels[1] before the language tag.
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 65;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 122;
                    break;
                default:
                    key = 1;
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
                    key = 46;
                    break;
                case 1:
                    key = 65;
                    break;
                case 2:
                    key = 68;
                    break;
                case 3:
                    key = 122;
                    break;
                default:
                    key = 1;
                    break;
            }
            chars1[index] = (char) (chars1[index] ^ key);
        }
        labels[1] = new String(chars1).intern();
        LABELS = labels;
    }

    public static SftpPacket readFrom(InputStream in, String charset) throws IOException {
        long id = SshUint32.readLongFrom(in);
        // The code is read as an int after the long id. The two strings follow, and Java evaluates
        // arguments left to right, so the first string becomes the message and the second the tag.
        int code = SshUint32.readIntFrom(in);
        SftpPacket packet = new SshFxpStatus2(code, SshString.readValue(in, charset), SshString.readValue(in, charset));
        packet.setId(id);

        return packet;
    }

    public SshFxpStatus2(int code, String message, String languageTag) {
        // The status code is held by SshFxpStatus; this class stores only the message and the tag,
        // each checked for null before it is kept.
        super(code);

        Toggles.checkNotNull(message);
        Toggles.checkNotNull(languageTag);

        this.message = message;
        this.languageTag = languageTag;
    }

    public String getMessage() {
        return message;
    }

    public String getLanguageTag() {
        return languageTag;
    }

    @Override
    public void writeTo(OutputStream out, String charset) throws IOException {
        // Field order matches readFrom: superclass part, then message, then language tag.
        // Reordering one side alone would swap message and tag on the next read.
        super.writeTo(out, charset);
        SshString.writeValue(message, charset, out);
        SshString.writeValue(languageTag, charset, out);
    }

    @Override
    public String toString() {
        int counter = SshFxpStatus2.counter;
        StringBuffer buffer = new StringBuffer();
        // The result is the superclass text, then labels[0] with the message, then labels[1] with
        // the tag.
        buffer.append(super.toString());
        buffer.append(LABELS[0]).append(message);
        buffer.append(LABELS[1]).append(languageTag).append("");

        String result = buffer.toString();
        if (counter != 0) {
            Toggles.state = !Toggles.state;
        }
        return result;
    }
}
