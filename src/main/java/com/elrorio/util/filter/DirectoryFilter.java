/*
 * A FileFilter that keeps directories whose simple name passes a NameMatcher. Non-directories are
 * rejected before the matcher is consulted.
 */
package com.elrorio.util.filter;

import com.elrorio.util.Toggles;

import java.io.File;
import java.io.FileFilter;

public class DirectoryFilter implements FileFilter {

    private final NameMatcher nameMatcher;
    private static final String LABEL;

    static {
        // The label is built by XOR-ing each character with a key that repeats every five
        // positions.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 107;
                    break;
                case 1:
                    key = 73;
                    break;
                case 2:
                    key = 59;
                    break;
                case 3:
                    key = 67;
                    break;
                default:
                    key = 33;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        LABEL = new String(chars).intern();
    }

    public DirectoryFilter(NameMatcher nameMatcher) {
        Toggles.checkNotNull(nameMatcher);
        this.nameMatcher = nameMatcher;
    }

    public boolean accept(File pathname) {
        // The shared FilterFlags counter picks the path: at zero, both the directory test and the
        // name match apply; otherwise isDirectory alone decides.
        int counter = FilterFlags.counter;
        boolean directory = pathname.isDirectory();
        if (counter == 0) {
            if (!directory) {
                return false;
            }
            // Only the last path element is matched; for /tmp/build the matcher sees build.
            directory = nameMatcher.matches(pathname.getName());
        }
        if (counter != 0) {
            return directory;
        }
        if (directory) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        return LABEL +
                nameMatcher +
                '}';
    }
}
