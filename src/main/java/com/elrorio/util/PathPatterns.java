package com.elrorio.util;

public final class PathPatterns {
    private PathPatterns() {
    }

    /** True when the path holds a wildcard. */
    public static boolean isPattern(String path) {
        return path.indexOf('*') >= 0 || path.indexOf('?') >= 0;
    }
}
