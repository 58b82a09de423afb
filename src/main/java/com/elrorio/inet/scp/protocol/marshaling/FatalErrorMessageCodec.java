/*
 * Carries a fatal error's text as a single line. read wraps everything up to the newline in a
 * FatalErrorMessage. write encodes the message text with MESSAGE_CHARSET and then writes EOL.
 */
package com.elrorio.inet.scp.protocol.marshaling;

import com.elrorio.inet.scp.protocol.messages.FatalErrorMessage;
import com.elrorio.inet.scp.protocol.messages.Message;
import com.elrorio.util.Exceptions;
import com.elrorio.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FatalErrorMessageCodec extends CodecBase {

    /**
     * Used only to encode outgoing text; read decodes with the base class CHARSET instead.
     */
    private static final String MESSAGE_CHARSET = decode("");

    public Message read(InputStream inputStream) throws IOException {
        try {
            // readLine stops at the newline or at end of stream, so a stream that ends without a
            // newline still yields the text read so far.
            return new FatalErrorMessage(this.readLine(inputStream));
        }
        catch (Exception exception) {
            // Any failure, including from the constructor, reaches the caller as an IOException
            // through Exceptions.toIOException.
            throw Exceptions.toIOException(exception);
        }
    }

    public void write(Message message, OutputStream outputStream) throws IOException {
        FatalErrorMessage fatalErrorMessage = (FatalErrorMessage) message;
        outputStream.write(Strings.toBytes(fatalErrorMessage.message, MESSAGE_CHARSET));
        outputStream.write(EOL);
    }

    // XOR-decodes a masked string literal
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key = index % 5;
            chars[index] = (char) (chars[index] ^ (key != 0 ? (key != 1 ? (key != 2 ? (key != 3 ? 116 : 39) : 126) : 96) : 111));
        }
        return new String(chars).intern();
    }
}
