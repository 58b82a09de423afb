/*
 * Implements the IMAP4 command exchange that transport-specific subclasses share. A subclass opens
 * the connection and assigns input and output. After that, issueCommand and the login methods
 * write tagged commands and read lines until the reply carrying the same tag arrives. Tags come
 * from one counter that both issueCommand and loginCRAMMD5 advance, so each command of a session
 * gets its own tag. Untagged lines read while waiting are only passed to debug.
 */
package com.elrorio.inet.imap;

import com.elrorio.util.LineReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The IMAP4 client that the SSL and SSH clients build on: the tagged command exchange and the login commands.
 * Subclasses open the connection and set {@link #input} and {@link #output}.
 */
public abstract class Imap {
  public static final int DEFAULT_PORT = 143;

  protected String hostname;
  protected int port = DEFAULT_PORT;
  protected int timeout = 30000;
  protected int connectTimeout = 30000;
  protected int readTimeout = 30000;
  protected InputStream input;
  protected OutputStream output;
  protected int authMode;
  protected String currentMailbox;
  private String user;
  private String password;
  /**
   * Incremented before each use, so the first tag is A1, then A2, and so on.
   */
  private int tagCounter;
  protected boolean debugging;

  public Imap() {
  }

  public Imap(String host, String user, String password) {
    this.hostname = host;
    this.user = user;
    this.password = password;
  }

  public void setPort(int port) {
    this.port = port;
  }

  public abstract void connect() throws ImapException;

  public abstract void disconnect() throws ImapException;

  public void setProxyAuthentication(String user, String password) {
  }

  public void setProxyHost(String host, int port) {
  }

  public void setProxyType(String type) {
  }

  public void clearProxySettings() {
  }

  /** Reads the bytes up to LF, without CR/LF; null at the end of the stream. */
  protected String readLine(InputStream in) throws IOException {
    return new LineReader(in).readLine();
  }

  /** Sends a tagged command and reads up to its tagged reply; a reply other than OK is an ImapException. */
  protected String issueCommand(String command) throws IOException, ImapException {
    String tag = "A" + (++tagCounter);
    output.write((tag + " " + command + "\r\n").getBytes(StandardCharsets.UTF_8));
    output.flush();
    while (true) {
      String line = readLine(input);
      if (line == null) {
        throw new ImapException("connection closed");
      }
      debug(line);
      // Only a line starting with this tag followed by a space ends the wait; untagged and
      // continuation lines are logged and skipped. With tag A1, a line "A10 OK" does not match,
      // because the space is required.
      if (line.startsWith(tag + " ")) {
        // A tagged NO or BAD reply becomes an ImapException holding the whole line.
        if (!line.startsWith(tag + " OK")) {
          throw new ImapException(line);
        }
        return line;
      }
    }
  }

  protected void loginPASS() throws IOException, ImapException {
    // Both arguments go out as quoted strings, so a space or quote in the password cannot split
    // the command.
    issueCommand("LOGIN " + quote(user) + " " + quote(password));
  }

  /** AUTHENTICATE CRAM-MD5 (RFC 2195). */
  protected void loginCRAMMD5() throws Exception {
    // The command is written directly rather than through issueCommand, because the server first
    // sends a '+' continuation line that must be answered before the tagged reply arrives.
    String tag = "A" + (++tagCounter);
    output.write((tag + " AUTHENTICATE CRAM-MD5\r\n").getBytes(StandardCharsets.UTF_8));
    output.flush();
    // The very first line must be the challenge; any other line, or the end of the stream, fails
    // the login.
    String challenge = readLine(input);
    if (challenge == null || !challenge.startsWith("+")) {
      throw new ImapException(String.valueOf(challenge));
    }
    Mac mac = Mac.getInstance("HmacMD5");
    mac.init(new SecretKeySpec(password.getBytes(StandardCharsets.UTF_8), "HmacMD5"));
    // The text after '+' is base64; the proof is the HMAC-MD5 of its decoded bytes, keyed with the
    // password.
    byte[] digest = mac.doFinal(Base64.getDecoder().decode(challenge.substring(1).trim()));
    // The answer is the user name, a space and the 32 lowercase hex digits of the 16-byte digest,
    // sent as one base64 line.
    String answer = user + " " + HexFormat.of().formatHex(digest);
    output.write((Base64.getEncoder().encodeToString(answer.getBytes(StandardCharsets.UTF_8)) + "\r\n")
        .getBytes(StandardCharsets.UTF_8));
    output.flush();
    String line;
    // Untagged lines are skipped until the tagged reply for this tag; the end of the stream also
    // stops the loop and fails below.
    while ((line = readLine(input)) != null && !line.startsWith(tag + " ")) {
      debug(line);
    }
    if (line == null || !line.startsWith(tag + " OK")) {
      throw new ImapException(String.valueOf(line));
    }
  }

  private static String quote(String text) {
    // Backslashes are escaped before quotes, so the backslashes added for quotes are not doubled:
    // a"b\c becomes "a\"b\\c".
    return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
  }

  protected void debug(String message) {
    if (debugging) {
      System.out.println(message);
    }
  }

  protected void fireImapConnected(String host) {
    debug("connected to " + host);
  }

  protected void fireImapDisconnected(String host) {
    debug("disconnected from " + host);
  }
}
