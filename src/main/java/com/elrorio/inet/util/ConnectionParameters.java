/*
 * Stores connection settings, fixed at construction apart from the two buffer sizes, and turns
 * them into a connected Socket in createSocket. With a non-empty proxy host the work goes to
 * TimedSocket.getSocket with the proxy settings; otherwise a plain Socket is made, given its
 * buffer sizes and connected with the timeout.
 */
package com.elrorio.inet.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Where and how to open a TCP connection: host, port, connect timeout (ms, 0 = none),
 * an optional proxy and socket buffer sizes (0 = system default).
 */
public class ConnectionParameters {

    private final String host;
    private final int port;
    private final int connectionTimeout;
    private final String proxyHost;
    private final int proxyPort;
    private final String proxyType;
    private final String proxyUser;
    private final String proxyPassword;
    /**
     * Only these two fields can change after construction; they start at 0 and withHost does not
     * carry them over, so a derived instance uses system defaults.
     */
    private int sendBuffer;
    private int receiveBuffer;

    public ConnectionParameters(String host, int port) {
        this(host, port, 0);
    }

    public ConnectionParameters(String host, int port, int timeout) {
        // A null proxy host makes createSocket connect directly.
        this(host, port, timeout, null, 0, null, null, null);
    }

    public ConnectionParameters(String host, int port, int timeout, String proxyHost, int proxyPort,
            String proxyType, String proxyUser, String proxyPassword) {
        this.host = host;
        this.port = port;
        this.connectionTimeout = timeout;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyType = proxyType;
        this.proxyUser = proxyUser;
        this.proxyPassword = proxyPassword;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    /**
     * The same parameters for another host: port, timeout and proxy are kept.
     */
    public ConnectionParameters withHost(String otherHost) {
        return new ConnectionParameters(otherHost, port, connectionTimeout, proxyHost, proxyPort, proxyType, proxyUser,
            proxyPassword);
    }

    public void setSendBuffer(int size) {
        sendBuffer = size;
    }

    public void setReceiveBuffer(int size) {
        receiveBuffer = size;
    }

    /**
     * Opens a socket connected to the host, through the proxy when a proxy host is set.
     */
    public Socket createSocket() throws IOException {
        Socket socket;
        // An empty proxy host counts as no proxy, the same as null.
        if (proxyHost != null && proxyHost.length() > 0) {
            // On the proxy path the send and receive buffer sizes set here are not applied.
            socket = TimedSocket.getSocket(host, port, connectionTimeout, proxyHost, proxyPort,
                proxyUser, proxyPassword, proxyType);
        } else {
            socket = new Socket();
            // Sizes are set before connect, since a receive buffer size only affects the TCP
            // window advertised at connection setup when set beforehand.
            if (sendBuffer > 0) {
                socket.setSendBufferSize(sendBuffer);
            }
            if (receiveBuffer > 0) {
                socket.setReceiveBufferSize(receiveBuffer);
            }
            // A timeout of 0 makes connect wait without limit; when a positive timeout runs out,
            // connect throws SocketTimeoutException.
            socket.connect(new InetSocketAddress(host, port), connectionTimeout);
        }
        return socket;
    }

    @Override public String toString() {
        // Shows only the target; proxy settings are left out.
        return host + ":" + port;
    }
}
