package com.elrorio.util;

import java.io.File;

public final class PathUtil {
    private PathUtil() {
    }

    /** The directory that holds the file, relative to the base, with '/' separators; "" when the file sits in the base. */
    public static String relativePath(File base, File file) {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent == null) {
            return "";
        }
        String relative = base.getAbsoluteFile().toPath().normalize().relativize(parent.toPath().normalize()).toString();
        return relative.replace(File.separatorChar, '/');
    }
}
