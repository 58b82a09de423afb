/*
 * Converts bytes to and from uuencoding, where each char carries six bits offset by a space and
 * each line starts with a char giving its byte count. encode cuts the input into 45-byte lines of
 * 3-byte groups; decode skips CR and LF everywhere and stops at a zero count, an "end" line or the
 * end of the text, using the count to drop padding bytes.
 */
package com.elrorio.inet.util;

import java.io.ByteArrayOutputStream;

/**
 * Uuencode codec. encode writes the data lines (45 bytes each) and the closing zero-length line without line breaks
 * and without begin/end lines; decode reads such data with or without line breaks and a leading begin line.
 */
public class Uuencode implements Codec {

    public Uuencode() {
    }

    private static char enc(int c) {
        // Zero becomes a backquote instead of a space, so the output holds no spaces; dec maps
        // both back to 0, since 96 - 32 = 64 and 64 & 0x3F = 0.
        return c == 0 ? '`' : (char) ((c & 0x3F) + ' ');
    }

    private static int dec(char c) {
        return (c - ' ') & 0x3F;
    }

    public char[] encode(byte[] data) {
        StringBuilder out = new StringBuilder();
        for (int off = 0; off < data.length; off += 45) {
            // The last line may be short: 50 bytes give a 45-byte line and then a 5-byte line.
            int n = Math.min(45, data.length - off);
            out.append(enc(n));
            for (int i = 0; i < n; i += 3) {
                int b0 = data[off + i] & 0xFF;
                // Missing bytes of the last group are zero; the line's count lets decode drop
                // them.
                int b1 = i + 1 < n ? data[off + i + 1] & 0xFF : 0;
                int b2 = i + 2 < n ? data[off + i + 2] & 0xFF : 0;
                out.append(enc(b0 >> 2));
                out.append(enc(((b0 << 4) | (b1 >> 4)) & 0x3F));
                out.append(enc(((b1 << 2) | (b2 >> 6)) & 0x3F));
                out.append(enc(b2 & 0x3F));
            }
        }
        // The zero-count line that closes the data; for empty input this is the only char.
        out.append(enc(0));
        char[] c = new char[out.length()];
        out.getChars(0, c.length, c, 0);
        return c;
    }

    public byte[] decode(char[] data) throws Exception {
        String text = new String(data);
        int pos = skipLineBreaks(text, 0);
        // A begin line is skipped up to its line break; with no break the whole text is consumed
        // and the result is empty.
        if (text.startsWith("begin ", pos)) {
            pos = text.indexOf('\n', pos);
            pos = pos == -1 ? text.length() : pos;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        char[] group = new char[4];
        while (true) {
            pos = skipLineBreaks(text, pos);
            if (pos >= text.length() || isEndLine(text, pos)) {
                break;
            }
            int n = dec(text.charAt(pos++));
            if (n == 0) {
                break;
            }
            // Reads ceil(n/3) groups: for n = 5 the first group writes 3 bytes and the second
            // writes 2, since 5 < 5 fails for its third byte.
            for (int done = 0; done < n; done += 3) {
                for (int k = 0; k < 4; k++) {
                    // Line breaks are skipped even inside a group of four chars.
                    pos = skipLineBreaks(text, pos);
                    if (pos >= text.length()) {
                        // Text that stops in the middle of a line is an error; stopping between
                        // lines is not.
                        throw new Exception("Uuencoded data ends inside a line");
                    }
                    group[k] = text.charAt(pos++);
                }
                // Rebuilds three bytes from four six-bit values; the ints can exceed 255, but
                // ByteArrayOutputStream.write keeps only the low eight bits.
                int b0 = dec(group[0]) << 2 | dec(group[1]) >> 4;
                int b1 = dec(group[1]) << 4 | dec(group[2]) >> 2;
                int b2 = dec(group[2]) << 6 | dec(group[3]);
                out.write(b0);
                if (done + 1 < n) {
                    out.write(b1);
                }
                if (done + 2 < n) {
                    out.write(b2);
                }
            }
        }
        return out.toByteArray();
    }

    private static boolean isEndLine(String text, int pos) {
        // "end" counts only when followed by CR, LF or the end of the text, so a data line whose
        // count char happens to be 'e' is not taken for the end line.
        return text.startsWith("end", pos) && (pos + 3 == text.length() || "\r\n".indexOf(text.charAt(pos + 3)) != -1);
    }

    private static int skipLineBreaks(String text, int pos) {
        while (pos < text.length() && (text.charAt(pos) == '\r' || text.charAt(pos) == '\n')) {
            pos++;
        }
        return pos;
    }
}
