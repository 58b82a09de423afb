/*
 * Renders bytes as lower-case two-digit hex separated by single spaces: {-1, 10} gives "ff 0a",
 * and an empty array gives an empty string.
 */
package com.elrorio.util;

public final class ByteArrayFormatter {
    private ByteArrayFormatter() {
    }

    /** The bytes as two-digit hex numbers separated by spaces. */
    public static String format(byte[] bytes) {
        StringBuilder builder = new StringBuilder();
        for (byte b : bytes) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            // The & 0xff keeps a negative byte from printing as ffffffff.
            builder.append(String.format("%02x", b & 0xff));
        }
        return builder.toString();
    }
}
