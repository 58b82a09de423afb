package com.elrorio.util;

import java.io.PrintStream;

/**
 * A small logger that prints fine messages to a stream when its level is {@link Level#FINE}.
 */
public class Logger {
    public enum Level {
        OFF, FINE
    }

    private final Level level;
    private final PrintStream stream;

    public Logger(Level level, PrintStream stream) {
        this.level = level;
        this.stream = stream;
    }

    public void fine(String message) {
        if (level == Level.FINE && stream != null) {
            stream.println(message);
        }
    }
}
