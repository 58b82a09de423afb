package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.util.ConnectionParameters;

import java.io.IOException;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

class FtpsClient$PassiveConnector implements FtpsClient$DataConnector {
    private String fallbackHost;
    private ConnectionParameters connectionParameters;
    private final boolean secure;
    private FtpsClient client;
    private boolean connectBeforeCommand = false;
    final FtpsClient owner;


    public FtpsClient$PassiveConnector(FtpsClient owner, FtpsClient outer, String host, String actualHost, int port, int timeout, boolean secure, boolean connectBeforeCommand) {
        this.owner = owner;
        this.client = outer;
        connectionParameters = new ConnectionParameters(host, port, timeout);
        this.secure = secure;
        fallbackHost = actualHost;
        this.connectBeforeCommand = connectBeforeCommand;
    }

    public FtpsClient$PassiveConnector(FtpsClient owner, FtpsClient client, String host, String actualHost, int port, int timeout, boolean secure, boolean connectBeforeCommand, String proxyHost, int proxyPort, String proxyName, String proxyUser, String proxyPwd) {
        this.owner = owner;
        this.client = client;
        connectionParameters = new ConnectionParameters(host, port, timeout, proxyHost, proxyPort, proxyName, proxyUser, proxyPwd);
        this.secure = secure;
        fallbackHost = actualHost;
        this.connectBeforeCommand = connectBeforeCommand;
    }

    public Socket openConnection(String string) throws FtpException {
        try {
            if (!connectBeforeCommand) {
                owner.sendCommand(string);
            }
            Socket socket = openSocket();
            if (secure) {
                socket = FtpsClient.createSslSocket(owner, socket, true);
                ((SSLSocket) socket).startHandshake();
            }
            FtpsClient.prepareDataSocket(owner, socket);
            if (connectBeforeCommand) {
                owner.sendCommand(string);
            }
            Socket dataSocket = socket;
            return dataSocket;
        } catch (Exception exception) {
            throw new FtpException(exception.getMessage(), exception);
        } finally {
            owner.readResponse();
        }
    }

    private Socket openSocket() throws FtpException {
        try {
            connectionParameters.setSendBuffer(FtpsClient.getSendBufferSize(owner));
            connectionParameters.setReceiveBuffer(FtpsClient.getReceiveBufferSize(owner));
            return connectionParameters.createSocket();
        } catch (IOException e) {
            String host = connectionParameters.getHost();
            if (host.equals(fallbackHost)) throw new FtpException(lookupStrings[0] + connectionParameters.getHost(), e);
            FtpsClient.getLogger(owner).fine(lookupStrings[0] + connectionParameters.getHost() + lookupStrings[1] + fallbackHost);
            FtpsClient.setPassiveHost(client, fallbackHost);
            try {
                connectionParameters = new ConnectionParameters(fallbackHost, connectionParameters.getPort(), connectionParameters.getConnectionTimeout());
                connectionParameters.setSendBuffer(FtpsClient.getSendBufferSize(owner));
                connectionParameters.setReceiveBuffer(FtpsClient.getReceiveBufferSize(owner));
                return connectionParameters.createSocket();
            } catch (Exception exception) {
                throw new FtpException(exception.getMessage(), e);
            }
        }
    }

    public void close() {
    }

    public void setConnectBeforeCommand(boolean connectBeforeCommand) {
        this.connectBeforeCommand = connectBeforeCommand;
    }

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
