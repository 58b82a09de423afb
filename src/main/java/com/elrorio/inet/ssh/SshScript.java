/*
 * Drives a queue of prompt, command and response tasks over one Ssh shell. The Ssh reader thread
 * calls receive with each chunk of output. Output builds up in a buffer that is checked for the
 * current task's start prompt, which sends the command, and then for its end prompt, which
 * completes the task and starts the next queued one. addTask, clear and receive share the object
 * lock, so task changes and incoming output never interleave.
 */
package com.elrorio.inet.ssh;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SshScript {
  private final Ssh ssh;
  private final List<SshTask> tasks = new ArrayList<SshTask>();
  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  volatile SshTask currentTask;

  public SshScript(Ssh ssh) {
    this.ssh = ssh;
    ssh.setScript(this);
  }

  public synchronized void addTask(SshTask task) throws SshException {
    // A task that completed, timed out or was cancelled counts as idle, so the new task starts at
    // once.
    if (currentTask == null || currentTask.isComplete()) {
      start(task);
    } else {
      tasks.add(task);
    }
  }

  public synchronized void clear() {
    tasks.clear();
    buffer.reset();
    currentTask = null;
  }

  synchronized void receive(byte[] data, int offset, int length) {
    SshTask task = currentTask;
    // Output arriving with no active task is dropped, not kept for the next one.
    if (task == null || task.isComplete()) {
      return;
    }
    buffer.write(data, offset, length);
    // The whole buffer is decoded each time, so a multi-byte character split across two chunks
    // decodes correctly once its second part arrives.
    String text = new String(buffer.toByteArray(), charset(task.characterSet));
    if (task.status == 1) {
      if (find(text, task.startPrompt, task.startPromptRegex, task.regexMatchLength) >= 0) {
        // Clearing here keeps the start prompt and everything before it out of the response.
        buffer.reset();
        try {
          sendCommand(task);
        } catch (SshException e) {
          task.debug(e.getMessage());
          task.cancel();
        }
      }
    } else if (task.status == 2) {
      int at = find(text, task.endPrompt, task.endPromptRegex, task.regexMatchLength);
      if (at >= 0) {
        // The response is all text before the prompt's match: output abc followed by prompt "$ "
        // gives abc.
        task.complete(text.substring(0, at));
        currentTask = null;
        buffer.reset();
        if (!tasks.isEmpty()) {
          try {
            start(tasks.remove(0));
          } catch (SshException e) {
            currentTask.debug(e.getMessage());
            currentTask.cancel();
          }
        }
      }
    }
  }

  private void start(SshTask task) throws SshException {
    currentTask = task;
    buffer.reset();
    // Without a start prompt the command goes out immediately.
    if (task.startPrompt == null) {
      sendCommand(task);
    } else {
      task.setStatus(1);
    }
  }

  private void sendCommand(SshTask task) throws SshException {
    // Status moves to 2 before the null check, so a task without a command just waits for its end
    // prompt.
    task.setStatus(2);
    if (task.command == null) {
      return;
    }
    task.debug(task.command);
    try {
      OutputStream out = ssh.getOutputStream();
      out.write((task.command + task.terminator).getBytes(charset(task.characterSet)));
      out.flush();
    } catch (IOException e) {
      throw new SshException(e.getMessage());
    }
  }

  static Charset charset(String characterSet) {
    // Null means the JVM default charset; an unknown name makes Charset.forName throw.
    return characterSet == null ? Charset.defaultCharset() : Charset.forName(characterSet);
  }

  private static int find(String text, String prompt, boolean regex, int matchLength) {
    if (!regex) {
      // A literal prompt must end the text: for text "ab$ " and prompt "$ " it returns 4 - 2 = 2.
      return text.endsWith(prompt) ? text.length() - prompt.length() : -1;
    }
    Matcher matcher = Pattern.compile(prompt).matcher(text);
    // A regex is searched only in the last matchLength characters and need not reach the end: in
    // 100 characters with length 20, characters 80 to 99 are searched.
    matcher.region(Math.max(0, text.length() - matchLength), text.length());
    return matcher.find() ? matcher.start() : -1;
  }
}
