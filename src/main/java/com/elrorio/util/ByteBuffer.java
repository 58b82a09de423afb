/*
 * Holds bytes in an array that can be longer than the used length; each read, search and copy
 * looks only at the first length bytes. Appends grow the array, searches match byte patterns
 * position by position, and the getBuffer and toByteArray methods hand out copies instead of the
 * internal array.
 */
package com.elrorio.util;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/**
 * A growable array of bytes.
 */
public class ByteBuffer implements Serializable {

    private byte[] data;
    private int length;

    public ByteBuffer() {
        // Starts with room for 64 bytes and a length of 0.
        data = new byte[64];
    }

    public ByteBuffer(byte[] bytes) {
        // Cloned so that later changes to the caller's array do not reach this buffer.
        data = bytes.clone();
        length = bytes.length;
    }

    private void append(byte[] bytes, int off, int len) {
        if (length + len > data.length) {
            // Grows to at least double the capacity: 64 used bytes plus 1 more give 128, so a run
            // of small appends costs amortized linear time.
            data = Arrays.copyOf(data, Math.max(data.length * 2, length + len));
        }
        System.arraycopy(bytes, off, data, length, len);
        length += len;
    }

    public void append(byte[] bytes) {
        append(bytes, 0, bytes.length);
    }

    public void append(ByteBuffer buffer) {
        // Copies only the other buffer's used bytes, not its spare capacity.
        append(buffer.data, 0, buffer.length);
    }

    /** Appends one byte: the low eight bits of the char. */
    public void append(char c) {
        // Chars above 255 lose their high bits: char 0x141 appends 0x41.
        append(new byte[]{(byte) c}, 0, 1);
    }

    public void append(String s, String charset) throws UnsupportedEncodingException {
        append(s.getBytes(charset));
    }

    public int length() {
        return length;
    }

    public int indexOf(byte b) {
        return indexOf(new byte[]{b});
    }

    /** The first position of the pattern, -1 if it does not occur, 0 for an empty pattern. */
    public int indexOf(byte[] pattern) {
        // The bound keeps matchesAt inside the used bytes: an empty pattern matches at 0, and a
        // pattern longer than the content gives -1.
        for (int i = 0; i + pattern.length <= length; i++) {
            if (matchesAt(pattern, i)) {
                return i;
            }
        }
        return -1;
    }

    boolean matchesAt(byte[] pattern, int pos) {
        for (int j = 0; j < pattern.length; j++) {
            if (data[pos + j] != pattern[j]) {
                return false;
            }
        }
        return true;
    }

    public int indexOf(String s, String charset) throws UnsupportedEncodingException {
        return indexOf(s.getBytes(charset));
    }

    public boolean startsWith(String s, String charset) throws UnsupportedEncodingException {
        byte[] pattern = s.getBytes(charset);
        // The length check comes first because matchesAt does not check against length.
        return pattern.length <= length && matchesAt(pattern, 0);
    }

    public ByteBuffer getBuffer(int start) {
        return getBuffer(start, length);
    }

    /** A copy of the bytes in [start, end), clamped to the buffer. */
    public ByteBuffer getBuffer(int start, int end) {
        // Clamped on both ends: on 10 bytes, getBuffer(5, 2) gives an empty buffer and
        // getBuffer(-3, 20) copies all 10.
        start = Math.max(0, Math.min(start, length));
        end = Math.max(start, Math.min(end, length));
        return new ByteBuffer(Arrays.copyOfRange(data, start, end));
    }

    byte byteAt(int pos) {
        // Callers must keep pos below length(); the array's capacity may be larger than the used
        // bytes.
        return data[pos];
    }

    public byte[] toByteArray() {
        return Arrays.copyOf(data, length);
    }

    /** Each byte becomes the char of the same value. */
    @Override
    public String toString() {
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // The & 0xFF maps negative bytes to 128-255, so append(char) turns each char of this
            // string back into the same byte.
            chars[i] = (char) (data[i] & 0xFF);
        }
        return new String(chars);
    }

    public String toString(String charset) throws UnsupportedEncodingException {
        return new String(data, 0, length, charset);
    }
}
