package com.elrorio.util;

import java.io.IOException;

public final class ExceptionUtil {
    private ExceptionUtil() {
    }

    /** The throwable itself when it is an IOException, else a new IOException with its message and it as the cause. */
    public static IOException toIOException(Throwable throwable) {
        if (throwable instanceof IOException) {
            return (IOException) throwable;
        }
        return new IOException(throwable.getMessage(), throwable);
    }
}
