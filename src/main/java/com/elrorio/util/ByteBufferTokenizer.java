package com.elrorio.util;

import java.util.Enumeration;

/**
 * Splits a ByteBuffer at a delimiter. Empty tokens are returned, but none after a final delimiter.
 */
public class ByteBufferTokenizer implements Enumeration<ByteBuffer> {

    private final ByteBuffer buffer;
    private final byte[] delimiter;
    private final boolean wholeDelimiter;
    private final boolean returnDelimiters;
    private int pos = 0;
    private boolean first = true;

    public ByteBufferTokenizer(ByteBuffer buffer, byte[] delimiter, boolean wholeDelimiter) {
        this(buffer, delimiter, wholeDelimiter, false);
    }

    /**
     * @param wholeDelimiter   true: the delimiter is one byte sequence; false: any of its bytes delimits
     * @param returnDelimiters true: delimiters are returned as tokens of their own
     */
    public ByteBufferTokenizer(ByteBuffer buffer, byte[] delimiter, boolean wholeDelimiter,
                               boolean returnDelimiters) {
        this.buffer = buffer;
        this.delimiter = delimiter;
        this.wholeDelimiter = wholeDelimiter;
        this.returnDelimiters = returnDelimiters;
    }

    public boolean hasMoreElements() {
        return first || pos < buffer.length();
    }

    public ByteBuffer nextElement() {
        return nextBuffer();
    }

    /** Length of the delimiter found at i, 0 if none starts there. */
    protected int delimiterAt(int i) {
        if (delimiter.length == 0) {
            return 0;
        }
        if (wholeDelimiter) {
            return i + delimiter.length <= buffer.length() && buffer.matchesAt(delimiter, i) ? delimiter.length : 0;
        }
        for (int j = 0; j < delimiter.length; j++) {
            if (buffer.byteAt(i) == delimiter[j]) {
                return 1;
            }
        }
        return 0;
    }

    public ByteBuffer nextBuffer() {
        first = false;
        int len = buffer.length();
        if (returnDelimiters && pos < len) {
            int d = delimiterAt(pos);
            if (d > 0) {
                pos += d;
                return buffer.getBuffer(pos - d, pos);
            }
        }
        int start = pos;
        while (pos < len) {
            int d = delimiterAt(pos);
            if (d > 0) {
                ByteBuffer token = buffer.getBuffer(start, pos);
                if (!returnDelimiters) {
                    pos += d;
                }
                return token;
            }
            pos++;
        }
        return buffer.getBuffer(start, pos);
    }
}
