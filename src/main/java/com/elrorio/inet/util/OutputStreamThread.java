/*
 * Opens a URLConnection's output stream on a StreamThread; the connection needs doOutput set,
 * otherwise open fails with an IOException that the thread records.
 */
package com.elrorio.inet.util;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;

class OutputStreamThread extends StreamThread<OutputStream> {
    private final URLConnection urlConnection;

    OutputStreamThread(final URLConnection urlConnection) {
        this.urlConnection = urlConnection;
    }

    @Override
    OutputStream open() throws IOException {
        return urlConnection.getOutputStream();
    }

    OutputStream getOutputStream() {
        return getStream();
    }
}
