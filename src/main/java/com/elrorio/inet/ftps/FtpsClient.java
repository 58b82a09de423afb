/*
 * Runs the control side of an FTP or FTPS session: the connection is opened plain or TLS from the
 * first byte, can be upgraded later by AUTH, and then carries command lines and replies, with any
 * 4xx or 5xx reply thrown as FtpException. The socket, in and out fields are the shared state, and
 * attach replaces all three together whenever TLS is layered on. For a transfer,
 * openDataConnection sends PASV, reads host and port from the reply and hands them to a
 * PassiveConnector, which opens the data socket (TLS-wrapped once PROT P has set secureData),
 * sends the transfer command and reads its preliminary reply. list follows that path, then closes
 * the data socket and reads the completion reply. If the advertised passive address cannot be
 * reached, the connector retries on the control host and stores it in passiveHost for later
 * transfers.
 */
package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpFile;
import com.elrorio.inet.ftp.FtpFileParser;
import com.elrorio.inet.util.ConnectionParameters;
import com.elrorio.util.IoUtil;
import com.elrorio.util.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

/**
 * The control connection of an FTP or FTPS session: commands, replies, TLS on the control
 * socket and passive data connections (protected when PROT P is in force).
 */
public class FtpsClient {

    /**
     * find() takes the first six comma-separated numbers anywhere in a PASV reply, e.g. "227
     * Entering Passive Mode (10,0,0,5,19,137)".
     */
    private static final Pattern PASSIVE_ADDRESS = Pattern.compile("(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)");

    /**
     * May be null; then the timeout comes from parameters, no linger is set and data connections
     * use no proxy.
     */
    private final Ftps parent;
    private final ConnectionParameters parameters;
    private final SSLContext sslContext;
    /**
     * When null, createSslSocket leaves the context's default cipher suites enabled.
     */
    private final String[] cipherSuites;
    private final Logger logger;
    /**
     * Applied with setSoTimeout to the control socket and to every data socket.
     */
    private final int timeout;
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    /**
     * Set by protectionLevel; decides whether data sockets are wrapped in TLS.
     */
    private boolean secureData;
    /**
     * Once set by a connector's fallback, it replaces the address given in later PASV replies.
     */
    private String passiveHost;
    private FtpsCertificateVerifier verifier;

    private FtpsClient(Ftps parent, ConnectionParameters parameters, SSLContext sslContext, String[] cipherSuites,
        Logger logger) {
        this.parent = parent;
        this.parameters = parameters;
        this.sslContext = sslContext;
        this.cipherSuites = cipherSuites;
        // A null logger becomes one at level OFF, so logging calls need no null checks.
        this.logger = logger != null ? logger : new Logger(Logger.Level.OFF, null);
        this.timeout = parent != null ? parent.getTimeout() : parameters.getConnectionTimeout();
    }

    /**
     * Opens a control connection that is TLS from the start (implicit FTPS) and reads the greeting.
     */
    static FtpsClient openProtected(Ftps parent, ConnectionParameters parameters, SSLContext sslContext,
        String[] cipherSuites, Logger logger) throws FtpException {
        FtpsClient client = new FtpsClient(parent, parameters, sslContext, cipherSuites, logger);
        try {
            // An implicit FTPS server speaks TLS at once, so the socket is wrapped and handshaken
            // before the greeting is read.
            client.attach(parameters.createSocket());
            client.attach(client.startTls(client.socket));
            client.readResponse();
            return client;
        } catch (IOException e) {
            // On any failure the socket is closed before the error is passed on, so a half-open
            // client is never returned.
            client.close();
            throw new FtpException(e.getMessage(), e);
        } catch (FtpException e) {
            client.close();
            throw e;
        }
    }

    /**
     * Opens a plain control connection and reads the greeting.
     */
    public static FtpsClient openPlain(Ftps parent, ConnectionParameters parameters, Logger logger) throws FtpException {
        FtpsClient client = new FtpsClient(parent, parameters, null, null, logger);
        try {
            client.attach(parameters.createSocket());
            client.readResponse();
            return client;
        } catch (IOException e) {
            client.close();
            throw new FtpException(e.getMessage(), e);
        } catch (FtpException e) {
            client.close();
            throw e;
        }
    }

    /**
     * Must follow every socket swap: the streams are fetched again, or after TLS commands would
     * still go to the plain streams.
     */
    private void attach(Socket socket) throws IOException {
        this.socket = socket;
        socket.setSoTimeout(timeout);
        in = socket.getInputStream();
        out = socket.getOutputStream();
    }

    private SSLSocket startTls(Socket plain) throws IOException {
        // True puts the TLS layer in client mode over the already connected socket.
        SSLSocket ssl = (SSLSocket) createSslSocket(this, plain, true);
        ssl.startHandshake();
        // The verifier is consulted only when one is set and does not yet report authorized.
        if (verifier != null && !verifier.authorized()) {
            verifier.verify(ssl.getSession());
        }
        return ssl;
    }

    /**
     * Switches the control connection to TLS with AUTH.
     */
    public void authorize(String mechanism) throws FtpException {
        String reply = command("AUTH " + mechanism);
        // 234 is the reply that accepts AUTH; any other reply that command did not throw on is
        // refused here.
        if (!reply.startsWith("234")) {
            throw new FtpException(reply);
        }
        try {
            // The upgrade happens right after 234 and before any other command, so the next
            // command already goes over TLS.
            attach(startTls(socket));
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    public FtpsCertificateVerifier getFtpsCertificateVerifier() {
        return verifier;
    }

    public void bufferSize() throws FtpException {
        command("PBSZ 0");
    }

    public void protectionLevel(char level) throws FtpException {
        command("PROT " + level);
        // Reached only after PROT succeeded, because command throws on 4xx/5xx; only 'P' turns on
        // TLS for data sockets.
        secureData = level == 'P';
    }

    /**
     * Writes one command line; the reply is read with {@link #readResponse()}.
     */
    public void sendCommand(String command) throws FtpException {
        try {
            // Each command gets a CRLF line ending and is encoded as UTF-8.
            out.write((command + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    /**
     * Reads one reply (all lines of a multi-line reply); a 4xx or 5xx reply is thrown as FtpException.
     */
    public String readResponse() throws FtpException {
        try {
            String line = readLine();
            StringBuilder reply = new StringBuilder(line);
            // A multi-line reply starts with "code-" and ends at the line starting with "code ",
            // e.g. "211-Features" through "211 End".
            if (line.length() > 3 && line.charAt(3) == '-') {
                String end = line.substring(0, 3) + " ";
                do {
                    line = readLine();
                    reply.append('\n').append(line);
                } while (!line.startsWith(end));
            }
            logger.fine(reply.toString());
            // An empty reply counts as '5' and is thrown as an error.
            char kind = reply.length() > 0 ? reply.charAt(0) : '5';
            if (kind == '4' || kind == '5') {
                throw new FtpException(reply.toString());
            }
            return reply.toString();
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        // Reading byte by byte consumes nothing past the newline, so no bytes are left behind when
        // attach swaps the streams; trim drops the '\r'.
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b == -1) {
                throw new IOException("connection closed by " + parameters);
            }
            line.write(b);
        }
        return new String(line.toByteArray(), StandardCharsets.UTF_8).trim();
    }

    /**
     * Sends a command and reads one reply.
     */
    public String command(String command) throws FtpException {
        sendCommand(command);
        return readResponse();
    }

    /**
     * PWD: the path between the quotes of the 257 reply.
     */
    public String currentDir() throws FtpException {
        String reply = command("PWD");
        int first = reply.indexOf('"');
        int last = reply.lastIndexOf('"');
        // For `257 "/pub" is current` this yields /pub; with no quoted part it returns the text
        // after the three-digit code and space.
        return first >= 0 && last > first ? reply.substring(first + 1, last) : reply.substring(4);
    }

    /**
     * PASV, then the data connection for the command (protected when PROT P is in force); the
     * command's preliminary reply has been read.
     */
    public Socket openDataConnection(String command) throws FtpException {
        String reply = command("PASV");
        Matcher address = PASSIVE_ADDRESS.matcher(reply);
        if (!address.find()) {
            throw new FtpException(reply);
        }
        String host = passiveHost != null ? passiveHost
            : address.group(1) + "." + address.group(2) + "." + address.group(3) + "." + address.group(4);
        // The last two numbers are the port's high and low byte: 19,137 gives 19*256+137 = 5001.
        int port = Integer.parseInt(address.group(5)) * 256 + Integer.parseInt(address.group(6));
        DataConnector connector;
        // Data connections go through the parent's proxy only when it has a proxy host name.
        if (parent != null && parent.getProxyHostname() != null) {
            // The control host is passed as the fallback; false means the command is sent before
            // the data socket is opened.
            connector = new PassiveConnector(this, this, host, parameters.getHost(), port, timeout, secureData, false,
                parent.getProxyHostname(), parent.getProxyPort(), parent.getProxyType(), parent.getProxyUsername(),
                parent.getProxyPassword());
        } else {
            connector = new PassiveConnector(this, this, host, parameters.getHost(), port, timeout, secureData, false);
        }
        // The returned socket is ready for data, and the command's preliminary reply has already
        // been read.
        return connector.openConnection(command);
    }

    /**
     * LIST over a data connection, parsed by the parser; "." and ".." are left out.
     */
    public Enumeration list(FtpFileParser parser) throws FtpException {
        Vector files = new Vector();
        // Sends LIST; only the "." and ".." entries are filtered out, in the order the parser
        // returns them.
        Socket data = openDataConnection("LIST");
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(data.getInputStream(), StandardCharsets.UTF_8));
            for (Enumeration e = parser.parse(reader); e.hasMoreElements(); ) {
                FtpFile file = (FtpFile) e.nextElement();
                if (!".".equals(file.getFilename()) && !"..".equals(file.getFilename())) {
                    files.addElement(file);
                }
            }
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        } finally {
            // The data socket is closed whether parsing succeeds or fails.
            IoUtil.closeQuietly(data);
        }
        // Reads the completion reply after the data socket is closed; left unread, it would be
        // taken as the reply to the next command.
        readResponse();
        return files.elements();
    }

    public void close() {
        // The streams are not cleared, but isOpen turns false because socket is null.
        IoUtil.closeQuietly(socket);
        socket = null;
    }

    public boolean isOpen() {
        return socket != null && !socket.isClosed();
    }

    /**
     * The TLS socket takes the control connection's host and port and closes the wrapped socket
     * when it is itself closed.
     */
    static Socket createSslSocket(FtpsClient client, Socket socket, boolean clientMode) throws IOException {
        socket.setSoTimeout(client.timeout);
        SSLSocket ssl = (SSLSocket) client.sslContext.getSocketFactory().createSocket(socket,
            client.parameters.getHost(), client.parameters.getPort(), true);
        ssl.setUseClientMode(clientMode);
        if (client.cipherSuites != null) {
            ssl.setEnabledCipherSuites(client.cipherSuites);
        }
        return ssl;
    }

    static void prepareDataSocket(FtpsClient client, Socket socket) throws IOException {
        socket.setSoTimeout(client.timeout);
        // A negative linger, including the -1 used without a parent, leaves SO_LINGER unchanged.
        int linger = client.parent != null ? client.parent.getLinger() : -1;
        if (linger >= 0) {
            socket.setSoLinger(true, linger);
        }
    }

    // Data socket buffer sizes: 0 keeps the system default.
    static int getSendBufferSize(FtpsClient client) {
        return 0;
    }

    static int getReceiveBufferSize(FtpsClient client) {
        return 0;
    }

    static Logger getLogger(FtpsClient client) {
        return client.logger;
    }

    static void setPassiveHost(FtpsClient client, String host) {
        client.passiveHost = host;
    }

    /**
     * Opens the data connection of one transfer command.
     */
    interface DataConnector {

        Socket openConnection(String command) throws FtpException;

        void close();
    }

    /**
     * Opens one passive data socket and orders the transfer command around the connect.
     */
    static class PassiveConnector implements DataConnector {
        private String fallbackHost;
        private ConnectionParameters connectionParameters;
        private final boolean secure;
        private FtpsClient client;
        private boolean connectBeforeCommand = false;
        /**
         * owner supplies streams, timeout, TLS settings and logger; client receives the fallback
         * passive host.
         */
        final FtpsClient owner;


        public PassiveConnector(FtpsClient owner, FtpsClient client, String host, String actualHost, int port, int timeout, boolean secure, boolean connectBeforeCommand) {
            this.owner = owner;
            this.client = client;
            connectionParameters = new ConnectionParameters(host, port, timeout);
            this.secure = secure;
            fallbackHost = actualHost;
            this.connectBeforeCommand = connectBeforeCommand;
        }

        public PassiveConnector(FtpsClient owner, FtpsClient client, String host, String actualHost, int port, int timeout, boolean secure, boolean connectBeforeCommand, String proxyHost, int proxyPort, String proxyType, String proxyUser, String proxyPwd) {
            this.owner = owner;
            this.client = client;
            connectionParameters = new ConnectionParameters(host, port, timeout, proxyHost, proxyPort, proxyType, proxyUser, proxyPwd);
            this.secure = secure;
            fallbackHost = actualHost;
            this.connectBeforeCommand = connectBeforeCommand;
        }

        public Socket openConnection(String command) throws FtpException {
            Socket socket = null;
            boolean sent = false;
            try {
                // When false the command goes out first and the connect follows; when true the
                // socket is connected and handshaken before the command is sent.
                if (!connectBeforeCommand) {
                    owner.sendCommand(command);
                    sent = true;
                }
                socket = openSocket();
                if (secure) {
                    socket = FtpsClient.createSslSocket(owner, socket, true);
                    ((SSLSocket) socket).startHandshake();
                }
                FtpsClient.prepareDataSocket(owner, socket);
                if (connectBeforeCommand) {
                    owner.sendCommand(command);
                    sent = true;
                }
                return socket;
            } catch (Exception exception) {
                // Any failure while connecting or handshaking closes the partly opened socket.
                IoUtil.closeQuietly(socket);
                throw new FtpException(exception.getMessage(), exception);
            } finally {
                // a reply is awaited only for a command that was sent; a refusal closes the data socket
                if (sent) {
                    try {
                        // The reply is read in finally, so an exception thrown here replaces an
                        // earlier one from the try block.
                        owner.readResponse();
                    } catch (FtpException e) {
                        IoUtil.closeQuietly(socket);
                        throw e;
                    }
                }
            }
        }

        /**
         * Tries the host from the PASV reply; if that fails, it retries once on the control host.
         */
        private Socket openSocket() throws FtpException {
            try {
                connectionParameters.setSendBuffer(FtpsClient.getSendBufferSize(owner));
                connectionParameters.setReceiveBuffer(FtpsClient.getReceiveBufferSize(owner));
                return connectionParameters.createSocket();
            } catch (IOException e) {
                String host = connectionParameters.getHost();
                // When the failing host already is the control host there is nothing to retry, so
                // the error is thrown.
                if (host.equals(fallbackHost)) throw new FtpException(lookupStrings[0] + connectionParameters.getHost(), e);
                FtpsClient.getLogger(owner).fine(lookupStrings[0] + connectionParameters.getHost() + lookupStrings[1] + fallbackHost);
                // Storing the fallback makes later openDataConnection calls skip the address from
                // the PASV reply.
                FtpsClient.setPassiveHost(client, fallbackHost);
                try {
                    // Moves to connection parameters for the fallback host, with the buffer sizes
                    // set again as on the first attempt.
                    connectionParameters = connectionParameters.withHost(fallbackHost);
                    connectionParameters.setSendBuffer(FtpsClient.getSendBufferSize(owner));
                    connectionParameters.setReceiveBuffer(FtpsClient.getReceiveBufferSize(owner));
                    return connectionParameters.createSocket();
                } catch (Exception exception) {
                    // The message comes from the retry failure, while the cause is the first
                    // connect failure.
                    throw new FtpException(exception.getMessage(), e);
                }
            }
        }

        /**
         * Nothing to release: the socket returned by openConnection belongs to the caller.
         */
        public void close() {
        }

        public void setConnectBeforeCommand(boolean connectBeforeCommand) {
            this.connectBeforeCommand = connectBeforeCommand;
        }

        /**
         * Text placed before the passive host, and between it and the fallback host, in
         * openSocket's error and log messages.
         */
        private static final String[] lookupStrings;

        static {
            String[] strings = new String[2];
            char[] chars = "".toCharArray();
            for (int i = 0; chars.length > i; i++) chars[i] = (char) (chars[i] ^ xorKey(i % 5));
            strings[0] = new String(chars).intern();
            chars = "".toCharArray();
            for (int i = 0; chars.length > i; i++) chars[i] = (char) (chars[i] ^ xorKey(i % 5));
            strings[1] = new String(chars).intern();
            lookupStrings = strings;
        }

        private static int xorKey(int position) {
            switch (position) {
                case 0:
                    return 17;
                case 1:
                    return 123;
                case 2:
                    return 86;
                case 3:
                    return 58;
                default:
                    return 109;
            }
        }
    }
}
