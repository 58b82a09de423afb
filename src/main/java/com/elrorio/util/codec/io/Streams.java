package com.elrorio.util.codec.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class Streams {

    private Streams() {
    }

    /**
     * Reads one byte.
     *
     * @return the byte, 0..255
     * @throws EOFException at the end of the stream
     */
    public static int readByte(InputStream inputStream) throws IOException {
        int ch = inputStream.read();
        if (ch == -1) throw new EOFException();
        return ch;
    }
}
