/*
 * Holds one script step: an optional start prompt, an optional command, an end prompt, and options
 * that SshScript reads straight from package-private fields. Status goes 0 (new), 1 (waiting for
 * the start prompt), 2 (waiting for the end prompt), 3 (complete). Each status change stamps the
 * time from which the matching timeout is measured. Completion, time-out and cancellation all make
 * isComplete return true.
 */
package com.elrorio.inet.ssh;

import java.io.PrintStream;

public class SshTask {
  final String name;
  final String startPrompt;
  final String command;
  final String endPrompt;
  /**
   * Appended to the command when it is sent.
   */
  String terminator = "\n";
  boolean startPromptRegex = false;
  boolean endPromptRegex = false;
  /**
   * Size, in characters, of the tail of the output that regex prompts are searched in.
   */
  int regexMatchLength = 20;
  String characterSet = null;
  /**
   * Milliseconds; zero or less disables the timeout, as isComplete only checks values above zero.
   */
  private long startPromptTimeout = -1L;
  private long endPromptTimeout = -1L;
  private boolean debug = false;
  private PrintStream debugStream = System.out;
  volatile int status = 0;
  private volatile long statusTime = System.currentTimeMillis();
  private volatile boolean timedOut = false;
  private volatile boolean cancelled = false;
  /**
   * Null until the end prompt is found; it stays null after a time-out or cancel.
   */
  private volatile String response = null;

  public SshTask(String name, String startPrompt, String command, String endPrompt) {
    this.name = name;
    this.startPrompt = startPrompt;
    this.command = command;
    this.endPrompt = endPrompt;
  }

  public SshTask(String startPrompt, String command, String endPrompt) {
    this(null, startPrompt, command, endPrompt);
  }

  public void setTerminator(String terminator) {
    this.terminator = terminator;
  }

  public void setStartPromptRegex(boolean startPromptRegex) {
    this.startPromptRegex = startPromptRegex;
  }

  public void setEndPromptRegex(boolean endPromptRegex) {
    this.endPromptRegex = endPromptRegex;
  }

  public void setRegexMatchLength(int regexMatchLength) {
    this.regexMatchLength = regexMatchLength;
  }

  public void setCharacterSet(String characterSet) {
    this.characterSet = characterSet;
  }

  public void setStartPromptTimeout(long startPromptTimeout) {
    this.startPromptTimeout = startPromptTimeout;
  }

  public long getEndPromptTimeout() {
    return endPromptTimeout;
  }

  public void setEndPromptTimeout(long endPromptTimeout) {
    this.endPromptTimeout = endPromptTimeout;
  }

  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  public void setDebugStream(PrintStream debugStream) {
    this.debugStream = debugStream;
  }

  void debug(String message) {
    if (debug && debugStream != null) {
      debugStream.println(message);
    }
  }

  public void setStatus(int status) {
    this.status = status;
    statusTime = System.currentTimeMillis();
  }

  public boolean isComplete() {
    if (status == 3 || timedOut || cancelled) {
      return true;
    }
    // Only statuses 1 and 2 have a timeout. With an end timeout of 5000 and status 2 set at time
    // 1000, a check at 6001 finds 5001 > 5000 and marks the task timed out.
    long timeout = status == 1 ? startPromptTimeout : status == 2 ? endPromptTimeout : -1L;
    if (timeout > 0 && System.currentTimeMillis() - statusTime > timeout) {
      // Time-out is detected only when isComplete or isTimedOut runs, and once set it stays set.
      timedOut = true;
    }
    return timedOut;
  }

  public void cancel() {
    cancelled = true;
  }

  public boolean isTimedOut() {
    // Called to refresh the time-out flag.
    isComplete();
    return timedOut;
  }

  void complete(String response) {
    // The response is written before status becomes 3, so a thread that sees status 3 also sees
    // the response.
    this.response = response;
    setStatus(3);
  }

  public String getResponse() {
    return response;
  }
}
