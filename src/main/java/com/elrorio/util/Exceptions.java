package com.elrorio.util;

import java.io.IOException;

public final class Exceptions {
    private Exceptions() {
    }

    /** The throwable itself when it is an IOException, else a new IOException with it as the cause. */
    public static IOException wrap(Throwable throwable) {
        return toIOException(throwable);
    }

    public static IOException toIOException(Throwable throwable) {
        if (throwable instanceof IOException) {
            return (IOException) throwable;
        }
        return new IOException(throwable.toString(), throwable);
    }
}
