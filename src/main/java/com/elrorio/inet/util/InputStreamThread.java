/*
 * Opens a URLConnection's input stream on a StreamThread; after the thread has run, getInputStream
 * returns it, or null if opening failed or has not finished.
 */
package com.elrorio.inet.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

class InputStreamThread extends StreamThread<InputStream> {
    private final URLConnection urlConnection;

    InputStreamThread(final URLConnection urlConnection) {
        this.urlConnection = urlConnection;
    }

    @Override
    InputStream open() throws IOException {
        return urlConnection.getInputStream();
    }

    InputStream getInputStream() {
        return getStream();
    }
}
