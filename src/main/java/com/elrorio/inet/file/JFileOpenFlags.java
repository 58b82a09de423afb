/*
 * Declares a public class with no fields or methods.
 */
package com.elrorio.inet.file;

public class JFileOpenFlags {
}
