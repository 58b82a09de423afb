/*
 * Exception raised when an SshTask times out; the message reports the task's end-prompt timeout
 * and the task stays available to the catcher.
 */
package com.elrorio.inet.ssh;

public class SshTaskTimeoutException extends SshException {
  /**
   * Transient, so the task is not serialized and getTask returns null on a deserialized copy.
   */
  private transient SshTask task;
  private static final String[] strings;

  public SshTaskTimeoutException(SshTask task) {
    // The task is used while building the message, so a null task fails before the exception is
    // created; the login task in connect is also reported by its end-prompt timeout.
    super(strings[1] + task.getEndPromptTimeout() + strings[0]);
    this.task = task;
  }

  public SshTask getTask() {
    return task;
  }

  static {
    // decode the string table
    String strings0[] = new String[2];
    // Each character is XORed with a key picked by its index modulo 5, and the two results are
    // interned into table entries 0 and 1.
    char firstChars[] = "".toCharArray();
    for (int index = 0; index < firstChars.length; index++) {
      int key;
      switch (index % 5) {
        case 0:
          key = 38;
          break;
        case 1:
          key = 16;
          break;
        case 2:
          key = 45;
          break;
        case 3:
          key = 84;
          break;
        default:
          key = 53;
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
          key = 38;
          break;
        case 1:
          key = 16;
          break;
        case 2:
          key = 45;
          break;
        case 3:
          key = 84;
          break;
        default:
          key = 53;
          break;
      }
      secondChars[index] = (char) (secondChars[index] ^ key);
    }

    strings0[1] = new String(secondChars).intern();
    strings = strings0;
  }
}
