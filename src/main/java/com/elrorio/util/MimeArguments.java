package com.elrorio.util;

/**
 * Splits a header value at separator bytes outside double quotes; the first token is the main value.
 * Tokens are not trimmed.
 */
public class MimeArguments {

    private final ByteBuffer value;
    private final byte[] separators;
    private int pos = 0;
    private boolean first = true;

    public MimeArguments(ByteBuffer value, byte[] separators) {
        this.value = value;
        this.separators = separators;
    }

    public boolean hasMoreElements() {
        return first || pos < value.length();
    }

    public ByteBuffer nextBuffer() {
        first = false;
        int start = pos;
        boolean quoted = false;
        for (; pos < value.length(); pos++) {
            byte b = value.byteAt(pos);
            if (b == '"') {
                quoted = !quoted;
            } else if (!quoted && isSeparator(b)) {
                return value.getBuffer(start, pos++);
            }
        }
        return value.getBuffer(start, pos);
    }

    private boolean isSeparator(byte b) {
        for (int i = 0; i < separators.length; i++) {
            if (separators[i] == b) {
                return true;
            }
        }
        return false;
    }
}
