package com.elrorio.inet.ftp;

import com.elrorio.inet.ftps.Ftps;
import com.elrorio.inet.ftps.FtpsClient;
import com.elrorio.inet.util.ConnectionParameters;

import java.util.Enumeration;

/**
 * A plain FTP session, as Fxp drives it: connect and log in, directory commands, listings and
 * raw commands. It runs on the control and data connection code of Ftps.
 */
public class Ftp {

    private final String hostname;
    private final String username;
    private final String password;
    /**
     * The standard FTP control port; setPort takes effect only if called before connect.
     */
    private int port = 21;
    private FtpsClient client;

    public Ftp(String hostname, String username, String password) {
        this.hostname = hostname;
        this.username = username;
        this.password = password;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public boolean isConnected() {
        return client != null && client.isOpen();
    }

    /**
     * Connects over plain TCP, reads the greeting and logs in.
     */
    public void connect() throws FtpException {
        Ftps.DefaultStrategy strategy = new Ftps.DefaultStrategy();
        // Passes no SSL context, cipher suites or logger, so the control connection stays plain.
        FtpsClient opened = strategy.createClient(null, new ConnectionParameters(hostname, port, 0), null, null, null);
        // A failed login closes the new connection; client is assigned only after login succeeds.
        try {
            strategy.authenticate(opened, username, password, null);
        } catch (FtpException e) {
            opened.close();
            throw e;
        }
        client = opened;
    }

    public String getDir() throws FtpException {
        return client().currentDir();
    }

    public void setDir(String dir) throws FtpException {
        client().command("CWD " + dir);
    }

    public void makeDir(String dir) throws FtpException {
        client().command("MKD " + dir);
    }

    /**
     * LIST of the current directory, parsed by a UnixParser, without "." and "..".
     */
    public Enumeration getDirListing() throws FtpException {
        // A new UnixParser is made on every call; Ftp offers no way to set another parser.
        FtpFileParser parser = new UnixParser();
        return client().list(parser);
    }

    /**
     * Sends a command and reads replies until one that is not preliminary (1xx); a 4xx or 5xx reply
     * is thrown as FtpException.
     */
    public String issueCommand(String command) throws FtpException {
        client().sendCommand(command);
        String reply = client().readResponse();
        // Preliminary 1xx replies are skipped, so 150 followed by 226 returns the 226.
        while (reply.startsWith("1")) {
            reply = client().readResponse();
        }
        return reply;
    }

    /**
     * Any call before connect throws FtpException naming the host.
     */
    private FtpsClient client() throws FtpException {
        if (client == null) {
            throw new FtpException("not connected to " + hostname);
        }
        return client;
    }
}
