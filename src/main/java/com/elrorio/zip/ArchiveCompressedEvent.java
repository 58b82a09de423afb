package com.elrorio.zip;

import java.io.File;

/**
 * Tells that a file has been compressed; {@link #getFile()} is the source file.
 */
public class ArchiveCompressedEvent extends ArchiveEvent {

    public ArchiveCompressedEvent(Object source, File file) {
        super(source, file);
    }
}
