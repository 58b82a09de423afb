/*
 * Runs one FTPS session over an FtpsClient. connect picks a login strategy by connectionType, then
 * sends TYPE from mode and caches the FEAT reply; each later call reaches the connection through
 * client(), which throws when none is open. A single-file download or upload opens one data
 * connection and hands its streams to a TransferMode built from mode, which copies the bytes,
 * fires progress events to the listener collection and stops early once interrupt() sets the
 * shared flag. Batch transfers run on an FtpsDownloadItem or FtpsUploadItem thread that copies
 * this session's settings into a second Ftps with its own connection while the caller waits in
 * join.
 */
package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpErrorEvent;
import com.elrorio.inet.ftp.FtpErrorListener;
import com.elrorio.inet.ftp.FtpEvent;
import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpFileParser;
import com.elrorio.inet.ftp.FtpListener;
import com.elrorio.inet.ftp.FtpProgressEvent;
import com.elrorio.inet.ftp.FtpUploadEvent;
import com.elrorio.inet.ftp.UnixParser;
import com.elrorio.inet.util.ConnectionParameters;
import com.elrorio.util.IoUtil;
import com.elrorio.util.Logger;
import com.elrorio.util.PathUtil;
import com.elrorio.util.Toggles;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import java.util.zip.CRC32;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;
import javax.activation.MimetypesFileTypeMap;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * An FTPS client session: TLS through AUTH TLS, AUTH SSL or implicitly from the start, passive data
 * connections, directory commands, downloads and uploads in text, binary or automatic mode.
 */
public class Ftps {

    static boolean flowFlag;

    private final String hostname;
    private final String username;
    private final String password;
    /**
     * connect uses this port for every connection type, the implicit one included, unless setPort
     * changes it.
     */
    private int port = 21;
    private int connectionType;
    /**
     * Transfer mode code: 0 auto, 1 text (TYPE A), 2 binary (TYPE I); binary by default.
     */
    private int mode = 2;
    private int timeout;
    private boolean passive = true;
    /**
     * Buffer size for binary copies and for reading local files in checksum, and also the number
     * of output bytes between progress events in TextMode.
     */
    private int blockTransferSize = 8192;
    private boolean compression;
    private int dataPortStart;
    private int dataPortEnd;
    private boolean errorOnSizeCommand;
    private FtpFileParser ftpFileParser;
    /**
     * Downloads land here and relative local directories resolve against it; new File(".") is the
     * process's working directory.
     */
    private File localDir = new File(".");
    private int linger = -1;
    private String portAddress;
    private String proxyUsername;
    private String proxyPassword;
    private String proxyHostname;
    private int proxyPort;
    private String proxyType;
    private boolean preserveDownloadTimestamp;
    private boolean preserveUploadTimestamp;
    private TimeZone timeZone = TimeZone.getDefault();
    /**
     * Shared by reference with the item threads' sub-sessions through setListeners, so their
     * progress and error events reach these same listeners.
     */
    private Collection listeners = new Vector();
    private final Logger logger = new Logger(Logger.Level.OFF, null);
    private FtpsClient client;
    /**
     * Upper-cased first words of the FEAT reply, replaced on each successful connect; empty before
     * that.
     */
    private Set features = new HashSet();
    /**
     * volatile because interrupt() and the item threads' cancelTransfer run on a different thread
     * from the one copying data.
     */
    private volatile boolean interrupted;
    /**
     * Remote directory at the start of the current single-file transfer, read by the transfer
     * modes and the upload event.
     */
    private String progressPath;

    public Ftps(String hostname, String username, String password) {
        this.hostname = hostname;
        this.username = username;
        this.password = password;
    }

    public String getHostname() {
        return hostname;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    /**
     * Connects, secures the control connection as the connection type says, logs in, sets the
     * transfer type and reads the server's features.
     */
    public void connect() throws FtpException {
        DefaultStrategy strategy;
        // connectionType 1 selects AuthSslStrategy, 2 ImplicitSslStrategy, and any other value, 0
        // by default, AuthTlsStrategy.
        if (connectionType == 1) {
            strategy = new AuthSslStrategy();
        } else if (connectionType == 2) {
            strategy = new ImplicitSslStrategy();
        } else {
            strategy = new AuthTlsStrategy();
        }
        // The proxy form is used only when a proxy host was set; port, type and credentials go in
        // as stored, possibly 0 or null.
        ConnectionParameters parameters = proxyHostname != null
            ? new ConnectionParameters(hostname, port, timeout, proxyHostname, proxyPort, proxyType, proxyUsername,
            proxyPassword)
            : new ConnectionParameters(hostname, port, timeout);
        // If createClient throws, client is not assigned and the exception leaves connect
        // directly.
        client = strategy.createClient(this, parameters, createSslContext(), null, logger);
        try {
            strategy.authenticate(client, username, password, null);
            sendType();
            // Features are read last, after login and TYPE, and replace any set from an earlier
            // connect.
            features = readFeatures();
        } catch (FtpException e) {
            // Any failure after the connection opened sends QUIT and closes it, so a failed
            // connect leaves isConnected false and client null.
            disconnect();
            throw e;
        }
    }

    // The verifier, when the client has one, checks the server; the context itself trusts all.
    private static SSLContext createSslContext() throws FtpException {
        TrustManager trustAll = new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers and a null SecureRandom leave both to the platform defaults; only
            // the trust manager is replaced. NoSuchAlgorithmException and KeyManagementException
            // are both GeneralSecurityExceptions and come out as FtpException.
            context.init(null, new TrustManager[]{trustAll}, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new FtpException(e.getMessage(), e);
        }
    }

    private Set readFeatures() {
        Set names = new HashSet();
        try {
            String[] lines = client.command("FEAT").split("\n");
            // The first and last lines are skipped and each other non-blank line adds its first
            // word, upper-cased; trim also drops a trailing carriage return. For reply text
            // "211-Features:\n MDTM\n REST STREAM\n211 End" the set becomes MDTM and REST, and a
            // one-line reply adds nothing.
            for (int i = 1; i < lines.length - 1; i++) {
                String line = lines[i].trim();
                if (line.length() > 0) {
                    names.add(line.split(" ")[0].toUpperCase());
                }
            }
        } catch (FtpException e) {
            // no FEAT: no features
        }
        // When FEAT fails with an FtpException the set stays empty and isFeatureSupported answers
        // false for every name.
        return names;
    }

    public void disconnect() {
        // A call before connect, or a second call after disconnect, returns here without any I/O.
        if (client == null) {
            return;
        }
        try {
            // A refused QUIT is ignored; finally closes the connection and clears client either
            // way, so later calls fail in client() with "not connected".
            client.command("QUIT");
        } catch (FtpException ignored) {
        } finally {
            client.close();
            client = null;
        }
    }

    public boolean isConnected() {
        // Also false when the client object exists but reports that it is no longer open.
        return client != null && client.isOpen();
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
     * LIST of the current directory as FtpFile objects, without "." and ".."; parsed by the parser
     * that was set, else by a UnixParser.
     */
    public Enumeration getDirListing() throws FtpException {
        FtpFileParser parser = ftpFileParser != null ? ftpFileParser : new UnixParser();
        return client().list(parser);
    }

    /**
     * Sends a command and reads one reply; a 4xx or 5xx reply is thrown as FtpException.
     */
    public String issueCommand(String command) throws FtpException {
        // A command whose 1xx reply is followed by a final one leaves that final reply for
        // readResponse, unlike Ftp.issueCommand, which loops past 1xx replies.
        return client().command(command);
    }

    public String readResponse() throws FtpException {
        return client().readResponse();
    }

    public void setProtectionLevel(char level) throws FtpException {
        client().protectionLevel(level);
    }

    /**
     * Every remote operation goes through here, so a call before connect or after disconnect gives
     * an FtpException naming the host instead of a NullPointerException.
     */
    private FtpsClient client() throws FtpException {
        if (client == null) {
            throw new FtpException("not connected to " + hostname);
        }
        return client;
    }

    /**
     * Downloads a file of the current remote directory into the local directory.
     */
    public void download(String name) throws FtpException {
        // TYPE is resent from mode at the start of each single-file transfer, so the server's type
        // follows the last setAscii, setBinary or setAuto call.
        sendType();
        long size = 0;
        try {
            // A reply such as "213 1048576" loses its code and space to substring(4), leaving size
            // 1048576. An error reply leaves size 0 unless errorOnSizeCommand is set, in which
            // case the download fails before the local file is touched; a reply too short or not
            // numeric also leaves 0.
            size = Long.parseLong(client().command("SIZE " + name).substring(4).trim());
        } catch (FtpException e) {
            if (errorOnSizeCommand) {
                throw e;
            }
        } catch (RuntimeException e) {
            // a SIZE reply without a number: size unknown
        }
        // Labels this transfer's progress events with the remote directory.
        progressPath = getDir();
        File local = new File(localDir, name);
        // Recorded before the open below creates the file, so a refused RETR can tell whether to
        // delete it.
        boolean existed = local.exists();
        // opened without truncating, so a refused RETR leaves an existing local file as it was
        FileChannel file;
        try {
            file = FileChannel.open(local.toPath(), StandardOpenOption.WRITE, StandardOpenOption.CREATE);
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
        Socket data;
        try {
            data = client().openDataConnection("RETR " + name);
        } catch (FtpException e) {
            IoUtil.closeQuietly(file);
            // A file this call created is removed when RETR is refused; a file that existed before
            // is only closed and keeps its content.
            if (!existed) {
                local.delete();
            }
            throw e;
        }
        // truncate(0) runs only here, after the data connection opened, and closing the stream
        // from Channels.newOutputStream also closes the channel. Direction 1 marks a download, and
        // size, possibly 0, only feeds progress events.
        try (InputStream in = data.getInputStream(); OutputStream out = Channels.newOutputStream(file.truncate(0))) {
            transferMode().transmit(in, out, name, 1, size, 0);
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        } finally {
            IoUtil.closeQuietly(data);
        }
        // The final reply of the transfer is read only after the data socket is closed; without
        // this read it would be taken as the answer to the next command.
        client().readResponse();
        if (preserveDownloadTimestamp) {
            // The MDTM reply carries a yyyyMMddHHmmss time after its code; it is parsed as UTC and
            // set as the local file's modification time. A reply that does not parse fails the
            // call after the file is already written.
            String reply = client().command("MDTM " + name);
            try {
                local.setLastModified(timestampFormat().parse(reply.substring(4).trim()).getTime());
            } catch (ParseException e) {
                throw new FtpException(e.getMessage(), e);
            }
        }
    }

    /**
     * Uploads a local file into the current remote directory under remoteName (the local name when null).
     */
    public void upload(String remoteName, File local) throws FtpException {
        // The remote name defaults to the local file's name; progress events still use the local
        // name while the upload event uses the remote one.
        String name = remoteName != null ? remoteName : local.getName();
        sendType();
        progressPath = getDir();
        // start is taken before the local file opens, so the upload event's duration covers
        // opening the data connection and the final reply.
        long start = System.currentTimeMillis();
        long sent;
        InputStream in;
        try {
            in = new FileInputStream(local);
        } catch (IOException e) {
            // A missing or unreadable local file fails here, before STOR is sent; TYPE and the
            // directory query have already gone out.
            throw new FtpException(e.getMessage(), e);
        }
        Socket data;
        try {
            data = client().openDataConnection("STOR " + name);
        } catch (FtpException e) {
            // The local stream is closed here because the try-with-resources below, which owns it
            // otherwise, is never reached.
            IoUtil.closeQuietly(in);
            throw e;
        }
        // The stream opened above is listed as a resource, so it closes together with the data
        // stream whether the copy ends or fails; direction 0 marks an upload and the local length
        // is the expected total.
        try (in; OutputStream out = data.getOutputStream()) {
            sent = transferMode().transmit(in, out, local.getName(), 0, local.length(), 0);
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        } finally {
            IoUtil.closeQuietly(data);
        }
        client().readResponse();
        // sent is what transmit returned; after an interrupt it is below the file length, and the
        // upload event still fires with that count.
        fireEvent(new FtpUploadEvent(this, name, progressPath, local.getPath(), sent,
            System.currentTimeMillis() - start));
        if (preserveUploadTimestamp) {
            // MFMT sets the remote time from the local modification time, formatted as UTC
            // yyyyMMddHHmmss, after the upload event has already fired.
            client().command("MFMT " + timestampFormat().format(new Date(local.lastModified())) + " " + name);
        }
    }

    /**
     * Downloads the remote files (paths under remoteDir) over a connection of their own into localDir,
     * keeping their subdirectories; checksum compares CRCs where the server offers XCRC.
     */
    public void download(Vector remotePaths, String remoteDir, File localDir, boolean checksum) throws FtpException {
        // This session is both owner and source: owner's listeners get the error events, and
        // source supplies the credentials, settings and FEAT set for the item's own connection.
        FtpsDownloadItem item = new FtpsDownloadItem(this, this, remotePaths, checksum, remoteDir, localDir);
        awaitItem(item, item::cancelTransfer);
        // Failures of single files are reported to FtpErrorListeners and the batch goes on; only
        // the last message is kept and thrown here once the thread has finished.
        if (item.error()) {
            throw new FtpException(item.getErrorMessage());
        }
    }

    /**
     * Uploads the local files (paths under localDir) over a connection of their own into remoteDir,
     * keeping their subdirectories; checksum compares CRCs where the server offers XCRC.
     */
    public void upload(Vector localPaths, String remoteDir, File localDir, boolean checksum) throws FtpException {
        // remotePath is null, so each file keeps its local name on the server.
        FtpsUploadItem item = new FtpsUploadItem(this, this, null, localPaths, remoteDir, localDir, checksum);
        awaitItem(item, item::cancelTransfer);
        if (item.error()) {
            throw new FtpException(item.getErrorMessage());
        }
    }

    private static void awaitItem(Thread item, Runnable cancel) throws FtpException {
        // The caller blocks in join for the whole batch; the work runs on the item thread over its
        // own connection.
        item.start();
        try {
            item.join();
        } catch (InterruptedException e) {
            // If the waiting thread is interrupted, the item is told to stop and its current
            // transfer is interrupted, the interrupt status is restored and the call fails; the
            // item thread may still be finishing its current file when this returns.
            cancel.run();
            Thread.currentThread().interrupt();
            throw new FtpException(e);
        }
    }

    /**
     * A new SimpleDateFormat per call, because that class is not thread-safe and sessions run on
     * several threads.
     */
    private static SimpleDateFormat timestampFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * Compares the server's CRC32 of a remote file (XCRC) with the CRC32 of the local file.
     */
    public boolean checksum(File local, String remotePath) throws FtpException {
        String reply = client().command("XCRC " + remotePath);
        // The CRC is the last space-separated word of the reply, so "250 1A2B3C4D" gives 1A2B3C4D.
        String remote = reply.substring(reply.lastIndexOf(' ') + 1).trim();
        CRC32 crc = new CRC32();
        try (InputStream in = new FileInputStream(local)) {
            byte[] buffer = new byte[blockTransferSize];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                crc.update(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new FtpException(e.getMessage(), e);
        }
        // Both sides are compared as hex without leading zeros: toHexString has none, and the
        // regex strips them from the remote value while keeping a lone 0. So "0000ABCD" matches a
        // local CRC of 0xabcd, case-insensitively, and "0000" matches a CRC of 0.
        return Long.toHexString(crc.getValue()).equalsIgnoreCase(remote.replaceFirst("^0+(?=.)", ""));
    }

    /**
     * Whether the server listed the feature in its FEAT reply at connect time (no I/O).
     */
    public boolean isFeatureSupported(String feature) {
        // Only the upper-cased first word of each FEAT line is stored, so "rest" matches a "REST
        // STREAM" line but "REST STREAM" does not.
        return features.contains(feature.toUpperCase());
    }

    public int getMode() {
        return mode;
    }

    public void setAscii() throws FtpException {
        mode = 1;
        // Each of these setters sends TYPE at once when connected; otherwise only the mode is
        // stored, and connect sends it later.
        sendType();
    }

    public void setBinary() throws FtpException {
        mode = 2;
        sendType();
    }

    public void setAuto(boolean auto) throws FtpException {
        // setAuto(false) returns to binary, not to the mode set before auto.
        mode = auto ? 0 : 2;
        sendType();
    }

    private void sendType() throws FtpException {
        if (client != null) {
            // Only text mode sends TYPE A; binary and auto both use TYPE I, and auto picks
            // TextMode or BinaryMode per file on the client side.
            client.command(mode == 1 ? "TYPE A" : "TYPE I");
        }
    }

    private TransferMode transferMode() {
        // A new mode object per transfer; any code other than 0 or 1 gives binary.
        if (mode == 0) {
            return new AutoMode(this);
        }
        return mode == 1 ? new TextMode(this) : new BinaryMode(this);
    }

    public void interrupt() {
        // Only sets the flag; the transfer loops check it after each block or byte read and stop
        // without an exception, returning what they wrote.
        interrupted = true;
    }

    public boolean interrupted() {
        return interrupted;
    }

    public void reset() {
        // The flag stays set until reset; the item threads call reset before each file.
        interrupted = false;
    }

    public File makeLocalDir(String relative) {
        File dir = new File(localDir, relative);
        // The File is returned whether mkdirs created it or it existed already.
        dir.mkdirs();
        return dir;
    }

    public void fireEvent(FtpEvent event) {
        // Iterates over a copy, so listeners added or removed during delivery do not disturb this
        // loop; each event chooses its own callback in accept.
        for (Iterator i = new Vector(listeners).iterator(); i.hasNext(); ) {
            event.accept((FtpListener) i.next());
        }
    }

    public String getDiskEncoding() {
        // Disk bytes are taken to be in the JVM default charset and wire bytes in UTF-8; TextMode
        // re-encodes single bytes between the two.
        return Charset.defaultCharset().name();
    }

    public String getWireEncoding() {
        return "UTF-8";
    }

    /**
     * These static accessors give the transfer modes and item threads read access to private
     * state.
     */
    static String getProgressPath(Ftps ftps) {
        return ftps.progressPath;
    }

    static long getProgressInterval(Ftps ftps) {
        return ftps.blockTransferSize;
    }

    static File getLocalDirectory(Ftps ftps) {
        return ftps.localDir;
    }

    static boolean isTransferInterrupted(Ftps ftps) {
        return ftps.interrupted;
    }

    static boolean isProgressEnabled(Ftps ftps) {
        // Progress counts as enabled whenever any listener is registered, even one that only
        // handles errors.
        return !ftps.listeners.isEmpty();
    }

    // One byte re-encoded from one charset into another; unchanged when either is unknown or both are equal.
    static int convertByte(int b, String from, String to) {
        if (from == null || to == null || from.equals(to)) {
            return b;
        }
        // The byte is decoded on its own and re-encoded; a result that is not exactly one byte
        // keeps the original. From ISO-8859-1 to UTF-8, 0x41 stays 0x41, while 0xE9 becomes the
        // two bytes C3 A9 and so is returned unchanged as 0xE9.
        byte[] converted = new String(new byte[]{(byte) b}, Charset.forName(from)).getBytes(Charset.forName(to));
        return converted.length == 1 ? converted[0] & 0xff : b;
    }

    static Collection getListenerCollection(Ftps ftps) {
        return ftps.listeners;
    }

    // Creates (errors ignored) and enters each segment of a relative remote path.
    static void enterRemoteDir(Ftps ftps, String relative) throws FtpException {
        // Splits on both slash and backslash, so "a\b/c" enters a, b and then c; empty segments
        // from doubled or leading separators are skipped.
        String[] segments = relative.split("[/\\\\]");
        for (int i = 0; i < segments.length; i++) {
            if (segments[i].length() == 0) {
                continue;
            }
            try {
                // MKD errors are ignored, so an existing directory does not stop the walk; CWD
                // errors are not, so a segment that cannot be entered fails the file.
                ftps.makeDir(segments[i]);
            } catch (FtpException ignored) {
            }
            ftps.setDir(segments[i]);
        }
    }

    public int getConnectionType() {
        return connectionType;
    }

    public void setConnectionType(int connectionType) {
        this.connectionType = connectionType;
    }

    public boolean getPreserveDownloadTimestamp() {
        return preserveDownloadTimestamp;
    }

    public void setPreserveDownloadTimestamp(boolean preserve) {
        preserveDownloadTimestamp = preserve;
    }

    public boolean getPreserveUploadTimestamp() {
        return preserveUploadTimestamp;
    }

    public void setPreserveUploadTimestamp(boolean preserve) {
        preserveUploadTimestamp = preserve;
    }

    public TimeZone getTimeZone() {
        return timeZone;
    }

    public void setTimezone(TimeZone timeZone) {
        this.timeZone = timeZone;
    }

    public boolean getPassive() {
        return passive;
    }

    public void setPassive(boolean passive) {
        this.passive = passive;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getBlockTransferSize() {
        return blockTransferSize;
    }

    public void setBlockTransferSize(int size) {
        blockTransferSize = size;
    }

    public boolean getCompression() {
        return compression;
    }

    public void setCompression(boolean compression) {
        this.compression = compression;
    }

    public void setDataPortRange(int start, int end) {
        dataPortStart = start;
        dataPortEnd = end;
    }

    public int getDataPortStart() {
        return dataPortStart;
    }

    public int getDataPortEnd() {
        return dataPortEnd;
    }

    public boolean getErrorOnSizeCommand() {
        return errorOnSizeCommand;
    }

    public void setErrorOnSizeCommand(boolean error) {
        errorOnSizeCommand = error;
    }

    public FtpFileParser getFtpFileParser() {
        return ftpFileParser;
    }

    public void setFtpFileParser(FtpFileParser parser) {
        ftpFileParser = parser;
    }

    public File getLocalDir() {
        return localDir;
    }

    public void setLocalDir(File dir) {
        localDir = dir;
    }

    public int getLinger() {
        return linger;
    }

    public void setLinger(int linger) {
        this.linger = linger;
    }

    public String getPortAddress() {
        return portAddress;
    }

    public void setPortAddress(String address) {
        portAddress = address;
    }

    public void setProxyAuthentication(String user, String password) {
        proxyUsername = user;
        proxyPassword = password;
    }

    public String getProxyUsername() {
        return proxyUsername;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyHost(String host, int port) {
        proxyHostname = host;
        proxyPort = port;
    }

    public String getProxyHostname() {
        return proxyHostname;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public String getProxyType() {
        return proxyType;
    }

    public void setProxyType(String type) {
        proxyType = type;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public Collection getListeners() {
        return listeners;
    }

    /**
     * Replaces the collection itself; item threads created afterwards share the new one, while
     * ones created before keep the old one.
     */
    public void setListeners(Collection listeners) {
        this.listeners = listeners;
    }

    /**
     * Plain control connection; USER, PASS when asked for, ACCT when an account is given.
     */
    public static class DefaultStrategy {

        public DefaultStrategy() {
        }

        public void authenticate(FtpsClient client, String username, String password, String account)
            throws FtpException {
            // The USER reply decides the next step: only a reply starting with 331 leads to PASS,
            // so a reply such as 230 skips the password.
            client.sendCommand("USER " + username);
            if (client.readResponse().startsWith("331")) {
                client.sendCommand("PASS " + password);
                client.readResponse();
            }
            // The connect methods here pass null, so they never send ACCT.
            if (account != null) {
                client.sendCommand("ACCT " + account);
                client.readResponse();
            }
        }

        public FtpsClient createClient(Ftps parent, ConnectionParameters parameters, SSLContext sslContext,
            String[] enabledCipherSuites, Logger logger) throws FtpException {
            // The base strategy opens a plain connection and ignores the SSL context and cipher
            // suites.
            return FtpsClient.openPlain(parent, parameters, logger);
        }
    }

    /**
     * Moves file data between the streams; code 0 auto, 1 text, 2 binary; direction 0 upload, 1 download.
     */
    abstract static class TransferMode {

        final Ftps owner;
        private final int code;

        TransferMode(Ftps owner, int code) {
            this.owner = owner;
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Returns the bytes written to out, excluding offset, which only shifts the totals in
         * progress events; size is the expected total, 0 when unknown, and only feeds events.
         */
        public abstract long transmit(InputStream in, OutputStream out, String file, int direction, long size,
            long offset) throws FtpException;
    }

    /**
     * Copies bytes unchanged, one block at a time, with a progress event per block.
     */
    static class BinaryMode extends TransferMode {

        BinaryMode(Ftps owner) {
            super(owner, 2);
        }

        @Override
        public long transmit(InputStream in, OutputStream out, String file, int direction, long size, long offset)
            throws FtpException {
            File dir = Ftps.getLocalDirectory(owner);
            // The absolute local directory labels each progress event.
            String localDir = dir != null ? dir.getAbsolutePath() : "";
            byte[] buffer = new byte[owner.getBlockTransferSize()];
            long total = 0;
            try {
                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    // The check follows a read, so when the flag is set the block just read is
                    // dropped rather than written.
                    if (Ftps.isTransferInterrupted(owner)) {
                        break;
                    }
                    out.write(buffer, 0, n);
                    total += n;
                    // One event per block: a 1 MiB file with 8192-byte blocks gives 128 events
                    // when each read returns a full block.
                    owner.fireEvent(new FtpProgressEvent(owner, file, Ftps.getProgressPath(owner), localDir, direction,
                        total + offset, n, size));
                }
                // out is flushed after an interrupt as well; the caller closes it.
                out.flush();
                return total;
            } catch (IOException e) {
                throw new FtpException(e.getMessage(), e);
            }
        }
    }

    static class AuthTlsStrategy extends DefaultStrategy {
        private AuthTlsStrategy() {
            super();
        }

        @Override
        public void authenticate(
            FtpsClient client,
            String username,
            String password,
            String account)
            throws FtpException {

            // authorize is called before any login command is sent.
            client.authorize(lookupStrings[0]);
            // Without a certificate verifier the login goes ahead; with one, its authorized()
            // result decides.
            boolean verified = client.getFtpsCertificateVerifier() != null ? client.getFtpsCertificateVerifier().authorized() : true;
            if (verified) {
                super.authenticate(client, username, password, account);
                // After login come bufferSize and then protection level P; a refused protection
                // level fails the login with the server's message wrapped, while a bufferSize
                // failure passes through as it is, and Ftps.connect then disconnects.
                client.bufferSize();

                {
                    try {
                        client.protectionLevel('P');
                    } catch (FtpException ex) {
                        throw new FtpException("data channel protection refused: " + ex.getMessage(), ex);
                    }
                }
            } else {
                // A verifier that does not authorize stops the login before USER is sent.
                throw new FtpException(lookupStrings[1]);
            }
        }

        private static final String[] lookupStrings = decodeAll(new String[]{"", ""});

        private static String[] decodeAll(String[] strings) {
            for (int i = 0; i < strings.length; i++) {
                strings[i] = decode(strings[i]);
            }
            return strings;
        }

        // XOR-decodes a string with a five-character key
        private static String decode(String string) {
            char[] value = string.toCharArray();
            for (int i = 0, length = value.length; i < length; i++) {
                int i1 = i % 5;
                char key;
                switch (i1) {
                    case 0:
                        key = 85;
                        break;
                    case 1:
                        key = 47;
                        break;
                    case 2:
                        key = 101;
                        break;
                    case 3:
                        key = 86;
                        break;
                    default:
                        key = 55;
                }
                value[i] = (char) (value[i] ^ key);
            }
            return (new String(value)).intern();
        }
    }

    static class AuthSslStrategy extends DefaultStrategy {
        private AuthSslStrategy() {
            super();
        }

        @Override
        public void authenticate(
            FtpsClient client,
            String username,
            String password,
            String account)
            throws FtpException {

            // Same order as AuthTlsStrategy: authorize, verifier check, login, bufferSize, then
            // protection level P.
            client.authorize(lookupStrings[0]);
            boolean verified = client.getFtpsCertificateVerifier() != null ? client.getFtpsCertificateVerifier().authorized() : true;
            if (verified) {
                super.authenticate(client, username, password, account);
                client.bufferSize();

                {
                    try {
                        client.protectionLevel('P');
                    } catch (FtpException ex) {
                        throw new FtpException("data channel protection refused: " + ex.getMessage(), ex);
                    }
                }
            } else {
                throw new FtpException(lookupStrings[1]);
            }
        }

        private static final String[] lookupStrings = decodeAll(new String[]{"", ""});

        private static String[] decodeAll(String[] strings) {
            for (int i = 0; i < strings.length; i++) {
                strings[i] = decode(strings[i]);
            }
            return strings;
        }

        // XOR-decodes a string with a five-character key
        private static String decode(String string) {
            char[] value = string.toCharArray();
            for (int i = 0, length = value.length; i < length; i++) {
                int i1 = i % 5;
                char key;
                switch (i1) {
                    case 0:
                        key = 47;
                        break;
                    case 1:
                        key = 77;
                        break;
                    case 2:
                        key = 92;
                        break;
                    case 3:
                        key = 103;
                        break;
                    default:
                        key = 99;
                }
                value[i] = (char) (value[i] ^ key);
            }
            return (new String(value)).intern();
        }
    }

    static class ImplicitSslStrategy extends DefaultStrategy {
        private ImplicitSslStrategy() {
            super();
        }

        @Override
        public void authenticate(
            FtpsClient client,
            String username,
            String password,
            String account)
            throws FtpException {

            // No authorize call here: the connection comes from openProtected, and the verifier is
            // consulted right away.
            boolean verified = client.getFtpsCertificateVerifier() != null ? client.getFtpsCertificateVerifier().authorized() : true;
            if (verified) {
                super.authenticate(client, username, password, account);

                // Unlike the other two strategies, a bufferSize failure is wrapped in the same
                // protection-refused message.
                try {
                    client.bufferSize();
                    client.protectionLevel('P');
                } catch (FtpException ex) {
                    throw new FtpException("data channel protection refused: " + ex.getMessage(), ex);
                }

            } else {
                throw new FtpException(lookupString);
            }
        }

        @Override
        public FtpsClient createClient(
            Ftps parent,
            ConnectionParameters parameters,
            SSLContext sslContext,
            String[] enabledCipherSuites,
            Logger logger)
            throws FtpException {

            // The only strategy that overrides createClient, and so the only one that passes the
            // SSL context and cipher suites on.
            return FtpsClient.openProtected(parent,
                parameters,
                sslContext,
                enabledCipherSuites,
                logger);
        }

        private static final String lookupString = decode("");

        // XOR-decodes a string with a five-character key
        private static String decode(String s) {
            char[] ac = s.toCharArray();
            int i = ac.length;
            for (int j = 0; j < i; j++) {
                int k = j % 5;
                char c = '\0';
                switch (k) {
                    case 0:
                        c = '\032';
                        break;

                    case 1:
                        c = '`';
                        break;

                    case 2:
                        c = '(';
                        break;

                    case 3:
                        c = '\035';
                        break;

                    case 4:
                        c = 'n';
                        break;
                }
                ac[j] = (char) (ac[j] ^ c);
            }

            return (new String(ac)).intern();
        }

    }

    static class TextMode extends TransferMode {
        public TextMode(Ftps owner) {
            super(owner, 1);
            // TextMode declares its own final owner field, hiding the inherited one; both hold the
            // same Ftps.
            this.owner = owner;
        }

        @Override
        public long transmit(
            InputStream in,
            OutputStream out,
            String localFile,
            int direction,
            long size,
            long startOffset)
            throws FtpException {

            try {
                String localEOL = System.getProperties()
                    .getProperty(lookupStrings[0]);
                long totalRead = 0;

                byte[] pattern;
                byte[] replacement;

                // Upload replaces each occurrence of localEOL with lookupStrings[1]; download
                // swaps pattern and replacement, so the two directions undo each other.
                if (direction == 0) {
                    pattern = localEOL.getBytes();
                    replacement = lookupStrings[1].getBytes();
                } else {
                    pattern = lookupStrings[1].getBytes();
                    replacement = localEOL.getBytes();
                }

                // An empty or unknown-size transfer gets an opening event at the start offset,
                // with the remote directory in both the path and local path slots.
                if (size == 0) {
                    owner.fireEvent(new FtpProgressEvent(owner,
                        localFile,
                        Ftps.getProgressPath(owner),
                        Ftps.getProgressPath(owner),
                        direction,
                        totalRead + startOffset,
                        0L,
                        size));
                }
                int b = -1;
                int patternPosition = 0;
                // Output collects in notifyBuf and is written when at least one progress interval
                // of output bytes has gathered since the last event, and once more at the end.
                long nextEventTransferredBytes = totalRead +
                    Ftps.getProgressInterval(owner);

                ByteArrayOutputStream notifyBuf = new ByteArrayOutputStream();

                String directory = "";
                File dir = Ftps.getLocalDirectory(owner);
                if (dir != null) {
                    directory = dir.getAbsolutePath();
                }
                while ((b = in.read()) != -1) {
                    if (Ftps.isTransferInterrupted(owner)) {
                        break;
                    }
                    if (patternPosition > 0 && b != pattern[patternPosition] && b == pattern[0]) {
                        // the byte breaks a partial match but starts a new one: the partial match is flushed
                        notifyBuf.write(pattern, 0, patternPosition);
                        totalRead += patternPosition;
                        patternPosition = 0;
                    }
                    // Matching runs byte by byte against pattern. With pattern AB and replacement
                    // Z: "xABy" gives x, Z, y with x and y re-encoded; "AAB" gives A then Z
                    // through the restart above; "AC" gives A then C, with C left as read.
                    if (b == pattern[patternPosition]) {
                        ++patternPosition;
                        if (patternPosition == pattern.length) {
                            notifyBuf.write(replacement);
                            // totalRead counts output bytes, so a replacement longer or shorter
                            // than the pattern makes the total differ from the input size.
                            totalRead += replacement.length;
                            patternPosition = 0;
                        }
                    } else {
                        if (patternPosition > 0) {
                            // a pending partial match is flushed and the current byte is written unconverted
                            notifyBuf.write(pattern, 0,
                                patternPosition);
                            totalRead += patternPosition;
                            patternPosition = 0;
                        } else if (direction == 0) {
                            // Only bytes outside any match are re-encoded, one at a time, from
                            // disk to wire encoding on upload and back on download.
                            b = Ftps.convertByte(b,
                                owner.getDiskEncoding(),
                                owner.getWireEncoding());
                        } else {
                            b = Ftps.convertByte(b,
                                owner.getWireEncoding(),
                                owner.getDiskEncoding());
                        }
                        notifyBuf.write(b);
                        ++totalRead;
                    }

                    // The next threshold moves only when an event fires, and an event fires only
                    // when some listener is registered.
                    if (totalRead >= nextEventTransferredBytes) {
                        byte[] bytes = notifyBuf.toByteArray();
                        out.write(bytes);
                        out.flush();

                        notifyBuf.reset();

                        if (Ftps.isProgressEnabled(owner)) {
                            // The event source is this TextMode, not the Ftps, and the local
                            // directory goes into the path slot.
                            owner.fireEvent(new FtpProgressEvent(this,
                                localFile,
                                directory,
                                direction,
                                totalRead + startOffset,
                                bytes.length,
                                size));
                            nextEventTransferredBytes = totalRead +
                                Ftps.getProgressInterval(owner);
                        }
                    }
                }

                // a partial match left at the end is written as it was read
                notifyBuf.write(pattern, 0, patternPosition);
                totalRead += patternPosition;
                byte[] bytes = notifyBuf.toByteArray();
                // bytes.length here is the size of the final flush only, 0 when nothing was left.
                if ((bytes != null) && (bytes.length > 0)) {
                    out.write(bytes);
                    notifyBuf.reset();
                }
                out.flush();

                // The closing event fires whatever the size, with localFile as both filename and
                // path and the local directory as localPath; its step count is the last flush.
                owner.fireEvent(new FtpProgressEvent(this,
                    localFile,
                    localFile,
                    directory,
                    direction,
                    totalRead + startOffset,
                    bytes.length,
                    size));

                return totalRead;
            } catch (IOException e) {
                throw new FtpException(e.getMessage(), e);
            }
        }

        final Ftps owner;
        private static final String[] lookupStrings = decodeAll(new String[]{
            "", ""});

        private static String[] decodeAll(String lookupStrings[]) {
            for (int i = 0; i < lookupStrings.length; i++) {
                lookupStrings[i] = decode(lookupStrings[i]).intern();
            }

            return lookupStrings;
        }

        // XOR-decodes a string with a five-character key
        private static String decode(String s) {
            char[] ac = s.toCharArray();
            int i = ac.length;
            for (int j = 0; j < i; j++) {
                int k = j % 5;
                char c = '\0';
                switch (k) {
                    case 0:
                        c = '+';
                        break;

                    case 1:
                        c = '\'';
                        break;

                    case 2:
                        c = 'b';
                        break;

                    case 3:
                        c = '\\';
                        break;

                    case 4:
                        c = 'U';
                        break;
                }
                ac[j] = (char) (ac[j] ^ c);
            }

            return (new String(ac));
        }

    }

    static class AutoMode extends TransferMode {
        public AutoMode(Ftps owner) {
            super(owner, 0);
            this.owner = owner;
        }

        @Override
        public long transmit(
            InputStream in,
            OutputStream out,
            String file,
            int direction,
            long size,
            long offset)
            throws FtpException {

            // The choice depends only on the file name: the local name on upload, the remote name
            // on download.
            return selectMode(file).transmit(in, out, file, direction, size, offset);
        }

        private TransferMode selectMode(String file) {
            return (isTextFile(file)) ? new TextMode(owner) : new BinaryMode(owner);
        }

        //Compare by mime type
        private boolean isTextFile(String file) {
            // A new map per call, so each check reads the type mappings again; a name without a
            // mapping gets the default type, application/octet-stream, and a type that does not
            // parse gives binary.
            MimetypesFileTypeMap mimeTypes = new MimetypesFileTypeMap();
            String str = mimeTypes.getContentType(file);

            try {
                MimeType match = new MimeType(str);
                return match.getPrimaryType().equals(lookupString);
            } catch (MimeTypeParseException ex) {
                return false;
            }
        }

        final Ftps owner;
        private static final String lookupString = decode("");

        // XOR-decodes a string with a five-character key
        private static String decode(String s) {
            char[] ac = s.toCharArray();
            int i = ac.length;
            for (int j = 0; j < i; j++) {
                int k = j % 5;
                char c = '\0';
                switch (k) {
                    case 0:
                        c = 'V';
                        break;

                    case 1:
                        c = 'G';
                        break;

                    case 2:
                        c = 'n';
                        break;

                    case 3:
                        c = 'R';
                        break;

                    case 4:
                        c = 'k';
                        break;
                }
                ac[j] = (char) (ac[j] ^ c);
            }

            return (new String(ac)).intern();
        }

    }

    static class FtpsDownloadItem extends Thread {
        public FtpsDownloadItem(
            Ftps owner,
            Ftps source,
            Vector items,
            boolean chkSmUpload,
            String rDir,
            File lDir) {

            this.owner = owner;
            boolean bl = Ftps.flowFlag;
            srcFtp = source;
            subFtp = null;
            dnldVct = null;
            chkSmUpld = false;
            rmtDir = null;
            lclDir = null;
            conFlag = true;
            stop = false;
            errorOccured = false;
            errorMsg = null;
            dnldVct = items;
            chkSmUpld = chkSmUpload;
            rmtDir = rDir;
            lclDir = lDir;
            // subFtp is a separate session with source's credentials; the settings listed below
            // are copied once, and later changes on source reach it only through the shared
            // listener collection.
            subFtp = new Ftps(source.getHostname(), source.getUsername(), source.getPassword());

            subFtp.setPreserveDownloadTimestamp(source.getPreserveDownloadTimestamp());
            subFtp.setPreserveUploadTimestamp(source.getPreserveUploadTimestamp());
            subFtp.setTimezone(source.getTimeZone());
            subFtp.setConnectionType(source.getConnectionType());
            subFtp.setPassive(source.getPassive());
            subFtp.setPort(source.getPort());
            subFtp.setBlockTransferSize(source.getBlockTransferSize());
            subFtp.setCompression(source.getCompression());
            subFtp.setDataPortRange(source.getDataPortStart(), source.getDataPortEnd());
            subFtp.setErrorOnSizeCommand(source.getErrorOnSizeCommand());
            subFtp.setFtpFileParser(source.getFtpFileParser());
            subFtp.setLocalDir(source.getLocalDir());
            subFtp.setLinger(source.getLinger());
            subFtp.setPortAddress(source.getPortAddress());
            subFtp.setProxyAuthentication(source.getProxyUsername(), source.getProxyPassword());
            subFtp.setProxyHost(source.getProxyHostname(), source.getProxyPort());
            subFtp.setProxyType(source.getProxyType());
            subFtp.setTimeout(source.getTimeout());
            subFtp.setListeners(source.getListeners());
            if (Toggles.flag) {
                Ftps.flowFlag = !bl;
            }
        }

        public boolean getConnected() {
            return conFlag;
        }

        /**
         * Stops only the current file; the next file starts after reset() clears the flag.
         */
        public void interruptTransfer() {
            try {
                subFtp.interrupt();
            } catch (Exception ex) {
            }
        }

        /**
         * Sets stop, checked before each file, and interrupts the current file, so the batch ends
         * after it.
         */
        public void cancelTransfer() {
            try {
                stop = true;
                subFtp.interrupt();
            } catch (Exception ex) {
            }
        }

        public boolean error() {
            return errorOccured;
        }

        public String getErrorMessage() {
            return errorMsg;
        }

        @Override
        public void run() {
            try {
                // A failed connect goes to the outer catch, which records the error, and finally
                // still disconnects.
                subFtp.connect();

                if (subFtp.getMode() == 1) {
                    subFtp.setAscii();
                } else if (subFtp.getMode() == 2) {
                    subFtp.setBinary();
                } else if (subFtp.getMode() == 0) {
                    subFtp.setAuto(true);
                }

                conFlag = true;
                Enumeration paths = dnldVct.elements();
                while (paths.hasMoreElements()) {
                    if (stop) {
                        break;
                    }
                    // Each file starts from a clear flag and from rmtDir and lclDir, because the
                    // previous file may have moved both sessions into a subdirectory.
                    subFtp.reset();
                    subFtp.setDir(rmtDir);
                    subFtp.setLocalDir(lclDir);
                    String path = (String) paths.nextElement();
                    File file = new File(path);
                    String fileDir = PathUtil.relativePath(new File(rmtDir), file);

                    // A non-empty relative directory is entered remotely with CWD and created
                    // under lclDir locally, and the download goes there.
                    if ((fileDir != null) && !fileDir.equals("")) {
                        subFtp.setDir(fileDir);
                        subFtp.setLocalDir(subFtp.makeLocalDir(
                            fileDir));
                    }
                    try {
                        subFtp.download(file.getName());

                        File downloadedFile = new File(subFtp.getLocalDir() +
                            "" + file.getName());
                        long fsize = downloadedFile.length();

                        //check file transfer integrity
                        if (fsize > 0L && chkSmUpld && srcFtp.isFeatureSupported(lookupStrings[1])) {
                            String remoteDir = subFtp.getDir();
                            if (!remoteDir.endsWith("") && !remoteDir.endsWith("")) {
                                remoteDir = remoteDir + "";
                            }
                            // The CRC check runs only for a non-empty downloaded file when
                            // checking was requested and the source session listed
                            // lookupStrings[1] in FEAT; a mismatch is thrown into the catch below
                            // like any transfer error.
                            if (!subFtp.checksum(downloadedFile, remoteDir + file.getName())) {
                                throw new FtpException(lookupStrings[0]);
                            }
                        }
                    } catch (FtpException e) {
                        // An error after an interrupt is not reported; the loop goes on to the
                        // next file, or ends when stop is set.
                        if (subFtp.interrupted()) {
                            continue;
                        }
                        errorOccured = true;
                        errorMsg = e.getMessage();
                        Iterator list = Ftps.getListenerCollection(owner).iterator();
                        while (list.hasNext()) {
                            FtpListener listener = (FtpListener) list.next();
                            // The event's source is this thread and mode 1 marks a download; paths
                            // are built from rmtDir, fileDir, lclDir and the file name.
                            if (listener instanceof FtpErrorListener) {
                                ((FtpErrorListener) listener).
                                    error(new FtpErrorEvent(this,
                                        file.getName(), rmtDir +
                                        "" + fileDir,
                                        lclDir + File.separator +
                                        fileDir + File.separator +
                                        file.getName(), 1));
                            }
                        }
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                // Exceptions outside the per-file catch, such as a failed connect or a CWD to
                // rmtDir or fileDir, end the whole batch.
                errorOccured = true;
                errorMsg = e.getMessage();
            } finally {
                // conFlag turns false only here, so getConnected reports true from construction
                // until run finishes.
                subFtp.disconnect();
                conFlag = false;
            }
        }

        private Ftps srcFtp;
        private Ftps subFtp; // download connection
        private Vector dnldVct; // files to download
        private boolean chkSmUpld = false; // checksum support
        private String rmtDir; // remote directory of items
        private File lclDir; // local directory of items
        private boolean conFlag;
        private volatile boolean stop;
        /**
         * errorOccured and errorMsg are not volatile; the caller reads them only after join, which
         * makes this thread's writes visible.
         */
        private boolean errorOccured;
        private String errorMsg;
        final Ftps owner;
        private static final String[] lookupStrings = decodeAll(new String[]{
            "", ""});

        private static String[] decodeAll(String[] lookupStrings) {
            for (int i = 0; i < lookupStrings.length; i++) {
                lookupStrings[i] = decode(lookupStrings[i]);
            }

            return lookupStrings;
        }

        // XOR-decodes a string with a five-character key
        private static String decode(String s) {
            char[] ac = s.toCharArray();
            int i = ac.length;
            for (int j = 0; j < i; j++) {
                int k = j % 5;
                char c = '\0';
                switch (k) {
                    case 0:
                        c = 't';
                        break;

                    case 1:
                        c = 'u';
                        break;

                    case 2:
                        c = 'A';
                        break;

                    case 3:
                        c = 'D';
                        break;

                    case 4:
                        c = '.';
                        break;
                }
                ac[j] = (char) (ac[j] ^ c);
            }

            return (new String(ac)).intern();
        }

    }

    static class FtpsUploadItem extends Thread {
        public FtpsUploadItem(
            Ftps owner,
            Ftps source,
            String rPath,
            Vector items,
            String rDir,
            File baseLDir,
            boolean chkSmUpload) {

            this.owner = owner;
            boolean bl = Ftps.flowFlag;
            srcFtp = source;

            upldVct = null;
            remotePath = null;
            errorOccured = false;
            errorMsg = null;
            chkSmUpld = false;
            conFlag = true;
            stop = false;
            // When non-null, remotePath becomes the remote name of every file in the batch;
            // Ftps.upload passes null.
            remotePath = rPath;
            upldVct = items;
            rmtDir = rDir;
            baseLclDir = baseLDir;
            chkSmUpld = chkSmUpload;

            subFtp = new Ftps(source.getHostname(), source.getUsername(),
                source.getPassword());

            subFtp.setTimezone(source.getTimeZone());

            subFtp.setPreserveDownloadTimestamp(source.getPreserveDownloadTimestamp());
            subFtp.setPreserveUploadTimestamp(source.getPreserveUploadTimestamp());
            subFtp.setPassive(source.getPassive());
            subFtp.setPort(source.getPort());
            subFtp.setBlockTransferSize(source.getBlockTransferSize());
            subFtp.setCompression(source.getCompression());
            subFtp.setConnectionType(source.getConnectionType());
            subFtp.setDataPortRange(source.getDataPortStart(), source.getDataPortEnd());
            subFtp.setErrorOnSizeCommand(source.getErrorOnSizeCommand());
            subFtp.setFtpFileParser(source.getFtpFileParser());
            subFtp.setLocalDir(source.getLocalDir());
            subFtp.setLinger(source.getLinger());
            subFtp.setPortAddress(source.getPortAddress());
            subFtp.setProxyAuthentication(source.getProxyUsername(), source.getProxyPassword());
            subFtp.setProxyHost(source.getProxyHostname(), source.getProxyPort());
            subFtp.setProxyType(source.getProxyType());
            subFtp.setTimeout(source.getTimeout());
            subFtp.setListeners(source.getListeners());
            if (bl) {
                Toggles.flag = !Toggles.flag;
            }
        }

        public boolean getConnected() {
            return conFlag;
        }

        public void interruptTransfer() {
            try {
                subFtp.interrupt();
            } catch (Exception ex) {
            }
        }

        public void cancelTransfer() {
            try {
                stop = true;
                subFtp.interrupt();
            } catch (Exception ex) {
            }
        }

        public boolean error() {
            return errorOccured;
        }

        public String getErrorMessage() {
            return errorMsg;
        }

        @Override
        public void run() {
            try {
                subFtp.connect();

                if (subFtp.getMode() == 1) {
                    subFtp.setAscii();
                } else if (subFtp.getMode() == 2) {
                    subFtp.setBinary();
                } else if (subFtp.getMode() == 0) {
                    subFtp.setAuto(true);
                }

                conFlag = true;
                Enumeration paths = upldVct.elements();
                while (paths.hasMoreElements()) {
                    if (stop) {
                        break;
                    }
                    subFtp.reset();
                    // Each file starts again from rmtDir, because enterRemoteDir leaves the
                    // session inside the previous file's subdirectory.
                    subFtp.setDir(rmtDir);
                    String path = (String) paths.nextElement();
                    currentLocal = new File(path);

                    // The directory relative to baseLclDir is rebuilt on the server segment by
                    // segment, creating directories that are missing.
                    String nextDir = PathUtil.relativePath(baseLclDir, currentLocal);
                    if ((nextDir != null) && !nextDir.equals("")) {
                        Ftps.enterRemoteDir(subFtp, nextDir);
                    }

                    // Paths that are not regular files upload nothing, though their remote
                    // directory path has already been entered.
                    if (currentLocal.isFile()) {
                        try {
                            subFtp.upload(remotePath, currentLocal);
                            long length = currentLocal.length();

                            // Same integrity rule as for downloads: a non-empty file, checking
                            // requested, and the feature listed in source's FEAT set.
                            if (length > 0L && chkSmUpld && srcFtp.isFeatureSupported(lookupStrings[1])) {
                                String dir = subFtp.getDir();
                                if (!dir.endsWith("") && !dir.endsWith("")) {
                                    dir = dir + "";
                                }
                                if (!subFtp.checksum(currentLocal, dir +
                                    currentLocal.getName())) {
                                    throw new FtpException(lookupStrings[0]);
                                }
                            }
                        } catch (FtpException e) {
                            // An error after an interrupt is not reported, and the next file
                            // follows unless stop is set.
                            if (subFtp.interrupted()) {
                                continue;
                            }
                            errorOccured = true;
                            errorMsg = e.getMessage();
                            Iterator list = Ftps.getListenerCollection(owner).iterator();
                            while (list.hasNext()) {
                                FtpListener listener = (FtpListener) list.next();
                                // Mode 0 marks an upload; the getDir call here queries the server
                                // again, and if it fails the exception goes to the outer catch and
                                // ends the batch.
                                if (listener instanceof FtpErrorListener) {
                                    ((FtpErrorListener) listener).error(new
                                        FtpErrorEvent(this,
                                        currentLocal.getName(),
                                        subFtp.getDir(), currentLocal.getPath(),
                                        0));
                                }
                            }
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
                // A failure outside a file's upload, for example in connect or while entering
                // directories, ends the whole batch.
                errorOccured = true;
                errorMsg = e.getMessage();
            } finally {
                // Only the sub-session is closed here; the caller's own session stays connected.
                subFtp.disconnect();
                conFlag = false;
            }
        }

        private Ftps srcFtp;
        private Ftps subFtp; // upload connection
        private Vector upldVct; // files to upload
        private String remotePath;
        private String rmtDir;
        private File baseLclDir;
        /**
         * Kept in a field so that the error handler can name the file that failed.
         */
        private File currentLocal;
        private boolean conFlag;
        private volatile boolean stop;
        private boolean errorOccured;
        private String errorMsg;
        private boolean chkSmUpld = false; // checksum support
        final Ftps owner;
        private static final String[] lookupStrings = decodeAll(new String[]{
            "", ""});

        private static String[] decodeAll(String[] lookupStrings) {
            for (int i = 0; i < lookupStrings.length; i++) {
                lookupStrings[i] = decode(lookupStrings[i]);
            }

            return lookupStrings;
        }

        // XOR-decodes a string with a five-character key
        private static String decode(String s) {
            char[] ac = s.toCharArray();
            int i = ac.length;
            for (int j = 0; j < i; j++) {
                int k = j % 5;
                char c = '\0';
                switch (k) {
                    case 0:
                        c = 'j';
                        break;

                    case 1:
                        c = 'H';
                        break;

                    case 2:
                        c = '\t';
                        break;

                    case 3:
                        c = '\037';
                        break;

                    case 4:
                        c = '`';
                        break;
                }
                ac[j] = (char) (ac[j] ^ c);
            }

            return (new String(ac)).intern();
        }

    }
}
