package com.elrorio.util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public final class Strings {
    private Strings() {
    }

    public static String fromBytes(byte[] bytes, String charsetName) throws UnsupportedEncodingException {
        return new String(bytes, charsetName);
    }

    public static byte[] toBytes(String text, String charsetName) throws UnsupportedEncodingException {
        return text.getBytes(charsetName);
    }

    /** Splits as {@link StringTokenizer} does: any character of the delimiters separates, empty tokens are dropped. */
    public static String[] split(String text, String delimiters, boolean returnDelimiters) {
        StringTokenizer tokenizer = new StringTokenizer(text, delimiters, returnDelimiters);
        List<String> tokens = new ArrayList<>();
        while (tokenizer.hasMoreTokens()) {
            tokens.add(tokenizer.nextToken());
        }
        return tokens.toArray(new String[0]);
    }

    /** Removes the prefix if the text starts with it, then the suffix if what is left ends with it. */
    public static String strip(String text, String prefix, String suffix) {
        if (text.startsWith(prefix)) {
            text = text.substring(prefix.length());
        }
        if (text.endsWith(suffix)) {
            text = text.substring(0, text.length() - suffix.length());
        }
        return text;
    }
}
