/*
 * Handles the end-of-directory message, which carries nothing beyond its line ending: read
 * consumes one byte and accepts it only if it is the newline, and write emits a single newline.
 */
package com.elrorio.inet.scp.protocol.marshaling;

import com.elrorio.inet.scp.protocol.messages.EndDirectoryMessage;
import com.elrorio.inet.scp.protocol.messages.Message;
import com.elrorio.util.codec.io.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class EndDirectoryMessageCodec extends CodecBase {

    private static final String ERROR_MESSAGE = decode("");

    public Message read(InputStream inputStream) throws IOException {
        // Masking with 0xFF gives a value from 0 to 255 to compare with EOL; any other byte throws
        // IOException with ERROR_MESSAGE.
        if ((Streams.readByte(inputStream) & 0xFF) != EOL) throw new IOException(ERROR_MESSAGE);
        return new EndDirectoryMessage();
    }

    public void write(Message message, OutputStream outputStream) throws IOException {
        outputStream.write(EOL);
    }

    // XOR-decodes a masked string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key = index % 5;
            chars[index] = (char) (chars[index] ^ (key != 0 ? (key != 1 ? (key != 2 ? (key != 3 ? 84 : 122) : 69) : 73) : 119));
        }
        return new String(chars).intern();
    }
}
