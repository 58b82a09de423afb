/*
 * Reads and writes the directory-start message of the SCP stream as one text line. read splits the
 * line on spaces and builds a DirectoryMessage from the first and third fields. write fills the
 * mode and name into a template, encodes it and ends the line with EOL.
 */
package com.elrorio.inet.scp.protocol.marshaling;

import com.elrorio.inet.scp.protocol.messages.DirectoryMessage;
import com.elrorio.inet.scp.protocol.messages.Message;
import com.elrorio.util.Exceptions;
import com.elrorio.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DirectoryMessageCodec extends CodecBase {

    private static final String[] TEXTS = {decode(""), decode("")};

    public Message read(InputStream inputStream) throws IOException {
        try {
            // For "D0755 0 docs" the fields are D0755, 0 and docs. parts[2] becomes the first
            // constructor argument and parts[0] the second, and the middle field is dropped. A
            // line with fewer than three fields causes an index error, which is rethrown as
            // IOException.
            String[] parts = Strings.split(this.readLine(inputStream), " ", false);
            return new DirectoryMessage(parts[2], parts[0]);
        }
        catch (Exception exception) {
            throw Exceptions.toIOException(exception);
        }
    }

    public void write(Message message, OutputStream outputStream) throws IOException {
        DirectoryMessage directoryMessage = (DirectoryMessage) message;
        // TEXTS[1] is the template, filled with mode then name, and TEXTS[0] is the charset used
        // to encode it.
        outputStream.write(Strings.toBytes(String.format(TEXTS[1], directoryMessage.mode, directoryMessage.name), TEXTS[0]));
        outputStream.write(EOL);
    }

    // XOR-decodes a masked string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key = index % 5;
            chars[index] = (char) (chars[index] ^ (key != 0 ? (key != 1 ? (key != 2 ? (key != 3 ? 124 : 102) : 55) : 42) : 55));
        }
        return new String(chars).intern();
    }
}
