package com.elrorio.util;

import java.io.Closeable;

public final class ResourceCloser {
    private ResourceCloser() {
    }

    public static void closeQuietly(Closeable closeable) {
        IoUtil.closeQuietly(closeable);
    }
}
