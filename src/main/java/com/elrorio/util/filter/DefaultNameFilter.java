package com.elrorio.util.filter;

/**
 * Matches every name.
 */
public class DefaultNameFilter implements NameFilter {

    public boolean matches(String name) {
        return true;
    }
}
