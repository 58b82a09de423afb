package com.elrorio.zip;

/**
 * Signals a failed compression or decompression.
 */
public class ArchiveException extends Exception {

    public ArchiveException(Throwable cause) {
        super(cause);
    }
}
