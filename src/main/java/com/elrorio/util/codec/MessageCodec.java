package com.elrorio.util.codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes messages of one kind on a byte stream.
 */
public interface MessageCodec<M> {

    M read(InputStream inputStream) throws IOException;

    void write(M message, OutputStream outputStream) throws IOException;
}
