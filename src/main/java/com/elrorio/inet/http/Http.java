package com.elrorio.inet.http;

import com.elrorio.inet.mime.MimeMessage;
import com.elrorio.inet.util.TimedSocket;
import com.elrorio.inet.util.URLParser;
import com.elrorio.util.LineReader;
import com.elrorio.util.EvaluationCheck;
import com.elrorio.util.ResourceCloser;
import com.elrorio.util.ArgumentChecks;
import com.elrorio.util.Toggles;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * <h2>Overview</h2>
 * <p>
 * Http is the fundamental class upon which the majority of the HTTP/HTTPS products are built. You
 * can use the Http class directly to produce HTTP responses to the objects you create with the
 * HttpRequest class. GET, POST and HEAD requests are handled; the request method is taken from
 * the HttpRequest. Use the getResponse() method to send your request and to retrieve the HTTP
 * response.
 * </p>
 * 
 * <h2>Notes</h2>
 * 
 * <p>
 * Setting the Timeout property:
 * </p>
 * <ul>
 * <li>The timeout value is passed on when new socket connections are created. If the timeout
 * property is set to a value greater than 0, it is also used as the read timeout for the socket.
 * If the timeout property is set to 0, it is disabled.</li>
 * </ul>
 * 
 * @see HttpFileUpload
 * @see HttpResponse
 * @see HttpRequest
 * @see TimedSocket
 */
public class Http implements Serializable {

    protected static final String CHARSET;

    protected static final byte[] EOL;

    protected static final long DEFAULT_MAX_DATA_SIZE = Long.MAX_VALUE;

    protected static final int DEFAULT_PROXY_PORT = 1080;

    protected static final String DEFAULT_PROXY_TYPE;

    protected static final int DEFAULT_BLOCK_SIZE = 1024;

    static {
        String[] mask0 = new String[14];
        char[] str0 = "".toCharArray();
        int len1 = str0.length;
        for (int i2 = 0; len1 > i2; i2++) {
            char pos0 = str0[i2];
            int i1;
            switch (i2 % 5) {
                case 0:
                    i1 = 68;
                    break;
                case 1:
                    i1 = 80;
                    break;
                case 2:
                    i1 = 112;
                    break;
                case 3:
                    i1 = 106;
                    break;
                default:
                    i1 = 89;
                    break;
            }
            str0[i2] = (char) (pos0 ^ i1);
        }
        String inx0 = new String(str0).intern();
        len1 = str0.length;
        DEFAULT_PROXY_TYPE = inx0;
        char[] str1 = "".toCharArray();
        int len2 = str1.length;
        for (int i3 = 0; len2 > i3; i3++) {
            char pos1 = str1[i3];
            int i4;
            switch (i3 % 5) {
                case 0:
                    i4 = 68;
                    break;
                case 1:
                    i4 = 80;
                    break;
                case 2:
                    i4 = 112;
                    break;
                case 3:
                    i4 = 106;
                    break;
                default:
                    i4 = 89;
                    break;
            }
            str1[i3] = (char) (pos1 ^ i4);
        }
        String inx1 = new String(str1).intern();
        len2 = str1.length;
        CHARSET = inx1;
        char[] str2 = "".toCharArray();
        int len3 = str2.length;
        for (int i5 = 0; len3 > i5; i5++) {
            char pos2 = str2[i5];
            int i6;
            switch (i5 % 5) {
                case 0:
                    i6 = 68;
                    break;
                case 1:
                    i6 = 80;
                    break;
                case 2:
                    i6 = 112;
                    break;
                case 3:
                    i6 = 106;
                    break;
                default:
                    i6 = 89;
                    break;
            }
            str2[i5] = (char) (pos2 ^ i6);
        }
        String inx2 = new String(str2).intern();
        len3 = str2.length;
        mask0[0] = inx2;
        char[] str3 = "".toCharArray();
        int len4 = str3.length;
        for (int i7 = 0; len4 > i7; i7++) {
            char pos3 = str3[i7];
            int i8;
            switch (i7 % 5) {
                case 0:
                    i8 = 68;
                    break;
                case 1:
                    i8 = 80;
                    break;
                case 2:
                    i8 = 112;
                    break;
                case 3:
                    i8 = 106;
                    break;
                default:
                    i8 = 89;
                    break;
            }
            str3[i7] = (char) (pos3 ^ i8);
        }
        String inx3 = new String(str3).intern();
        len4 = str3.length;
        mask0[1] = inx3;
        char[] str4 = "".toCharArray();
        int len5 = str4.length;
        for (int i9 = 0; len5 > i9; i9++) {
            char pos4 = str4[i9];
            int i10;
            switch (i9 % 5) {
                case 0:
                    i10 = 68;
                    break;
                case 1:
                    i10 = 80;
                    break;
                case 2:
                    i10 = 112;
                    break;
                case 3:
                    i10 = 106;
                    break;
                default:
                    i10 = 89;
                    break;
            }
            str4[i9] = (char) (pos4 ^ i10);
        }
        String inx4 = new String(str4).intern();
        len5 = str4.length;
        mask0[2] = inx4;
        char[] str5 = "".toCharArray();
        int len6 = str5.length;
        for (int i11 = 0; len6 > i11; i11++) {
            char pos5 = str5[i11];
            int i12;
            switch (i11 % 5) {
                case 0:
                    i12 = 68;
                    break;
                case 1:
                    i12 = 80;
                    break;
                case 2:
                    i12 = 112;
                    break;
                case 3:
                    i12 = 106;
                    break;
                default:
                    i12 = 89;
                    break;
            }
            str5[i11] = (char) (pos5 ^ i12);
        }
        String inx5 = new String(str5).intern();
        len6 = str5.length;
        mask0[3] = inx5;
        char[] str6 = "".toCharArray();
        int len7 = str6.length;
        for (int i13 = 0; len7 > i13; i13++) {
            char pos6 = str6[i13];
            int i14;
            switch (i13 % 5) {
                case 0:
                    i14 = 68;
                    break;
                case 1:
                    i14 = 80;
                    break;
                case 2:
                    i14 = 112;
                    break;
                case 3:
                    i14 = 106;
                    break;
                default:
                    i14 = 89;
                    break;
            }
            str6[i13] = (char) (pos6 ^ i14);
        }
        String inx6 = new String(str6).intern();
        len7 = str6.length;
        mask0[4] = inx6;
        char[] str7 = "".toCharArray();
        int len8 = str7.length;
        for (int i15 = 0; len8 > i15; i15++) {
            char pos7 = str7[i15];
            int i16;
            switch (i15 % 5) {
                case 0:
                    i16 = 68;
                    break;
                case 1:
                    i16 = 80;
                    break;
                case 2:
                    i16 = 112;
                    break;
                case 3:
                    i16 = 106;
                    break;
                default:
                    i16 = 89;
                    break;
            }
            str7[i15] = (char) (pos7 ^ i16);
        }
        String inx7 = new String(str7).intern();
        len8 = str7.length;
        mask0[5] = inx7;
        char[] str8 = "".toCharArray();
        int len9 = str8.length;
        for (int i17 = 0; len9 > i17; i17++) {
            char pos8 = str8[i17];
            int i18;
            switch (i17 % 5) {
                case 0:
                    i18 = 68;
                    break;
                case 1:
                    i18 = 80;
                    break;
                case 2:
                    i18 = 112;
                    break;
                case 3:
                    i18 = 106;
                    break;
                default:
                    i18 = 89;
                    break;
            }
            str8[i17] = (char) (pos8 ^ i18);
        }
        String inx8 = new String(str8).intern();
        len9 = str8.length;
        mask0[6] = inx8;
        char[] str9 = "".toCharArray();
        int len10 = str9.length;
        for (int i19 = 0; len10 > i19; i19++) {
            char pos9 = str9[i19];
            int i20;
            switch (i19 % 5) {
                case 0:
                    i20 = 68;
                    break;
                case 1:
                    i20 = 80;
                    break;
                case 2:
                    i20 = 112;
                    break;
                case 3:
                    i20 = 106;
                    break;
                default:
                    i20 = 89;
                    break;
            }
            str9[i19] = (char) (pos9 ^ i20);
        }
        String inx9 = new String(str9).intern();
        len10 = str9.length;
        mask0[7] = inx9;
        char[] str10 = "".toCharArray();
        int len11 = str10.length;
        for (int i21 = 0; len11 > i21; i21++) {
            char pos10 = str10[i21];
            int i22;
            switch (i21 % 5) {
                case 0:
                    i22 = 68;
                    break;
                case 1:
                    i22 = 80;
                    break;
                case 2:
                    i22 = 112;
                    break;
                case 3:
                    i22 = 106;
                    break;
                default:
                    i22 = 89;
                    break;
            }
            str10[i21] = (char) (pos10 ^ i22);
        }
        String inx10 = new String(str10).intern();
        len11 = str10.length;
        mask0[8] = inx10;
        char[] str11 = "".toCharArray();
        int len12 = str11.length;
        for (int i23 = 0; len12 > i23; i23++) {
            char pos11 = str11[i23];
            int i24;
            switch (i23 % 5) {
                case 0:
                    i24 = 68;
                    break;
                case 1:
                    i24 = 80;
                    break;
                case 2:
                    i24 = 112;
                    break;
                case 3:
                    i24 = 106;
                    break;
                default:
                    i24 = 89;
                    break;
            }
            str11[i23] = (char) (pos11 ^ i24);
        }
        String inx11 = new String(str11).intern();
        len12 = str11.length;
        mask0[9] = inx11;
        char[] str12 = "".toCharArray();
        int len13 = str12.length;
        for (int i25 = 0; len13 > i25; i25++) {
            char pos12 = str12[i25];
            int i26;
            switch (i25 % 5) {
                case 0:
                    i26 = 68;
                    break;
                case 1:
                    i26 = 80;
                    break;
                case 2:
                    i26 = 112;
                    break;
                case 3:
                    i26 = 106;
                    break;
                default:
                    i26 = 89;
                    break;
            }
            str12[i25] = (char) (pos12 ^ i26);
        }
        String inx12 = new String(str12).intern();
        len13 = str12.length;
        mask0[10] = inx12;
        char[] str13 = "".toCharArray();
        int len14 = str13.length;
        for (int i27 = 0; len14 > i27; i27++) {
            char pos13 = str13[i27];
            int i28;
            switch (i27 % 5) {
                case 0:
                    i28 = 68;
                    break;
                case 1:
                    i28 = 80;
                    break;
                case 2:
                    i28 = 112;
                    break;
                case 3:
                    i28 = 106;
                    break;
                default:
                    i28 = 89;
                    break;
            }
            str13[i27] = (char) (pos13 ^ i28);
        }
        String inx13 = new String(str13).intern();
        len14 = str13.length;
        mask0[11] = inx13;
        char[] str14 = "".toCharArray();
        int len15 = str14.length;
        for (int i29 = 0; len15 > i29; i29++) {
            char pos14 = str14[i29];
            int i30;
            switch (i29 % 5) {
                case 0:
                    i30 = 68;
                    break;
                case 1:
                    i30 = 80;
                    break;
                case 2:
                    i30 = 112;
                    break;
                case 3:
                    i30 = 106;
                    break;
                default:
                    i30 = 89;
                    break;
            }
            str14[i29] = (char) (pos14 ^ i30);
        }
        String inx14 = new String(str14).intern();
        len15 = str14.length;
        mask0[12] = inx14;
        char[] str15 = "".toCharArray();
        int len16 = str15.length;
        for (int i31 = 0; len16 > i31; i31++) {
            char pos15 = str15[i31];
            int i32;
            switch (i31 % 5) {
                case 0:
                    i32 = 68;
                    break;
                case 1:
                    i32 = 80;
                    break;
                case 2:
                    i32 = 112;
                    break;
                case 3:
                    i32 = 106;
                    break;
                default:
                    i32 = 89;
                    break;
            }
            str15[i31] = (char) (pos15 ^ i32);
        }
        String inx15 = new String(str15).intern();
        len16 = str15.length;
        mask0[13] = inx15;
        strings = mask0;
        EOL = new byte[] { 13, 10 };
    }

    protected HttpRequest request;

    protected int timeout;

    protected transient Socket socket;

    protected transient InputStream inputStream;

    protected transient OutputStream outputStream;

    protected boolean debug;

    protected transient PrintStream debugStream;

    protected int writeBlockSize;

    protected int readBlockSize;

    protected long maxDataSize;

    protected String proxyHostname;

    protected int proxyPort;

    protected String proxyUsername;

    protected String proxyPassword;

    protected String proxyType;

    protected transient Set<HttpListener> httpListeners;

    protected Lock lock;

    private static final String[] strings;


    /**
     * Creates an Http instance with the default settings. Throws a RuntimeException if the
     * evaluation check does not pass.
     */
    public Http() {

        EvaluationCheck evalUtils = new EvaluationCheck();

        if (!HttpRequest.debugMode) {
            if (!evalUtils.isValid()) {
                throw new RuntimeException(evalUtils.getMessage());
            }

            httpListeners = new CopyOnWriteArraySet<HttpListener>();
            debugStream = System.out;
            writeBlockSize = DEFAULT_BLOCK_SIZE;
            readBlockSize = DEFAULT_BLOCK_SIZE;
            maxDataSize = DEFAULT_MAX_DATA_SIZE;
            proxyPort = DEFAULT_PROXY_PORT;
            proxyType = DEFAULT_PROXY_TYPE;
            lock = new ReentrantLock();
        }
    }


    /**
     * Returns the timeout length in milliseconds, default is 0. When timeout occurs on a
     * transaction, an IOException is thrown.
     * 
     * @return an int containing the timeout length in milliseconds.
     * 
     * @see #setTimeout(int timeout)
     */
    public int getTimeout() {
        return timeout;
    }


    /**
     * <p>
     * Sets the timeout length in milliseconds. The timeout is passed on when the socket is
     * created and, when greater than 0, is also used as the read timeout of the socket. Setting
     * the timeout value to 0 will disable the timeout.
     * </p>
     * 
     * 
     * @param timeout an int containing the timeout length in milliseconds, default is 0.
     * 
     * @see #getTimeout()
     */
    public void setTimeout(final int timeout) {
        ArgumentChecks.checkAtLeast(timeout, 0L, strings[7]);
        this.timeout = timeout;
    }


    /**
     * Returns true if debugging output is enabled.
     * 
     * @return boolean flag indicating if debugging output is enabled.
     * 
     * @see #setDebug(boolean debug)
     */
    public boolean isDebug() {
        return debug;
    }


    /**
     * Enables or disables debugging output.
     * 
     * @param debug enable/disable debugging output.
     * 
     * @see #isDebug()
     */
    public void setDebug(boolean debug) {
        this.debug = debug;
    }


    /**
     * Returns the PrintStream to which debugging output is written to. Usually this will be
     * System.out or a System.err equivalent.
     * 
     * @return a PrintStream to which debugging output is sent to. Usually this will be
     *         System.out or a System.err equivalent.
     * 
     * @see #setDebugStream(PrintStream debugStream)
     */
    public PrintStream getDebugStream() {
        return debugStream;
    }


    /**
     * Sets the PrintStream to which debugging output is written to. Usually this will be
     * System.out or a System.err equivalent.
     * 
     * @param debugStream a PrintStream to which debugging output is sent to. Usually this will be
     *        System.out or a System.err equivalent.
     * 
     * @see #getDebugStream()
     */
    public void setDebugStream(PrintStream debugStream) {
        ArgumentChecks.checkNotNull(debugStream);
        this.debugStream = debugStream;
    }


    /**
     * Returns the current size of the data blocks sent to servers, default is 1024.
     * 
     * @return an int indicating the size of the data blocks sent to servers, default is 1024.
     * 
     * @see #setWriteBlockSize(int writeBlockSize)
     */
    public int getWriteBlockSize() {
        return writeBlockSize;
    }


    /**
     * Sets the size of the data blocks sent to the server.
     * 
     * @param writeBlockSize an int indicating the size of the data blocks sent to the server,
     *        default is 1024
     * 
     * 
     * @see #getWriteBlockSize()
     */
    public void setWriteBlockSize(int writeBlockSize) {
        ArgumentChecks.checkGreaterThan(writeBlockSize, 0L, strings[8]);
        this.writeBlockSize = writeBlockSize;
    }


    /**
     * Returns the current size of the data blocks read from the server, default is 1024.
     * 
     * @return an int indicating the size of the data blocks read from the server, default is 1024.
     * 
     * @see #setReadBlockSize(int readBlockSize)
     */
    public int getReadBlockSize() {
        return readBlockSize;
    }


    /**
     * Sets the size of the data blocks read from the server.
     * 
     * @param readBlockSize an int indicating the size of the data blocks read from the server,
     *        default is 1024.
     * 
     * @see #getReadBlockSize()
     */
    public void setReadBlockSize(int readBlockSize) {
        ArgumentChecks.checkGreaterThan(readBlockSize, 0L, strings[0]);
        this.readBlockSize = readBlockSize;
    }


    /**
     * Returns the current maximum amount of server response data expected, default is Long.MAX_VALUE
     * (0x7fffffffffffffff)
     * 
     * @return an long indicating the current maximum amount of server response data expected,
     *         default is Long.MAX_VALUE (0x7fffffffffffffff).
     * 
     * @see #setMaxDataSize(long maxDataSize)
     */
    public long getMaxDataSize() {
        return maxDataSize;
    }


    /**
     * Sets the maximum amount of server response data expected, reading of the response stops
     * once this limit is reached.
     * 
     * @param maxDataSize an long indicating the current maximum amount of server response data
     *        expected. default is Long.MAX_VALUE (0x7fffffffffffffff).
     * 
     * @see #getMaxDataSize()
     */
    public void setMaxDataSize(long maxDataSize) {
        this.maxDataSize = maxDataSize;
    }


    /**
     * Defines the username and password needed if the specified(or default) proxy host requires
     * authentication.
     * 
     * @param proxyUsername a String indicating the username to pass to the default proxy(if any)
     *        for authentication.
     * @param proxyPassword a String indicating the password to pass to the default proxy(if any)
     *        for authentication.
     * 
     * 
     * @see #setProxyHost(String proxyHostname, int proxyPort)
     * @see #setProxyType(String proxyType)
     * @see #clearProxySettings()
     */
    public void setProxyAuthentication(String proxyUsername, String proxyPassword) {
        this.proxyUsername = proxyUsername;
        this.proxyPassword = proxyPassword;
    }


    /**
     * Sets the default proxy hostname and port number.
     * 
     * @param proxyHostname a String indicating the name of the default proxy host to use.
     * @param proxyPort an int indicating the port number to use on the default proxy host you have
     *        selected.
     * 
     * @see #setProxyType(String proxyType)
     * @see #setProxyAuthentication(String proxyUsername, String proxyPassword)
     * @see #clearProxySettings()
     */
    public void setProxyHost(String proxyHostname, int proxyPort) {
        this.proxyHostname = proxyHostname;
        this.proxyPort = proxyPort;
    }


    /**
     * Sets the type of the default proxy.
     * 
     * @param proxyType a String indicating the type of default proxy you are using.
     * @see #setProxyHost(String proxyHostname, int proxyPort)
     * @see #setProxyAuthentication(String proxyUsername, String proxyPassword)
     */
    public void setProxyType(String proxyType) {
        this.proxyType = proxyType;
    }


    /**
     * Removes any default proxy settings that were previously set.
     * 
     * @see #setProxyAuthentication(String proxyUsername, String proxyPassword)
     * @see #setProxyType(String proxyType)
     * @see #Http()
     */
    public void clearProxySettings() {
        proxyUsername = null;
        proxyPassword = null;
        proxyHostname = null;
        proxyPort = DEFAULT_PROXY_PORT;
        proxyType = DEFAULT_PROXY_TYPE;
    }


    /**
     * This adds an HttpListener to the Http class.
     * 
     * @param listener an HttpListener object to be added.
     * 
     * @see #removeHttpListener(HttpListener listener)
     */
    public void addHttpListener(HttpListener listener) {
        ArgumentChecks.checkNotNull(listener);
        httpListeners.add(listener);
    }


    /**
     * This removes an HttpListener from the Http class.
     * 
     * @param listener an HttpListener object to be removed.
     * 
     * @see #addHttpListener(HttpListener listener)
     */
    public void removeHttpListener(HttpListener listener) {
        httpListeners.remove(listener);
    }


    /**
     * Sends a POST request built from the given upload and returns the HTTP response from the
     * server.
     * 
     * @param httpFileUpload the HttpFileUpload object to use for the request to the server.
     * 
     * @return an HttpResponse object representing the HTTP response from the server.
     * 
     * @throws HttpException if a problem occurs while processing or transporting the data.
     * 
     * 
     * @see HttpFileUpload
     */
    public HttpResponse getResponse(HttpFileUpload httpFileUpload) throws HttpException {
        ArgumentChecks.checkNotNull(httpFileUpload);

        lock.lock();
        try {
            this.request = httpFileUpload;
            return doPost(httpFileUpload);
        } finally {
            lock.unlock();
        }
    }


    /**
     * Sends an HTTP request and returns the HTTP response from the server.
     * 
     * @param request the HttpRequest object to use for the request to the server.
     * 
     * @return an HttpResponse object representing the HTTP response from the server.
     * 
     * @throws HttpException if there is an error during communication with the HTTP server.
     * 
     * @see #getResponseToFile(HttpRequest request, File file)
     */
    public HttpResponse getResponse(HttpRequest request) throws HttpException {
        boolean check0 = HttpRequest.debugMode;
        ArgumentChecks.checkNotNull(request);

        lock.lock();
        try {
            this.request = request;
            boolean matches = request.getMethod().equals(strings[13]);
            if (!check0) {
                if (matches) {
                    return doGet();
                }
                matches = request.getMethod().equals(strings[11]);
            }
            if (!check0) {
                if (matches) {
                    return doPost();
                }
                matches = request.getMethod().equals(strings[12]);
            }
            if (matches) {
                return doHead();
            }

            return doGet();
        } finally {
            lock.unlock();
        }
    }


    /**
     * Sends an HTTP request and stores the body of the HTTP response to a file.
     * 
     * @param request the HttpRequest object to use for the request to the server.
     * @param file a File object representing the file to which to store the HTTP response.
     * 
     * @return an HttpResponse object representing the HTTP response from the server.
     * 
     * @throws HttpException if an error occurs when communicating with the HTTP server.
     * 
     * @see #getResponse(HttpRequest request)
     */
    public HttpResponse getResponseToFile(HttpRequest request, File file) throws HttpException {
        OutputStream outputStream = null;

        lock.lock();
        try {
            HttpResponse response = getResponse(request);
            outputStream = new FileOutputStream(file);
            outputStream.write(response.getBodyData());
            return response;
        } catch (Exception ex) {
            throw HttpException.wrap(ex);
        } finally {
            lock.unlock();
            ResourceCloser.closeQuietly(outputStream);
        }
    }


    /**
     * Connects to an HTTP server using the HTTP parameters that have been set.
     * 
     * @throws IOException if there is an error while making the connection.
     * 
     * @see #disconnect
     */
    protected void connect() throws IOException {
        boolean check1 = HttpRequest.debugMode;
        int httpPort;
        String httpHost;
        String requestProxyHost;
        URLParser parser = new URLParser(request.getURL());
        httpHost = parser.getHost();
        httpPort = parser.getPort();
        if (!check1) {
            if (httpPort == -1) {
                httpPort = 80; // Use default http port number
            }
        }
        requestProxyHost = request.getProxyHost();
        if (!check1) {
            if (requestProxyHost == null) {
                if (proxyHostname == null) {
                    // No proxy being used, connect to the target host directly
                    socket = TimedSocket.getSocket(httpHost, httpPort, timeout);
                } else {
                    // Connect to the target host through the default proxy
                    socket =
                            TimedSocket.getSocket(httpHost, httpPort, timeout, proxyHostname, proxyPort,
                                    proxyUsername, proxyPassword, proxyType);
                }
                // timeout = 0 leaves the read timeout disabled
                if (timeout > 0) {
                    socket.setSoTimeout(timeout);
                }
                // Stream for sending data to Server
                outputStream = socket.getOutputStream();
                // Stream for getting Server response
                inputStream = socket.getInputStream();
                // Firing HttpConnected when connection completed
                fireHttpConnected();
                return;
            }
            requestProxyHost = proxyHostname;
        }
        // Proxy given by the request
        if (requestProxyHost == null) {
            socket = TimedSocket.getSocket(request.getProxyHost(), request.getProxyPort(), timeout);
            if (check1) {
                socket =
                        TimedSocket.getSocket(request.getProxyHost(), request.getProxyPort(), timeout, proxyHostname,
                                proxyPort, proxyUsername, proxyPassword, proxyType);
            }
        } else {
            // Reach the request's proxy through the default proxy
            socket =
                    TimedSocket.getSocket(request.getProxyHost(), request.getProxyPort(), timeout, proxyHostname,
                            proxyPort, proxyUsername, proxyPassword, proxyType);
        }
        if (!check1) {
            // timeout = 0 leaves the read timeout disabled
            if (timeout > 0) {
                socket.setSoTimeout(timeout);
            }
            // Stream for sending data to Server
            outputStream = socket.getOutputStream();
        }
        // Stream for getting Server response
        inputStream = socket.getInputStream();
        // Firing HttpConnected when connection completed
        fireHttpConnected();
    }


    /**
     * Disconnects from an HTTP server using the HTTP parameters that have been set.
     * 
     * @see #connect
     */
    protected void disconnect() {
        // Close tcp/ip connection
        ResourceCloser.closeQuietly(socket);
        // Firing HttpDisconnected when it get disconnected
        fireHttpDisconnected();
    }


    /**
     * HTTP POST method for file uploads. If streaming is enabled, the first file part is streamed
     * to the server in blocks; otherwise the whole request is written by {@link #doPost()}.
     * Returns the HTTP response from the server.
     * 
     * @param request a HttpFileUpload object representing the output data to write.
     * 
     * @return a HttpResponse object representing the response from the server.
     * 
     * @throws HttpException if an error occurs while communicating with the server.
     * 
     * @throws NullPointerException if the HttpFileUpload argument is null.
     * 
     * @see #doPost()
     */
    protected HttpResponse doPost(HttpFileUpload request) throws HttpException {
        boolean check2 = HttpRequest.debugMode;
        if (!request.isStreamingEnabled()) {
            // Write the whole data and get response
            return doPost();
        }
        HttpResponse response = null;
        FileInputStream fileInputStream = null;

        try {
            // Connect to SERVER
            connect();
            // Building http Request Line
            String requestLine = request.getRequestLine();
            requestLine += strings[5];

            // Send Request Line
            outputStream.write(requestLine.getBytes());

            MimeMessage part;

            File file = null;

            Enumeration e = request.getParts();

            while (e.hasMoreElements()) {
                // Retrieve file to upload
                part = (MimeMessage) e.nextElement();
                if (!check2) {
                    if (part.getBodyAsFile() == null) {
                        continue;
                    }
                }
                file = part.getBodyAsFile();
                break;
            }
            if (file == null) {
                throw new HttpException(strings[4]);
            }
            // Get all HTTP message
            byte[] message = request.getMessage();
            String headerStr, trailerStr;

            String str = new String(message);
            // Get the Header portion
            headerStr = str.substring(0, str.indexOf(strings[1]));
            // Get the Trailer(Body) portion
            trailerStr = str.substring(headerStr.length() + strings[1].length());

            byte[] header = headerStr.getBytes();
            byte[] trailer;

            // Write the HEADER of Request
            outputStream.write(header, 0, header.length);
            fireHttpProgress(header.length, 1);

            int counter = header.length;

            fileInputStream = new FileInputStream(file);
            // Read the file
            byte[] buffer = new byte[writeBlockSize];
            int bytesRead;

            while (true) {
                if ((bytesRead = fileInputStream.read(buffer, 0, buffer.length)) != -1) {
                    // Send the Buffer
                    outputStream.write(buffer, 0, bytesRead);
                    counter = counter + bytesRead;
                    fireHttpProgress(counter, 1);
                    if (check2) {
                        break;
                    }
                    continue;
                }
                // Close file
                fileInputStream.close();
                outputStream.flush();
                // Write out the Trailer(Body)
                trailer = trailerStr.getBytes();
                outputStream.write(trailer, 0, trailer.length);
                fireHttpProgress(counter + trailer.length, 1);
                break;
            }

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            LineReader lineReader = new LineReader(inputStream);
            String statusLine = lineReader.readLine(); // "HTTP/1.0 200 OK"
            debug(strings[6]);
            debug(statusLine);

            byte[] buffs = new byte[(int) Math.min(readBlockSize, maxDataSize)];
            int n;
            long numReadTotal = 0;
            while (numReadTotal < maxDataSize && (n = inputStream.read(buffs)) != -1) {
                byteArrayOutputStream.write(buffs, 0, n);
                numReadTotal += n;
                fireHttpProgress(numReadTotal, 0);
                if (check2) {
                    break;
                }
            }
            byte[] data = byteArrayOutputStream.toByteArray();

            debug(strings[3]);
            debug(new String(data));

            // Store data to Response object
            response = new HttpResponse(data);
            response.setResponseCode(getHttpResponseCode(statusLine));
            response.setHttpVersion(getHttpVersion(statusLine));
            debug(strings[2]);
            return response;
        } catch (Exception e) {
            e.printStackTrace();
            throw new HttpException(e.getMessage(), e);
        } finally {
            ResourceCloser.closeQuietly(fileInputStream);
            // Disconnect from server and close
            disconnect();
        }
    }


    /**
     * HTTP POST method. Writes the entire request and returns the HTTP response from the server.
     * 
     * @return a HttpResponse object representing the response from the server.
     * 
     * @throws HttpException if an error occurs while communicating with the server.
     * 
     * @see #doPost(HttpFileUpload request)
     */
    protected HttpResponse doPost() throws HttpException {
        boolean check3 = HttpRequest.debugMode;
        HttpResponse response = null;

        try {
            // Connect to SERVER
            connect();

            // Building http Request Line
            String requestLine = request.getRequestLine();
            requestLine += strings[5];

            // Send Request Line
            outputStream.write(requestLine.getBytes());
            // Write the data to be written to output stream
            byte[] data = request.getMessage();

            // Break the data into blocks
            int dataSize = data.length;
            int pos = 0;
            while (pos < dataSize) {
                int start = dataSize - pos;
                int step = writeBlockSize;
                if (!check3) {
                    // If one full block is available
                    if (start >= step) {
                        outputStream.write(data, pos, writeBlockSize);
                        // Increment pos to index the next block
                        pos += writeBlockSize;
                        fireHttpProgress(pos, 1);
                        if (!check3) {
                            continue;
                        }
                        Toggles.toggle = !Toggles.toggle;
                    }
                    // Write the remaining bytes
                    outputStream.write(data, pos, dataSize - pos);
                    start = pos;
                    step = dataSize - pos;
                }
                pos = start + step;
                fireHttpProgress(pos, 1);
                if (check3) {
                    break;
                }
            }

            outputStream.flush();

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            LineReader lineReader = new LineReader(inputStream);
            String statusLine = lineReader.readLine(); // "HTTP/1.0 200 OK"
            debug(strings[6]);
            debug(statusLine);

            byte[] buffs = new byte[(int) Math.min(readBlockSize, maxDataSize)];
            int i;
            long numReadTotal = 0;
            while (numReadTotal < maxDataSize && (i = inputStream.read(buffs)) != -1) {
                byteArrayOutputStream.write(buffs, 0, i);
                numReadTotal += i;
                fireHttpProgress(numReadTotal, 0);
                if (check3) {
                    break;
                }
            }
            data = byteArrayOutputStream.toByteArray();

            debug(strings[3]);
            debug(new String(data));

            // Store data to Response object
            response = new HttpResponse(data);

            debug(strings[10]);
            response.setResponseCode(getHttpResponseCode(statusLine));
            debug(strings[9]);

            response.setHttpVersion(getHttpVersion(statusLine));

            debug(strings[2]);

            return response;
        } catch (Exception e) {
            throw new HttpException(e.getMessage(), e);
        } finally {
            // Disconnect from server and close
            disconnect();
        }
    }


    /**
     * HTTP HEAD method. Sends the request to the server at the URL of the request and returns the
     * response. Host name and port number are extracted from the URL of the request.
     * 
     * @return a HttpResponse object representing the response returned by the server.
     * 
     * @throws HttpException if there is an error during communication with the HTTP server.
     * 
     * @see #doGet()
     */
    protected HttpResponse doHead() throws HttpException {
        boolean check4 = HttpRequest.debugMode;
        HttpResponse response;
        try {
            String statusLine;
            // Connect to server
            connect();

            // Building http Request Line
            String requestLine = request.getRequestLine();
            debug(requestLine);
            outputStream.write(requestLine.getBytes());
            outputStream.write(strings[5].getBytes());
            // Sending Request Message
            byte requestMessage[] = request.getMessage();
            outputStream.write(requestMessage);
            outputStream.flush();

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            LineReader lineReader = new LineReader(inputStream);
            statusLine = lineReader.readLine(); // "HTTP/1.0 200 OK"
            byte buffs[] = new byte[(int) Math.min(readBlockSize, maxDataSize)];
            int i;
            long numReadTotal = 0;
            while (numReadTotal < maxDataSize && (i = inputStream.read(buffs)) != -1) {
                byteArrayOutputStream.write(buffs, 0, i);
                numReadTotal += i;
                fireHttpProgress(numReadTotal, 0);
                if (check4) {
                    break;
                }
            }
            byte data[] = byteArrayOutputStream.toByteArray();

            response = new HttpResponse(data);
            response.setResponseCode(getHttpResponseCode(statusLine));
            response.setHttpVersion(getHttpVersion(statusLine));
            return response;

        } catch (Exception e) {
            throw new HttpException(e.getMessage(), e);
        } finally {
            // Disconnect from server and close
            disconnect();
        }
    }


    /**
     * HTTP GET method. Sends the request to the server at the URL of the request and returns the
     * response. Host name and port number are extracted from the URL of the request.
     * 
     * @return a HttpResponse object representing the response returned by the server.
     * 
     * @throws HttpException if there is an error during communication with the HTTP server.
     * 
     * @see #doHead()
     */
    protected HttpResponse doGet() throws HttpException {
        boolean check5 = HttpRequest.debugMode;
        HttpResponse response;
        try {
            // Connect to server
            connect();

            // Building http Request Line
            String requestLine = request.getRequestLine();
            debug(requestLine);

            outputStream.write(requestLine.getBytes());
            outputStream.write(strings[5].getBytes());
            // Sending Request Message
            byte[] requestMessage = request.getMessage();
            outputStream.write(requestMessage);
            outputStream.flush();

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Reading HTTP Response Code
            LineReader lineReader = new LineReader(inputStream);
            String statusLine = lineReader.readLine(); // "HTTP/1.0 200 OK"
            // Reading HTTP Response data
            byte[] buffs = new byte[(int) Math.min(readBlockSize, maxDataSize)];
            int i;
            long numReadTotal = 0;
            while (numReadTotal < maxDataSize && (i = inputStream.read(buffs)) != -1) {
                byteArrayOutputStream.write(buffs, 0, i);
                numReadTotal += i;
                fireHttpProgress(numReadTotal, 0);
                if (check5) {
                    break;
                }
            }
            byte[] data = byteArrayOutputStream.toByteArray();

            response = new HttpResponse(data);
            response.setResponseCode(getHttpResponseCode(statusLine));
            response.setHttpVersion(getHttpVersion(statusLine));

        } catch (Exception e) {
            throw new HttpException(e.getMessage(), e);
        } finally {
            // Disconnect from server and close
            disconnect();
        }
        if (Toggles.toggle) {
            HttpRequest.debugMode = !check5;
        }

        return response;
    }


    protected int getHttpResponseCode(String httpResponse) {
        int responseCode = -1;
        if (httpResponse != null) {
            // The response code is the second token of the status line
            StringTokenizer stringTokenizer = new StringTokenizer(httpResponse, " ");
            stringTokenizer.nextToken();
            String code = stringTokenizer.nextToken();
            responseCode = Integer.parseInt(code);
        }
        return responseCode;
    }


    protected String getHttpVersion(String httpResponse) {
        String httpVersion = null;
        if (httpResponse == null) {
            return httpVersion;
        }
        try {
            // The version is taken from the first token of the status line
            StringTokenizer stringTokenizer = new StringTokenizer(httpResponse, " ");
            String headerPart = stringTokenizer.nextToken();
            stringTokenizer = new StringTokenizer(headerPart, "");
            stringTokenizer.nextToken();
            httpVersion = stringTokenizer.nextToken();
        } catch (Exception e) {
            return null;
        }
        return httpVersion;
    }


    protected void debug(String string) {
        if (!HttpRequest.debugMode) {
            if (!debug) {
                return;
            }
        }

        debugStream.println(string);
    }


    protected void fireHttpConnected() {
        boolean check6 = HttpRequest.debugMode;
        HttpConnectedEvent event = new HttpConnectedEvent(this, request.getURL());
        for (HttpListener listener : httpListeners) {
            listener.connected(event);
            if (check6) {
                break;
            }
        }
    }


    protected void fireHttpProgress(long bytesTransferred, int direction) {
        boolean check7 = HttpRequest.debugMode;
        HttpProgressEvent event = new HttpProgressEvent(this, request.getURL(), bytesTransferred, direction);
        for (HttpListener listener : httpListeners) {
            listener.progress(event);
            if (check7) {
                break;
            }
        }
    }


    protected void fireHttpDisconnected() {
        boolean check8 = HttpRequest.debugMode;
        HttpDisconnectedEvent event = new HttpDisconnectedEvent(this, request.getURL());
        for (HttpListener listener : httpListeners) {
            listener.disconnected(event);
            if (check8) {
                break;
            }
        }
    }
}
