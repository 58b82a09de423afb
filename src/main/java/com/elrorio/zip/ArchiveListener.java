package com.elrorio.zip;

import java.util.EventListener;

/**
 * Told when an {@link Archive} has compressed or decompressed a file.
 */
public interface ArchiveListener extends EventListener {

    void compressed(ArchiveCompressedEvent event);

    void decompressed(ArchiveDecompressedEvent event);
}
