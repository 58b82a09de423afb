/*
 * Holds the host, port, user name and password of an SSH login in final fields. The copy
 * constructor takes all four from another instance.
 */
package com.elrorio.inet.ssh.util;

/**
 * Host, port and password login of an SSH server.
 */
public class SshParameters {

    private final String host;
    private final int port;
    private final String user;
    private final String password;

    public SshParameters(SshParameters other) {
        this(other.host, other.port, other.user, other.password);
    }

    /**
     * No value is checked: nulls, empty strings and any port number are stored as given.
     */
    public SshParameters(String host, int port, String user, String password) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
