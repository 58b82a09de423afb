package com.elrorio.util;

/**
 * An exception that carries the exception that caused it.
 */
public interface ExceptionWrapper {

    Exception getException();
}
