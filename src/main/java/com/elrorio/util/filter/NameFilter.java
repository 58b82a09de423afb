package com.elrorio.util.filter;

/**
 * Selects names.
 */
public interface NameFilter {

    boolean matches(String name);
}
