package com.elrorio.inet.nntp;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

/**
 * The NNTP client that the SSH client builds on: reply codes, commands and AUTHINFO (RFC 4643).
 * Subclasses open the connection and set {@link #reader} and {@link #writer}.
 */
public abstract class Nntp {
    public static final int DEFAULT_PORT = 119;

    protected String hostname;
    protected int port = DEFAULT_PORT;
    protected int timeout = 30000;
    protected BufferedReader reader;
    protected OutputStream writer;
    protected String username;
    protected String password;
    /**
     * Every reply line read by issueCommand is appended here, errors included. authenticate
     * reports the last one.
     */
    protected Vector serverResponse = new Vector();
    protected boolean debugging;

    public Nntp() {
    }

    public Nntp(String hostname) {
        this.hostname = hostname;
    }

    public abstract void connect() throws NntpException;

    public abstract void disconnect();

    /** The three-digit code at the start of a reply. */
    protected int code(String response) throws NntpException {
        try {
            // Shorter than three characters, non-digit or null input all become an NntpException
            // instead of a runtime exception.
            return Integer.parseInt(response.substring(0, 3));
        } catch (RuntimeException e) {
            throw new NntpException("bad reply: " + response);
        }
    }

    /** The text after the code. */
    protected String message(String response) {
        // Skips the code and the space after it. "281 ok" gives "ok", and a bare "281" gives "".
        return response.length() > 4 ? response.substring(4) : "";
    }

    protected void authenticate(String user, String password) throws IOException, NntpException {
        int reply = code(issueCommand("AUTHINFO USER " + user));
        // 381 asks for the password. A server may accept with 281 straight after USER, and then no
        // PASS is sent.
        if (reply == 381) {
            reply = code(issueCommand("AUTHINFO PASS " + password));
        }
        // Codes of 400 and above already throw inside issueCommand, so this catches unexpected
        // replies below 400 other than 281.
        if (reply != 281) {
            throw new NntpException("authentication refused: " + serverResponse.lastElement());
        }
    }

    /** Sends a command and reads its reply line; a code of 400 or more is an NntpException. */
    protected String issueCommand(String command) throws IOException, NntpException {
        writer.write((command + "\r\n").getBytes(StandardCharsets.UTF_8));
        writer.flush();
        String response = reader.readLine();
        if (response == null) {
            throw new NntpException("connection closed");
        }
        debug(response);
        // The reply is recorded before the code check, so error replies are also kept in
        // serverResponse.
        serverResponse.addElement(response);
        // 4xx and 5xx replies are errors.
        if (code(response) >= 400) {
            throw new NntpException(message(response));
        }
        return response;
    }

    protected void debug(String message) {
        if (debugging) {
            System.out.println(message);
        }
    }

    protected void fireNntpConnected() {
        debug("connected to " + hostname);
    }

    protected void fireNntpDisconnected() {
        debug("disconnected from " + hostname);
    }
}
