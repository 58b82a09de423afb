package com.elrorio.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads lines one byte at a time, so that the stream can be read on after a line without loss.
 */
public class LineReader {
    private final InputStream in;

    public LineReader(InputStream in) {
        this.in = in;
    }

    /** The next line without CR/LF, or null at the end of the stream when no byte is left. */
    public String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        byte[] bytes = line.toByteArray();
        int length = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
        return new String(bytes, 0, length, "ISO-8859-1");
    }
}
