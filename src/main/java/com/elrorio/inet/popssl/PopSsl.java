package com.elrorio.inet.popssl;

import com.elrorio.inet.ipclient.IpClient;
import com.elrorio.inet.ipclientssl.IpClientSsl;
import com.elrorio.inet.ipclientssl.SecureSocket;
import com.elrorio.inet.pop.Pop;
import com.elrorio.inet.pop.PopException;
import com.elrorio.util.IoUtil;
import com.elrorio.util.Toggles;

import java.io.BufferedInputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.net.ssl.SSLContext;

/**
 * <p>PopSsl implements a POP connection through an SSL or TLS tunnel.  Additionally, this class allows you to
 * authenticate the server and present credentials to authenticate yourself to the server.</p>
 *
 * <p>PopSsl supports two connection types: Implicit SSL and STARTTLS.</p>
 *
 * <p>Implicit SSL connections negotiate an SSL tunnel immediately after connecting to the server.
 * Port 995 is the default port.  Implicit SSL is the default connection type and may be specifically
 * selected by setting <i>PopSsl.IMPLICIT_SSL</i> using the setConnectionType() method.</p>
 *
 * <p>If <i>PopSsl.STARTTLS</i> is selected, the client connects to the server on the selected port,
 * reads the server's greeting and then negotiates TLS before logging in.</p>
 *
 * <p>An SSLContext may be specified in the setSSLContext() method to control SSL negotiation.</p>
 *
 * <p>The setClient* methods are used to specify any required client credentials in the event of a
 * client-authenticated SSL tunnel.</p>
 */
public class PopSsl extends Pop {
    private IpClient ipClient = null;
    private SSLContext sslContext = null;

    private String clientCertificate = null;
    private String clientKey = null;
    private String clientCertificateChain = null;

    private String serverCertificate = null;
    private String serverKey = null;
    private String serverCertificateChain = null;

    private int connectionType = IMPLICIT_SSL;

    private final static int defaultProxyPort = 1080;
    private final static String defaultProxyType;

    private String proxyHost = null;
    private int proxyPort = defaultProxyPort;
    private String proxyUser = null;
    private String proxyPassword = null;
    private String proxyType = defaultProxyType;
    public static final int IMPLICIT_SSL = 0;
    public static final int STARTTLS = 1;
    public static final int DEFAULT_PORT = 995;
    public static int sessionCounter;
    private static final String[] messages;

    static {
        String[] decoded = new String[3];
        char[] chars = "".toCharArray();
        int length = chars.length;
        for (int index = 0; length > index; index++) {
            char c = chars[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 116;
                    break;
                case 1:
                    key = 68;
                    break;
                case 2:
                    key = 55;
                    break;
                case 3:
                    key = 86;
                    break;
                default:
                    key = 115;
                    break;
            }
            chars[index] = (char) (c ^ key);
        }

        defaultProxyType = new String(chars).intern();
        char[] chars1 = "".toCharArray();
        int length1 = chars1.length;
        for (int index = 0; length1 > index; index++) {
            char c = chars1[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 116;
                    break;
                case 1:
                    key = 68;
                    break;
                case 2:
                    key = 55;
                    break;
                case 3:
                    key = 86;
                    break;
                default:
                    key = 115;
                    break;
            }
            chars1[index] = (char) (c ^ key);
        }

        decoded[0] = new String(chars1).intern();
        char[] chars2 = "".toCharArray();
        int length2 = chars2.length;
        for (int index = 0; length2 > index; index++) {
            char c = chars2[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 116;
                    break;
                case 1:
                    key = 68;
                    break;
                case 2:
                    key = 55;
                    break;
                case 3:
                    key = 86;
                    break;
                default:
                    key = 115;
                    break;
            }
            chars2[index] = (char) (c ^ key);
        }

        decoded[1] = new String(chars2).intern();
        char[] chars3 = "".toCharArray();
        int length3 = chars3.length;
        for (int index = 0; length3 > index; index++) {
            char c = chars3[index];
            int key;
            switch (index % 5) {
                case 0:
                    key = 116;
                    break;
                case 1:
                    key = 68;
                    break;
                case 2:
                    key = 55;
                    break;
                case 3:
                    key = 86;
                    break;
                default:
                    key = 115;
                    break;
            }
            chars3[index] = (char) (c ^ key);
        }

        decoded[2] = new String(chars3).intern();
        messages = decoded;
    }

    /**
     * Constructs a new PopSsl object for the given hostname, username and password.
     * All other parameters are set to their defaults.
     *
     * @param hostname the hostname or IP address of the POP server to connect to.
     * @param username the username to authenticate with.
     * @param password the password of the user.
     */
    public PopSsl(String hostname, String username, String password) {
        this(hostname, DEFAULT_PORT, username, password);
    }

    /**
     * Constructs a new PopSsl object for the given hostname, port, username and password.
     * All other parameters are set to their defaults.
     *
     * @param hostname the hostname or IP address of the POP server to connect to.
     * @param port     the port of the POP server.
     * @param username the username to authenticate with.
     * @param password the password of the user.
     */
    public PopSsl(String hostname, int port, String username, String password) {
        super(hostname, username, password);
        int counter = sessionCounter;
        this.setPort(port);
        if (Toggles.state) {
            ++counter;
            sessionCounter = counter;
        }
    }

    /**
     * Sets the names of the files containing the client certificate and client key
     * for client-authenticated SSL connections.
     *
     * @param clientCertificate the name of the client certificate file.
     * @param clientKey         the name of the client key file.
     */
    public void setClientCertificates(String clientCertificate, String clientKey) {
        this.clientCertificate = clientCertificate;
        this.clientKey = clientKey;
    }

    /**
     * Sets the names of the client's certificate, key and certificate chain files
     * for client-authenticated SSL connections.
     *
     * @param clientCertificate      the name of the client certificate file.
     * @param clientKey              the name of the client key file.
     * @param clientCertificateChain the name of the client certificate chain file.
     */

    public void setClientCertificates(String clientCertificate, String clientKey, String clientCertificateChain) {
        this.clientCertificate = clientCertificate;
        this.clientKey = clientKey;
        this.clientCertificateChain = clientCertificateChain;
    }

    /**
     * Selects the connection type, either PopSsl.IMPLICIT_SSL or PopSsl.STARTTLS.
     *
     * @param connectionType the type of connection.
     */
    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }

    /**
     * Returns the type of connection, either PopSsl.IMPLICIT_SSL or PopSsl.STARTTLS.
     */
    public int getConnectionType() {
        return this.connectionType;
    }

    /**
     * Sets an SSLContext used for SSL negotiation.
     *
     * @see SSLContext
     */
    public void setSSLContext(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    /**
     * Sets the server certificate files that PopSsl will use to validate the SSL connection.
     * They are only applied when both are set.
     *
     * @param serverCertificate the server certificate to authenticate server against.
     * @param serverKey         the server key file.
     */
    public void setServerCertificates(String serverCertificate, String serverKey) {
        this.serverCertificate = serverCertificate;
        this.serverKey = serverKey;
    }

    /**
     * Sets the server certificate files that PopSsl will use to validate the SSL connection.
     * They are only applied when certificate and key are both set.
     *
     * @param serverCertificate      the server certificate to authenticate server against.
     * @param serverKey              the server key file.
     * @param serverCertificateChain the name of the server certificate chain file.
     */
    public void setServerCertificates(String serverCertificate, String serverKey, String serverCertificateChain) {
        this.serverCertificate = serverCertificate;
        this.serverKey = serverKey;
        this.serverCertificateChain = serverCertificateChain;
    }

    @Override
    public void setProxyAuthentication(final String proxyUser, final String proxyPassword) {
        this.proxyUser = proxyUser;
        this.proxyPassword = proxyPassword;
    }

    @Override
    public void setProxyHost(final String proxyHost, final int proxyPort) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
    }

    @Override
    public void setProxyType(final String proxyType) {
        this.proxyType = proxyType;
    }

    @Override
    public void clearProxySettings() {
        setProxyAuthentication(null, null);
        setProxyHost(null, defaultProxyPort);
        setProxyType(defaultProxyType);
    }

    /**
     * <p>Connects to the server and, depending on the selected connection type, negotiates SSL,
     * then logs in. Socket I/O will occur through the SSL tunnel if configured.</p>
     *
     * <p>The read timeout ({@link IpClient#setReadTimeout}) is applied to the socket before connecting.</p>
     *
     * @throws PopException if the hostname can not be reached or it is refused or
     *                      if authentication was unsuccessful.
     */
    @Override
    public void connect() throws PopException {
        int counter = sessionCounter;

        try {
            PopSsl client = this;
            connected:
            {
                if (counter == 0) {
                    if (client.connectionType == IMPLICIT_SSL) {
                        this.ipClient = new IpClientSsl(super.hostname, super.port, super.connectTimeout, this.sslContext);
                        String value = this.proxyHost;
                        if (counter == 0) {
                            if (value != null) {
                                this.ipClient.setProxyHost(this.proxyHost, this.proxyPort);
                                this.ipClient.setProxyAuthentication(this.proxyUser, this.proxyPassword);
                                this.ipClient.setProxyType(this.proxyType);
                            }
                            value = this.serverCertificate;
                        }

                        PopSsl target;
                        clientSetup:
                        {
                            serverSetup:
                            {
                                if (counter == 0) {
                                    if (value != null) {
                                        value = this.serverKey;
                                        if (counter != 0) {
                                            break serverSetup;
                                        }

                                        if (value != null) {
                                            ((IpClientSsl) this.ipClient)
                                                    .setServerCertificates(
                                                            this.serverCertificate, this.serverKey, this.serverCertificateChain);
                                        }
                                    }

                                    target = this;
                                    if (counter != 0) {
                                        break clientSetup;
                                    }

                                    value = target.clientCertificate;
                                }
                            }

                            if (value != null) {
                                target = this;
                                if (counter == 0) {
                                    if (target.clientKey != null) {
                                        ((IpClientSsl) this.ipClient)
                                                .setClientCertificates(
                                                        this.clientCertificate, this.clientKey, this.clientCertificateChain);
                                    }
                                    this.ipClient.setReadTimeout(super.readTimeout);
                                    target = this;
                                }
                            } else {
                                this.ipClient.setReadTimeout(super.readTimeout);
                                target = this;
                            }
                        }

                        target.ipClient.connect();
                        if (counter == 0) {
                            break connected;
                        }
                        Toggles.state = !Toggles.state;
                    }

                    this.ipClient = new IpClient(super.hostname, super.port, super.connectTimeout);
                    client = this;
                }

                if (counter == 0) {
                    if (client.proxyHost != null) {
                        this.ipClient.setProxyHost(this.proxyHost, this.proxyPort);
                        this.ipClient.setProxyAuthentication(this.proxyUser, this.proxyPassword);
                        this.ipClient.setProxyType(this.proxyType);
                    }

                    this.ipClient.setReadTimeout(super.readTimeout);
                    client = this;
                }

                client.ipClient.connect();
            }

            super.in = new BufferedInputStream(this.ipClient.getInputStream());
            super.out = new PrintWriter(new OutputStreamWriter(this.ipClient.getOutputStream()));
            String response = super.readLine(super.in);
            this.debug(response);
            int mode = this.connectionType;
            int expected = STARTTLS;
            PopSsl session;
            if (counter == 0) {
                if (mode == expected) {
                    this.issueCommand(messages[0]);
                    SecureSocket secureSocket = new SecureSocket(this.ipClient.getSocket(), this.sslContext);
                    String value = this.serverCertificate;
                    PopSsl target;
                    outputSetup:
                    {
                        clientSetup:
                        {
                            if (counter == 0) {
                                if (value != null) {
                                    value = this.serverKey;
                                    if (counter != 0) {
                                        break clientSetup;
                                    }

                                    if (value != null) {
                                        secureSocket.setServerCertificates(
                                                this.serverCertificate, this.serverKey, this.serverCertificateChain);
                                    }
                                }

                                target = this;
                                if (counter != 0) {
                                    break outputSetup;
                                }

                                value = target.clientCertificate;
                            }
                        }

                        if (value != null) {
                            target = this;
                            if (counter != 0) {
                                break outputSetup;
                            }

                            if (target.clientKey != null) {
                                secureSocket.setClientCertificates(
                                        this.clientCertificate, this.clientKey, this.clientCertificateChain);
                            }
                        }

                        this.ipClient.setSocket(secureSocket.getSocket());
                        super.in = new BufferedInputStream(this.ipClient.getInputStream());
                        target = this;
                    }

                    target.out = new PrintWriter(new OutputStreamWriter(this.ipClient.getOutputStream()));
                }

                session = this;
                if (counter != 0) {
                    session.loginPASS(response);
                    this.firePopConnected();
                    return;
                }

                mode = session.authMode;
                expected = 1;
            }

            if (mode == expected) {
                this.loginAPOP(response);
                if (counter != 0) {
                    session = this;
                    session.loginPASS(response);
                }
            } else {
                session = this;
                session.loginPASS(response);
            }

            this.firePopConnected();
        } catch (Exception e) {
            IoUtil.closeQuietly(this.ipClient.getSocket());
            throw new PopException(e.getMessage(), e);
        }
    }

    /**
     * Disconnects from the POP server.
     */
    @Override
    public void disconnect() throws PopException {
        try {
            synchronized (this) {
                try {
                    this.issueCommand(messages[1]);
                } finally {
                    this.ipClient.disconnect();
                }
            }
        } catch (NullPointerException e) {
            throw new PopException(messages[2]);
        } catch (Exception e) {
            throw new PopException(e.getMessage(), e);
        } finally {
            super.out = null;
            super.in = null;
            this.firePopDisconnected();
        }

    }
}
