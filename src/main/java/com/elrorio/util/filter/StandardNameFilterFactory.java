package com.elrorio.util.filter;

/**
 * Makes glob filters ({@code *}, {@code ?}).
 */
public class StandardNameFilterFactory implements NameFilterFactory {

    public NameFilter create(String pattern) {
        return new MatcherFilter(pattern);
    }
}
