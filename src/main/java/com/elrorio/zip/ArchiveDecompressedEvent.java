package com.elrorio.zip;

import java.io.File;

/**
 * Tells that a file has been decompressed; {@link #getFile()} is the output file.
 */
public class ArchiveDecompressedEvent extends ArchiveEvent {

    public ArchiveDecompressedEvent(Object source, File file) {
        super(source, file);
    }
}
