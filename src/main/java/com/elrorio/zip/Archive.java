package com.elrorio.zip;

/**
 * Compresses and decompresses files.
 */
public interface Archive {
}
