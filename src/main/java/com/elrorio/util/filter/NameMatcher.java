package com.elrorio.util.filter;

/**
 * A {@link NameFilter} built from a pattern.
 */
public interface NameMatcher extends NameFilter {
}
