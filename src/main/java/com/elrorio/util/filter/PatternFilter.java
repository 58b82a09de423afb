/*
 * A NameMatcher backed by a java.util.regex Pattern, which lets the file filters select names with
 * regular expressions.
 */
package com.elrorio.util.filter;

import java.util.regex.Pattern;

public class PatternFilter implements NameMatcher {

    private final Pattern pattern;
    private static final String LABEL;

    static {
        // The label is derived by XOR-ing each character with a key that repeats every five
        // positions.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 112;
                    break;
                case 1:
                    key = 2;
                    break;
                case 2:
                    key = 119;
                    break;
                case 3:
                    key = 59;
                    break;
                default:
                    key = 9;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        LABEL = new String(chars).intern();
    }

    public PatternFilter(Pattern pattern) {
        this.pattern = pattern;
    }

    public boolean matches(String value) {
        // This uses matches rather than find, so the whole name must fit the pattern: with
        // .*\.log, app.log matches but app.log.1 does not.
        return pattern.matcher(value).matches();
    }

    @Override
    public String toString() {
        return LABEL +
                pattern +
                '}';
    }
}
