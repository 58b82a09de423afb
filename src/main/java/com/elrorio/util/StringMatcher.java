package com.elrorio.util;

/**
 * Matches whole strings against a glob pattern: '*' stands for any run of characters, '?' for one character.
 */
public class StringMatcher {
    private final String pattern;

    public StringMatcher(String pattern) {
        Toggles.checkNotNull(pattern);
        this.pattern = pattern;
    }

    public boolean matches(String text) {
        int p = 0;
        int t = 0;
        int star = -1;
        int mark = 0;
        while (t < text.length()) {
            if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == text.charAt(t))) {
                p++;
                t++;
            } else if (p < pattern.length() && pattern.charAt(p) == '*') {
                star = p++;
                mark = t;
            } else if (star >= 0) {
                p = star + 1;
                t = ++mark;
            } else {
                return false;
            }
        }
        while (p < pattern.length() && pattern.charAt(p) == '*') {
            p++;
        }
        return p == pattern.length();
    }

    public String toString() {
        return pattern;
    }
}
