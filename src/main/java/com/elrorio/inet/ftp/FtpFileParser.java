package com.elrorio.inet.ftp;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;

/**
 * Turns the lines of a LIST reply into an Enumeration of FtpFile objects.
 */
public interface FtpFileParser {

    /**
     * Each element returned is an FtpFile; read errors pass through as IOException.
     */
    Enumeration parse(BufferedReader reader) throws IOException;
}
