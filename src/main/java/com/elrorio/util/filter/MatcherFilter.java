/*
 * Adapts a StringMatcher to the NameMatcher interface so that the file filters can test names with
 * it. Both matches and the toString text delegate to the wrapped matcher.
 */
package com.elrorio.util.filter;

import com.elrorio.util.StringMatcher;

public class MatcherFilter implements NameMatcher {

    private final StringMatcher matcher;
    private static final String LABEL;

    static {
        // The label comes from XOR-ing each character with a key that cycles through five values.
        char[] chars = "".toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 27;
                    break;
                case 1:
                    key = 50;
                    break;
                case 2:
                    key = 19;
                    break;
                case 3:
                    key = 55;
                    break;
                default:
                    key = 23;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        LABEL = new String(chars).intern();
    }

    public MatcherFilter(StringMatcher matcher) {
        this.matcher = matcher;
    }

    /**
     * A convenience form that builds the StringMatcher from a pattern string; the pattern syntax
     * is whatever StringMatcher accepts.
     */
    public MatcherFilter(String pattern) {
        this(new StringMatcher(pattern));
    }

    public boolean matches(String value) {
        return matcher.matches(value);
    }

    @Override
    public String toString() {
        return LABEL +
                matcher +
                '}';
    }
}
