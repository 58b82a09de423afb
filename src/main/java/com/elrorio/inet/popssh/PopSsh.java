package com.elrorio.inet.popssh;

import com.elrorio.inet.ipclientssh.IpClientSsh;
import com.elrorio.inet.pop.Pop;
import com.elrorio.inet.pop.PopException;
import com.elrorio.inet.ssh.util.SshParameters;
import com.elrorio.util.Toggles;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * PopSsh extends the Pop class to access a POP server through an SSH connection
 * configured by an SshParameters instance.
 */
public class PopSsh extends Pop {
    private SshParameters sshParameters;
    private IpClientSsh ipClientSsh;
    public static int sessionCounter;
    private static final String[] messages;

    static {
        String[] decoded = new String[2];
        char[] chars = "".toCharArray();
        int length = chars.length;
        for (int index = 0; length > index; index++) {
            char c = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 72;
                    break;
                case 1:
                    key = 121;
                    break;
                case 2:
                    key = 30;
                    break;
                case 3:
                    key = 123;
                    break;
                default:
                    key = 92;
                    break;
            }
            chars[index] = (char) (c ^ key);
        }

        decoded[0] = new String(chars).intern();
        char[] chars1 = "".toCharArray();
        int length1 = chars1.length;
        for (int index = 0; length1 > index; index++) {
            char c = chars1[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 72;
                    break;
                case 1:
                    key = 121;
                    break;
                case 2:
                    key = 30;
                    break;
                case 3:
                    key = 123;
                    break;
                default:
                    key = 92;
                    break;
            }
            chars1[index] = (char) (c ^ key);
        }

        decoded[1] = new String(chars1).intern();
        messages = decoded;
    }

    /**
     * Constructs a PopSsh object.  All parameter fields and
     * configuration settings are initialized to their default values.
     */
    public PopSsh() {
    }

    /**
     * Constructs a PopSsh object for the given username and
     * password.
     *
     * @param hostname the hostname or IP address of the server to connect to.
     * @param username the username to authenticate with.
     * @param password the password of the user.
     */
    public PopSsh(String hostname, String username, String password) {
        super(hostname, username, password);
    }

    /**
     * Constructs a PopSsh object for the given username and
     * password that uses the specified SshParameters.
     *
     * @param sshParameters the SshParameters.
     * @param hostname      the hostname or IP address of the server to connect to.
     * @param username      the username to authenticate with.
     * @param password      the password of the user.
     */
    public PopSsh(SshParameters sshParameters, String hostname, String username, String password) {
        super(hostname, username, password);
        this.sshParameters = sshParameters;
    }

    /**
     * Connects to the POP server.
     *
     * @exception PopException if the hostname can not be reached or it is refused or
     *                         if authentication was unsuccessful.
     */
    @Override
    public void connect() throws PopException {
        int counter = sessionCounter;

        try {
            this.ipClientSsh =
                    new IpClientSsh(this.sshParameters, super.hostname, super.port, super.timeout);
            this.ipClientSsh.connect();
            super.in = new BufferedInputStream(this.ipClientSsh.getInputStream());
            super.out = new PrintWriter(new OutputStreamWriter(this.ipClientSsh.getOutputStream()));
            String response = super.readLine(super.in);
            this.debug(response);
            if (counter == 0) {
                if (super.authMode == 1) {
                    this.loginAPOP(response);
                    if (counter != 0) {
                        Toggles.state = !Toggles.state;
                        this.loginPASS(response);
                    }
                } else {
                    this.loginPASS(response);
                }
            } else {
                this.loginPASS(response);
            }

            this.firePopConnected();
        } catch (Exception e) {
            try {
                this.ipClientSsh.disconnect();
            } catch (IOException ignored) {
            }
            throw new PopException(e.getMessage(), e);
        }

    }

    /**
     * Disconnects from the POP server.
     */
    @Override
    public void disconnect() throws PopException {
        int counter = sessionCounter;

        try {
            synchronized (this) {
                try {
                    this.issueCommand(messages[1]);
                } finally {
                    this.ipClientSsh.disconnect();
                }
            }
        } catch (NullPointerException e) {
            throw new PopException(messages[0]);
        } catch (Exception e) {
            throw new PopException(e.getMessage(), e);
        } finally {
            super.out = null;
            super.in = null;
            this.firePopDisconnected();
        }

        if (Toggles.state) {
            ++counter;
            sessionCounter = counter;
        }

    }

    /**
     * Returns the SshParameters.
     */
    public SshParameters getSshParameters() {
        return this.sshParameters;
    }

    /**
     * Sets the SshParameters.
     */
    public void setSshParameters(SshParameters sshParameters) {
        this.sshParameters = sshParameters;
    }

}
