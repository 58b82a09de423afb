/*
 * Converts bytes to a quoted-printable style character form and back. encode escapes bytes outside
 * printable ASCII, '=', and the characters in unsafeChars as '=' plus two uppercase hex digits,
 * writes CRLF where the input holds the break sequence in strings[1], and adds '=' CRLF soft
 * breaks once a line passes 70 characters. decode undoes the escapes, drops soft breaks, trims
 * spaces and tabs before hard breaks, and writes a line separator named by a system property. Both
 * methods grow their work buffers in steps of 500 and copy out only the used part.
 */
package com.elrorio.inet.util;

import java.util.BitSet;

public class QuotedPrintable implements Codec {

    /**
     * Printable ASCII characters that encode still escapes, indexed by char value.
     */
    private static BitSet unsafeChars;
    private static final String[] strings;

    static {
        String[] encoded = new String[] { "", "" };
        String[] decoded = new String[encoded.length];
        // Each entry is XORed position by position with a five-value repeating mask and interned;
        // index 0 is the property key decode reads, index 1 the break sequence encode matches.
        for (int n = 0; n < encoded.length; n++) {
            char[] chars = encoded[n].toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int mask;
                switch (i % 5) {
                    case 0:
                        mask = 121;
                        break;
                    case 1:
                        mask = 25;
                        break;
                    case 2:
                        mask = 119;
                        break;
                    case 3:
                        mask = 97;
                        break;
                    default:
                        mask = 13;
                        break;
                }
                chars[i] = (char) (chars[i] ^ mask);
            }
            decoded[n] = new String(chars).intern();
        }
        strings = decoded;
    unsafeChars = new BitSet(256);
    unsafeChars.
    set('!');
    unsafeChars.
    set('"');
    unsafeChars.
    set('#');
    unsafeChars.
    set('$');
    unsafeChars.
    set('@');
    unsafeChars.
    set('[');
    unsafeChars.
    set('\\');
    unsafeChars.
    set(']');
    unsafeChars.
    set('^');
    unsafeChars.
    set('`');
    unsafeChars.
    set('{');
    unsafeChars.
    set('|');
    unsafeChars.
    set('}');
    unsafeChars.
    set('~');
}

/**
 * Output starts at index 1, so encoded[next - 1] can always be read when checking for trailing
 * whitespace; that leading slot is dropped at the end.
 */
public char[] encode(byte[] data) {
    char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
    char[] crlf = strings[1].toCharArray();
    int reallocSize = data.length;
    if (data.length == 1) {
        reallocSize = 4;
    } else {
        reallocSize = (int)(data.length * 4.0);
    }
    char[] encoded = new char[reallocSize];
    int lineLength = 0;
    int next = 1;
    for (int i = 0, sz = data.length; i < sz; i++) {
        char cur = (char) data[i];
        boolean matchesCrlf = false;
        // Only a byte equal to the first pattern char triggers matchesAt, which compares the rest.
        if (cur == crlf[0]) {
            matchesCrlf = matchesAt(data, i, crlf);
            if (matchesCrlf) {
                // whitespace before a hard line break must be encoded
                if (encoded[next - 1] == ' ') {
                    encoded[next - 1] = '=';
                    encoded[next++] = '2';
                    encoded[next++] = '0';
                } else if (encoded[next - 1] == '\t') {
                    encoded[next - 1] = '=';
                    encoded[next++] = '0';
                    encoded[next++] = '9';
                }
                encoded[next++] = '\r';
                encoded[next++] = '\n';

                // Skips the rest of the matched pattern; the loop's i++ covers the first char.
                i += (crlf.length - 1);
                lineLength = next;
            }
        }

        if (!matchesCrlf) {
            // (char) of a signed byte sign-extends, so byte 0xC3 becomes 0xFFC3, which is above
            // 0x7E; masking with 240 and 15 reads only the low byte, giving "=C3".
            if (cur > 0x7E || (cur < ' ' && cur != '\t') || cur == '=' || unsafeChars.get(cur)) {
                encoded[next++] = '=';
                encoded[next++] = hexDigits[(cur & 240) >>> 4];
                encoded[next++] = hexDigits[cur & 15];
            } else {
                encoded[next++] = cur;
            }
        }
        // soft line break once the line gets too long
        if (next > lineLength + 70) {
            encoded[next++] = '=';
            encoded[next++] = '\r';
            encoded[next++] = '\n';
            lineLength = next;
        }
        // Grows by 500 once fewer than five slots remain free.
        if (next > encoded.length - 5) {
            char[] grown = new char[encoded.length +
            500];
            System.
            arraycopy(encoded, 0, grown, 0, next);
            encoded = grown;
        }
    }

    // next counts the unused leading slot, so the result is one shorter and is copied from index
    // 1.
    char[] ret = new char[--next];
    if (ret.length > 0) {
        System.
        arraycopy(encoded, 1, ret, 0, next);
    }
    return ret;
}

public byte[] decode(char[] data) throws Exception {
    byte[] tbuf = new byte[(int)((data.length * 1.1))];
    // The separator written for each hard break comes from the system property named by
    // strings[0], with an empty default.
    char[] crlf = System.
    getProperty(strings[0], "").toCharArray();
    int next = 0;
    // position just after the last character that is not trailing whitespace
    int lineLength = 0;
    for (int i = 0, sz = data.length; i < sz; ) {
        char ch = data[i++];
        if (ch == '=') {
            // An '=' as the last or second-to-last character ends decoding; it and anything after
            // it are dropped.
            if (i >= sz - 1) {
                break;
            }
            if (data[i] == '\n' || data[i] == '\r') {
                // soft line break
                ++i;
                if (data[i - 1] == '\r' && data[i] == '\n') {
                    ++i;
                }
            } else {
                char a = data[i];
                char b = data[(i + 1)];
                int high = Character.
                digit(a, 16);
                int low = Character.
                digit(b, 16);
                // Character.digit gives -1 for a non-hex char, so the OR is negative if either
                // digit is invalid; then the '=' is dropped and the next char copied as is, e.g.
                // "=4Z" yields '4' and 'Z' is read on the next pass, while "=41" yields 0x41.
                int d = high | low;
                if (d < 0) {
                    tbuf[next++] = (byte) data[i++];
                } else {
                    int value = high << 4 | low;
                    tbuf[next++] = (byte) value;
                    i += 2;
                }
            }
            // Escaped bytes count as content, so a decoded =20 is never trimmed.
            lineLength = next;
        } else if (ch == '\n' || ch == '\r') {
            if (ch == '\r' && i < sz && data[i] == '\n') {
                ++i;
            }
            // the line separator overwrites trailing whitespace
            for (int j = 0, tsz = crlf.length; j < tsz; j++) {
                tbuf[lineLength++] = (byte) crlf[j];
            }
            next = lineLength;
        } else {
            tbuf[next++] = (byte) ch;
            if (ch != ' ' && ch != '\t') {
                lineLength = next;
            }
        }

        // Keeps room for one separator plus two bytes before the next step.
        if (next > tbuf.length - crlf.length - 2) {
            byte[] grown = new byte[tbuf.length +
            500];
            System.
            arraycopy(tbuf, 0, grown, 0, next);
            tbuf = grown;
        }
    }

    byte[] ret = new byte[next];
    System.
    arraycopy(tbuf, 0, ret, 0, next);
    return ret;
}

/**
 * True when pattern matches data starting at i; index 0 is left to the caller, and a pattern
 * running past the end of data gives false.
 */
private static boolean matchesAt(byte[] data, int i, char[] pattern) {
    if (data.length < i + pattern.length) {
        return false;
    }
    int b = 1;
    for (int j = 1, sz = pattern.length; j < sz; j++) {
        b &= (data[i + j] == pattern[j]) ?
         1 : 0;
    }

    return ((b & 1) != 0);
}
}
