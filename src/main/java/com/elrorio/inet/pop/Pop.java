package com.elrorio.inet.pop;

import com.elrorio.util.LineReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HexFormat;

/**
 * The POP3 client that the SSL and SSH clients build on: status replies and the login commands.
 * Subclasses open the connection and set {@link #in} and {@link #out}.
 */
public abstract class Pop {
    public static final int DEFAULT_PORT = 110;

    protected String hostname;
    protected int port = DEFAULT_PORT;
    protected int timeout = 30000;
    protected int connectTimeout = 30000;
    protected int readTimeout = 30000;
    protected InputStream in;
    protected PrintWriter out;
    protected int authMode;
    protected boolean debugging;
    private String username;
    private String password;

    public Pop() {
    }

    public Pop(String hostname, String username, String password) {
        this.hostname = hostname;
        this.username = username;
        this.password = password;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public abstract void connect() throws PopException;

    public abstract void disconnect() throws PopException;

    public void setProxyAuthentication(String proxyUser, String proxyPassword) {
    }

    public void setProxyHost(String proxyHost, int proxyPort) {
    }

    public void setProxyType(String proxyType) {
    }

    public void clearProxySettings() {
    }

    /** Reads the bytes up to LF, without CR/LF; null at the end of the stream. */
    protected String readLine(InputStream in) throws IOException {
        return new LineReader(in).readLine();
    }

    /** Sends a command and reads its status line; -ERR (or a closed connection) is a PopException. */
    protected String issueCommand(String command) throws IOException, PopException {
        // An explicit CRLF is sent rather than println, whose line separator depends on the
        // platform.
        out.print(command + "\r\n");
        out.flush();
        String reply = readLine(in);
        debug(reply);
        // Only -ERR is checked. Any other line, even one not starting with +OK, is returned as
        // success.
        if (reply == null || reply.startsWith("-ERR")) {
            throw new PopException(reply == null ? "connection closed" : reply);
        }
        return reply;
    }

    protected void loginPASS(String greeting) throws IOException, PopException {
        issueCommand("USER " + username);
        issueCommand("PASS " + password);
    }

    /** APOP with the time stamp of the greeting (RFC 1939). */
    protected void loginAPOP(String greeting) throws Exception {
        // The time stamp runs from the first '<' to the next '>', brackets included. For example,
        // "+OK ready <17.42@host>" gives "<17.42@host>".
        int start = greeting == null ? -1 : greeting.indexOf('<');
        int end = start < 0 ? -1 : greeting.indexOf('>', start);
        // A null greeting, or one without a '<...>' pair, throws before anything is sent.
        if (end < 0) {
            throw new PopException("no APOP time stamp in the greeting: " + greeting);
        }
        // MD5 over the time stamp followed by the password, sent as 32 lowercase hex digits.
        byte[] digest = MessageDigest.getInstance("MD5")
                .digest((greeting.substring(start, end + 1) + password).getBytes(StandardCharsets.UTF_8));
        issueCommand("APOP " + username + " " + HexFormat.of().formatHex(digest));
    }

    protected void debug(String message) {
        if (debugging) {
            System.out.println(message);
        }
    }

    protected void firePopConnected() {
        debug("connected to " + hostname);
    }

    protected void firePopDisconnected() {
        debug("disconnected from " + hostname);
    }
}
