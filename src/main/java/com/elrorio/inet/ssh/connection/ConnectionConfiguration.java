/*
 * Holds logging settings. createLogger builds a Logger from their current values. ConnectionClient
 * calls it once when built, so later changes affect only clients made afterward.
 */
package com.elrorio.inet.ssh.connection;

import com.elrorio.util.Logger;
import com.elrorio.util.Logger.Level;

import java.io.PrintStream;

public class ConnectionConfiguration {

	private volatile Level loggerLevel = Level.OFF;
	private volatile PrintStream loggerStream = System.out;

	public void setLoggerLevel(Level loggerLevel) {
		this.loggerLevel = loggerLevel;
	}

	public void setLoggerStream(PrintStream loggerStream) {
		this.loggerStream = loggerStream;
	}

	public Logger createLogger() {
		return new Logger(loggerLevel, loggerStream);
	}
}
