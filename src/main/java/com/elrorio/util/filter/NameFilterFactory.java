package com.elrorio.util.filter;

/**
 * Makes a {@link NameFilter} from a pattern.
 */
public interface NameFilterFactory {

    NameFilter create(String pattern) throws Exception;
}
