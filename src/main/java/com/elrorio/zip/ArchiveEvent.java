package com.elrorio.zip;

import java.io.File;
import java.util.EventObject;

/**
 * An {@link Archive} event about one file.
 */
public abstract class ArchiveEvent extends EventObject {

    private final File file;

    protected ArchiveEvent(Object source, File file) {
        super(source);
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
