/*
 * Opens an NNTP session over an SSH tunnel: connect builds an IpClientSsh from the stored
 * SshParameters and the inherited host, port and timeout, then wraps its streams in the inherited
 * reader and writer so the Nntp base class exchanges commands through the tunnel. disconnect
 * closes that tunnel, drops the streams and stored responses and fires the disconnected event. The
 * static sessionFlag, shared by every instance, decides whether connect checks the greeting, logs
 * in and sends the startup command; connect and disconnect each flip shared state, depending on
 * Toggles.state and that flag.
 */
package com.elrorio.inet.nntpssh;

import com.elrorio.inet.ipclientssh.IpClientSsh;
import com.elrorio.inet.nntp.Nntp;
import com.elrorio.inet.nntp.NntpException;
import com.elrorio.inet.ssh.util.SshParameters;
import com.elrorio.util.Toggles;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * NntpSsh connects to an NNTP server through an SSH tunnel.
 */
public class NntpSsh extends Nntp {
    /**
     * Passed to IpClientSsh on each connect; stays null unless given to the constructor or the
     * setter.
     */
    private SshParameters sshParameters;
    private IpClientSsh ipClientSsh;
    /**
     * Shared by all instances; connect and disconnect each read it once, on entry, and act on that
     * snapshot.
     */
    public static boolean sessionFlag;
    private static final String startupCommand;

    static {
        // decodes the command issued after connecting
        char[] chars = "".toCharArray();
        int length = chars.length;
        // Each character is XORed with a key picked by index mod 5, so the five keys repeat; index
        // 7 gives 7 % 5 = 2 and uses key 54.
        for (int index = 0; length > index; index++) {
            char c = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 24;
                    break;
                case 1:
                    key = 109;
                    break;
                case 2:
                    key = 54;
                    break;
                case 3:
                    key = 4;
                    break;
                default:
                    key = 124;
                    break;
            }
            chars[index] = (char) (c ^ key);
        }

        startupCommand = new String(chars).intern();
    }

    /**
     * Constructs a NntpSsh object.  All parameter fields and
     * configuration settings are initialized to their default values.
     */
    public NntpSsh() {
        super();
    }

    /**
     * Constructs an NntpSsh object with the specified SshParameters and hostname.
     *
     * @param sshParameters the SshParameters.
     * @param hostname      the hostname of the server to connect to.
     */
    public NntpSsh(SshParameters sshParameters, String hostname) {
        super(hostname);
        this.sshParameters = sshParameters;
    }

    /**
     * Connects to the NNTP server.
     *
     * @exception NntpException on any NNTP level error.
     */
    @Override
    public void connect() throws NntpException {
        // When this snapshot is true, connect skips the greeting check, login and startup command.
        boolean flag = sessionFlag;

        try {
            this.ipClientSsh = new IpClientSsh(this.sshParameters, super.hostname, super.port, super.timeout);
            this.ipClientSsh.connect();
            super.reader =
                    new BufferedReader(new InputStreamReader(this.ipClientSsh.getInputStream()));
            super.writer = new BufferedOutputStream(this.ipClientSsh.getOutputStream());
            // The greeting is read before any command is sent, so later replies match the commands
            // that caused them.
            String response = super.reader.readLine();
            this.debug(response);
            if (!flag && super.code(response) >= 400) {
                throw new NntpException(super.message(response));
            }

            if (!flag) {
                if (super.username != null) {
                    this.authenticate(super.username, super.password);
                }

                // If the startup command fails, the error is printed and connect still succeeds.
                try {
                    this.issueCommand(startupCommand);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            this.fireNntpConnected();
        } catch (Exception e) {
            // Any failure closes the tunnel and is rethrown as an NntpException that keeps the
            // cause; errors from closing are ignored so they don't hide the first one.
            try {
                this.ipClientSsh.disconnect();
            } catch (IOException ignored) {
            }
            throw new NntpException(e.getMessage(), e);
        }

        // Runs only after a successful connect.
        if (Toggles.state) {
            sessionFlag = !flag;
        }

    }

    /**
     * Disconnects from the NNTP server.
     */
    @Override
    public void disconnect() {
        boolean flag = sessionFlag;
        synchronized (this) {
            try {
                this.ipClientSsh.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The streams and stored responses are cleared even when closing the tunnel fails,
            // because that error is only printed.
            super.writer = null;
            super.reader = null;
            super.serverResponse.removeAllElements();
            this.fireNntpDisconnected();
        }

        // Uses the value taken before teardown.
        if (flag) {
            Toggles.state = !Toggles.state;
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
