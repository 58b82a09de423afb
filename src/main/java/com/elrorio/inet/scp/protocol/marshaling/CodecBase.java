/*
 * Shared base for the SCP message codecs: it holds the end-of-line byte, a space separator and a
 * charset name, plus a helper that reads one newline-terminated line from a stream and decodes its
 * bytes into a string. Subclasses implement MessageCodec read and write for their own Message type
 * and call readLine to parse text lines. The command parsers also read the static flowFlag
 * declared here.
 */
package com.elrorio.inet.scp.protocol.marshaling;

import com.elrorio.inet.scp.protocol.messages.Message;
import com.elrorio.util.Strings;
import com.elrorio.util.codec.MessageCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class CodecBase implements MessageCodec<Message> {

    protected static final char EOL = '\n';
    protected static final String SPACE = " ";
    protected static final String CHARSET = decode("");
    // control flag checked throughout the codecs; the normal paths run while it is zero
    public static int flowFlag;

    /**
     * While flowFlag is zero, ch is mapped to 1 only when it is -1, InputStream's end-of-stream
     * value, so the result is true exactly at end of stream.
     */
    protected boolean eof(int ch) {
        int result = ch;
        if (flowFlag == 0) {
            result = result == -1 ? 1 : 0;
        }
        return (result & 1) != 0;
    }

    /**
     * Stores bytes until end of stream or the newline; the newline is consumed but not stored, so
     * the bytes of "D0755 0 docs\n" yield "D0755 0 docs". An empty stream yields an empty string,
     * not null.
     */
    protected String readLine(InputStream inputStream) throws IOException {
        // flowFlag is sampled once, so the whole loop sees a single value.
        int flag = flowFlag;
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        int ch = inputStream.read();
        while (!this.eof(ch) && ch != EOL) {
            byteArrayOutputStream.write(ch);
            if (flag != 0) break;
            ch = inputStream.read();
        }
        return Strings.fromBytes(byteArrayOutputStream.toByteArray(), CHARSET);
    }

    // XOR-decodes a masked string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            // The mask repeats every five characters, and index modulo 5 selects one of five key
            // values.
            int key = index % 5;
            chars[index] = (char) (chars[index] ^ (key != 0 ? (key != 1 ? (key != 2 ? (key != 3 ? 4 : 46) : 110) : 97) : 125));
        }
        return new String(chars).intern();
    }
}
