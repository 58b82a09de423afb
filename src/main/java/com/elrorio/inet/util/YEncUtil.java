package com.elrorio.inet.util;

/**
 * yEnc 1.3 line tests and character rules.
 */
public class YEncUtil {

    private YEncUtil() {
    }

    public static boolean isHeader(char[] line) {
        return new String(line).startsWith("=ybegin ");
    }

    public static boolean isPart(char[] line) {
        return new String(line).startsWith("=ypart ");
    }

    public static boolean isTrailer(char[] line) {
        return new String(line).startsWith("=yend ");
    }

    public static int yDecode(char c) {
        // Subtracts 42 modulo 256. For example, '*' (42) decodes to 0 and ')' (41) to 255.
        return (c - 42) & 0xFF;
    }

    public static char yEncode(char c) {
        return (char) (((c & 0xFF) + 42) & 0xFF);
    }

    /** NUL, LF, CR and '=' always; TAB and space in the first or last column; '.' in the first column. */
    public static boolean yShouldEscape(char x, int column, int maxLineLength) {
        switch (x) {
            case 0:
            case '\n':
            case '\r':
            case '=':
                return true;
            case '\t':
            case ' ':
                return column == 0 || column >= maxLineLength - 1;
            case '.':
                return column == 0;
            default:
                return false;
        }
    }

    public static char yEscape(char x) {
        // Adds 64 modulo 256. For example, '=' (61) becomes '}' (125).
        return (char) ((x + 64) & 0xFF);
    }

    /** The value of a "key=value" word of a yEnc control line, null if the key is absent. */
    static String value(String line, String key) {
        String[] words = line.trim().split("\\s+");
        // Word 0 is the "=y..." tag and is skipped.
        for (int i = 1; i < words.length; i++) {
            // The whole prefix "key=" must match, so "size" does not match a "size2=" word.
            if (words[i].startsWith(key + "=")) {
                return words[i].substring(key.length() + 1);
            }
        }
        return null;
    }

    static long number(String line, String key, int radix) {
        String v = value(line, key);
        // -1 stands for an absent key. Bad digits throw NumberFormatException.
        return v == null ? -1 : Long.parseLong(v, radix);
    }
}
