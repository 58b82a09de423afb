package com.elrorio.util;

/**
 * Turns byte arrays into text and back.
 */
public interface ByteArrayFormat {

    String format(byte[] data);

    /**
     * Formats only the length bytes starting at offset.
     */
    String format(byte[] data, int offset, int length);

    byte[] parse(String text);
}
