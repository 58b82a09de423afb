/*
 * Holds the logging settings of a transport client, which by default log nothing to standard
 * output. Each createLogger call builds a new Logger from the level and stream held at that
 * moment.
 */
package com.elrorio.inet.ssh.transport;

import com.elrorio.util.Logger;
import com.elrorio.util.Logger.Level;

import java.io.PrintStream;

/**
 * Settings of a {@link TransportClient}: where and how much it logs.
 */
public class TransportConfiguration {

    private volatile Level loggerLevel = Level.OFF;
    private volatile PrintStream loggerStream = System.out;

    public void setLoggerLevel(Level loggerLevel) {
        this.loggerLevel = loggerLevel;
    }

    public void setLoggerStream(PrintStream loggerStream) {
        this.loggerStream = loggerStream;
    }

    /**
     * Loggers created earlier keep the level and stream they were built with; a later setter call
     * affects only loggers created after it.
     */
    public Logger createLogger() {
        return new Logger(loggerLevel, loggerStream);
    }
}
