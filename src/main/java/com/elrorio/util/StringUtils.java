package com.elrorio.util;

public final class StringUtils {
    private StringUtils() {
    }

    public static String[] split(String text, String delimiters, boolean returnDelimiters) {
        return Strings.split(text, delimiters, returnDelimiters);
    }
}
