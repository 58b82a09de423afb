/*
 * Drives a shell over an Ssh connection by queueing SshTask objects on an SshScript and blocking
 * until each one finishes. connect queues a login task that waits for the shell prompt and then
 * opens the connection; send and sendWait queue a command task and poll it until it completes,
 * times out or is interrupted, then return its response and clear the script. Most methods
 * synchronize on the session, so only one command runs at a time, while interrupt is
 * unsynchronized so another thread can stop a running wait. Prompt, terminator, regex, charset and
 * timeout settings are copied into each new task, so changes affect only later commands.
 */
package com.elrorio.inet.ssh;

import com.elrorio.inet.ssh.util.SshParameters;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;

public class SshSession {
  private String shellPrompt = "";
  /**
   * Appended to each command sent through a task or sendNoWait; sendRaw does not add it.
   */
  private String commandTerminator = "\n";
  private Ssh ssh;
  private SshScript script;
  private SshParameters parameters;
  private boolean shellPromptRegex = false;
  /**
   * Sleep in milliseconds between completion checks in send and sendWait; connect uses a fixed 500
   * ms instead.
   */
  private int pollingInterval = 100;
  private int regexMatchLength = 20;
  /**
   * Handed to SshScript.charset and to each task; null is passed through as it is.
   */
  private String characterSet = null;
  /**
   * Volatile so a flag set by interrupt on another thread is seen by the polling loops, which
   * reset it after cancelling.
   */
  private volatile boolean interrupted = false;
  private static final String[] strings;

  public SshSession(SshParameters parameters) throws SshException {
    this(parameters, new Ssh(parameters));
  }

  public SshSession(SshParameters parameters, Ssh ssh) throws SshException {
    // A new SshParameters is built from the argument rather than storing the caller's object.
    this.parameters = new SshParameters(parameters);
    this.ssh = ssh;
    script = new SshScript(ssh);
  }

  public SshSession(String host, int port, String username, String password) throws SshException {
    this(new SshParameters(host, port, username, password));
  }

  public SshSession(String host, String username, String password) throws SshException {
    // Uses the standard SSH port 22.
    this(host, 22, username, password);
  }

  /**
   * A timeout of zero or less leaves the task's prompt timeouts and the Ssh timeout untouched; for
   * example connect() passes -1.
   */
  public synchronized void connect(int timeout) throws SshException {
    SshTask loginTask = new SshTask(strings[1], shellPrompt, null, shellPrompt);
    loginTask.setTerminator(commandTerminator);
    loginTask.setStartPromptRegex(shellPromptRegex);
    loginTask.setEndPromptRegex(shellPromptRegex);
    loginTask.setRegexMatchLength(regexMatchLength);
    loginTask.setCharacterSet(characterSet);
    if (timeout > 0) {
      loginTask.setStartPromptTimeout(timeout);
      loginTask.setEndPromptTimeout(timeout);
    }
    loginTask.setDebug(ssh.getDebug());
    loginTask.setDebugStream(ssh.getDebugStream());
    // The login task is queued before ssh.connect so that it is already waiting when the first
    // output arrives.
    script.addTask(loginTask);
    loginTask.setStatus(2);
    if (timeout > 0) {
      ssh.setTimeout(timeout);
    }
    ssh.connect();
    // The task is read from script.currentTask rather than using loginTask directly; when it is
    // null the method skips waiting and only clears the script.
    SshTask current = script.currentTask;
    if (current != null) {
      while (!(current.isComplete() || interrupted)) {
        try {
          Thread.sleep(500L);
        } catch (InterruptedException e) {
          // The thread's interrupt status is restored and the flag set, so the loop ends on its
          // next check.
          Thread.currentThread().interrupt();
          interrupted = true;
        }
      }
      // Cancelling and then resetting the flag lets the next call start with a clear state.
      if (interrupted) {
        current.cancel();
        interrupted = false;
      }
      if (current.isTimedOut()) {
        throw new SshTaskTimeoutException(current);
      }
    }
    // Clearing removes the finished task so later commands start from an empty script.
    script.clear();
  }

  public synchronized Ssh getSsh() {
    return ssh;
  }

  /**
   * A new script is created because tasks are bound to the Ssh given to SshScript.
   */
  public synchronized void setSsh(Ssh ssh) {
    this.ssh = ssh;
    script = new SshScript(ssh);
  }

  public synchronized void connect() throws SshException {
    connect(-1);
  }

  public synchronized boolean getEcho() {
    return ssh.getEcho();
  }

  public synchronized void setEcho(boolean echo) {
    ssh.setEcho(echo);
  }

  /**
   * Waits for the shell prompt set by setShellPrompt; a timeout of zero or less sets no end-prompt
   * timeout on the task.
   */
  public synchronized String send(String command, long timeout) throws SshException {
    SshTask task = new SshTask(null, command, shellPrompt);
    task.setTerminator(commandTerminator);
    task.setEndPromptRegex(shellPromptRegex);
    task.setRegexMatchLength(regexMatchLength);
    task.setCharacterSet(characterSet);
    if (timeout > 0) {
      task.setEndPromptTimeout(timeout);
    }
    task.setDebug(ssh.getDebug());
    task.setDebugStream(ssh.getDebugStream());
    script.addTask(task);
    // The loop ends only when the task completes or interrupt is called; without a timeout it can
    // wait as long as the prompt never appears.
    while (!(task.isComplete() || interrupted)) {
      try {
        Thread.sleep(pollingInterval);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        interrupted = true;
      }
    }
    if (interrupted) {
      task.cancel();
      interrupted = false;
    }
    // Timeout is checked after an interrupt too, so a cancelled task that had also timed out still
    // throws.
    if (task.isTimedOut()) {
      throw new SshTaskTimeoutException(task);
    }
    String response = task.getResponse();
    script.clear();
    return response;
  }

  public synchronized String send(String command) throws SshException {
    return send(command, -1L);
  }

  /**
   * Same as sendWait with a plain-text prompt and no timeout.
   */
  public synchronized String send(String command, String prompt) throws SshException {
    return sendWait(command, prompt);
  }

  /**
   * Writes straight to the output stream, bypassing the script, so no prompt is awaited and no
   * response is collected.
   */
  public synchronized void sendNoWait(String command) throws IOException {
    OutputStream toSsh = ssh.getOutputStream();
    toSsh.write((command + commandTerminator).getBytes(SshScript.charset(characterSet)));
    toSsh.flush();
  }

  public synchronized String sendWait(String command, String prompt, long timeout)
      throws SshException {
    return sendWait(command, prompt, false, timeout);
  }

  /**
   * Uses the caller's prompt instead of the shell prompt and, unlike send, does not copy the Ssh
   * debug settings onto the task.
   */
  public synchronized String sendWait(
      String command, String prompt, boolean regEx, long endPromptTimeout) throws SshException {
    SshTask task = new SshTask(null, command, prompt);
    task.setTerminator(commandTerminator);
    task.setEndPromptRegex(regEx);
    task.setRegexMatchLength(regexMatchLength);
    task.setCharacterSet(characterSet);
    if (endPromptTimeout > 0) {
      task.setEndPromptTimeout(endPromptTimeout);
    }
    script.addTask(task);
    while (!(task.isComplete() || interrupted)) {
      try {
        Thread.sleep(pollingInterval);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        interrupted = true;
      }
    }
    if (interrupted) {
      task.cancel();
      interrupted = false;
    }
    if (task.isTimedOut()) {
      throw new SshTaskTimeoutException(task);
    }
    String response = task.getResponse();
    script.clear();
    return response;
  }

  /**
   * Not synchronized, so it can set the flag while a send loop holds the lock; the debug call that
   * follows is synchronized and so runs only after that loop exits and releases the lock.
   */
  public void interrupt() {
    interrupted = true;
    debug(strings[0]);
  }

  public synchronized String sendWait(String command, String prompt) throws SshException {
    return sendWait(command, prompt, false, -1L);
  }

  public synchronized String sendWait(String command, String prompt, boolean regEx)
      throws SshException {
    return sendWait(command, prompt, regEx, -1L);
  }

  /**
   * Sends the text exactly as given, without the command terminator.
   */
  public synchronized void sendRaw(String command) throws IOException {
    OutputStream os = ssh.getOutputStream();
    os.write(command.getBytes(SshScript.charset(characterSet)));
    os.flush();
  }

  public synchronized void disconnect() {
    ssh.disconnect();
  }

  public synchronized String getShellPrompt() {
    return shellPrompt;
  }

  public synchronized void setShellPrompt(String prompt) {
    setShellPrompt(prompt, false);
  }

  /**
   * Both values are read when later tasks are built, so a prompt task already queued keeps its old
   * prompt.
   */
  public synchronized void setShellPrompt(String prompt, boolean isRegularExpression) {
    shellPrompt = prompt;
    shellPromptRegex = isRegularExpression;
  }

  public synchronized boolean getDebug() {
    return ssh.getDebug();
  }

  public synchronized void setDebug(boolean debug) {
    ssh.setDebug(debug);
  }

  public synchronized void setDebugStream(PrintStream debugStream) {
    ssh.setDebugStream(debugStream);
  }

  public synchronized PrintStream getDebugStream() {
    return ssh.getDebugStream();
  }

  public synchronized String getCommandTerminator() {
    return commandTerminator;
  }

  public synchronized void setCommandTerminator(String commandTerminator) {
    this.commandTerminator = commandTerminator;
  }

  public synchronized void debug(String message) {
    ssh.debug(message);
  }

  /**
   * The session lock is held for the whole delay, and any exception from sleep, including
   * InterruptedException, is ignored.
   */
  public synchronized void pause(long delay) {
    try {
      Thread.sleep(delay);
    } catch (Exception ignored) {
    }
  }

  /**
   * Locks the Ssh object rather than the session, so adding a listener does not wait for a running
   * send.
   */
  public void addSshListener(SshListener listener) {
    synchronized (ssh) {
      ssh.addSshListener(listener);
    }
  }

  public void removeSshListener(SshListener listener) {
    synchronized (ssh) {
      ssh.removeSshListener(listener);
    }
  }

  /**
   * Passed to Thread.sleep in the send loops, where a negative value would cause an
   * IllegalArgumentException.
   */
  public synchronized void setPollingInterval(int milliseconds) {
    pollingInterval = milliseconds;
  }

  public synchronized int getPollingInterval() {
    return pollingInterval;
  }

  public synchronized void setRegexMatchLength(int matchLength) {
    regexMatchLength = matchLength;
  }

  public synchronized int getRegexMatchLength() {
    return regexMatchLength;
  }

  public synchronized void setCharacterSet(String characterSet) {
    this.characterSet = characterSet;
  }

  public synchronized String getCharacterSet() {
    return characterSet;
  }

  static {
    // decode the string table
    String strings0[] = new String[2];
    // Each character is XORed with a key picked by its index modulo 5, and the two results are
    // interned into entries 0 and 1.
    char firstChars[] = "".toCharArray();
    for (int index = 0; index < firstChars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 95;
          break;
        case 1:
          key = 39;
          break;
        case 2:
          key = 101;
          break;
        case 3:
          key = 121;
          break;
        default:
          key = 55;
          break;
      }
      firstChars[index] = (char) (firstChars[index] ^ key);
    }

    strings0[0] = new String(firstChars).intern();
    char secondChars[] = "".toCharArray();
    for (int index = 0; index < secondChars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 95;
          break;
        case 1:
          key = 39;
          break;
        case 2:
          key = 101;
          break;
        case 3:
          key = 121;
          break;
        default:
          key = 55;
          break;
      }
      secondChars[index] = (char) (secondChars[index] ^ key);
    }

    strings0[1] = new String(secondChars).intern();
    strings = strings0;
  }
}
