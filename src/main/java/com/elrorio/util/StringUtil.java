package com.elrorio.util;

public final class StringUtil {
    private StringUtil() {
    }

    public static boolean hasText(String text) {
        return text != null && !text.isBlank();
    }
}
