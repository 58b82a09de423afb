package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpErrorEvent;
import com.elrorio.inet.ftp.FtpErrorListener;
import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpListener;
import com.elrorio.util.PathUtil;
import com.elrorio.util.Toggles;

import java.io.File;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Vector;

class Ftps$FtpsDownloadItem extends Thread {
    public Ftps$FtpsDownloadItem(
        Ftps owner,
        Ftps ftp2,
        Vector items,
        boolean chkSmUpload,
        String rDir,
        File lDir) {

        this.owner = owner;
        boolean bl = Ftps.flowFlag;
        srcFtp = ftp2;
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
        subFtp = new Ftps(ftp2.getHostname(), ftp2.getUsername(), ftp2.getPassword());

        subFtp.setPreserveDownloadTimestamp(ftp2.getPreserveDownloadTimestamp());
        subFtp.setPreserveUploadTimestamp(ftp2.getPreserveUploadTimestamp());
        subFtp.setTimezone(ftp2.getTimeZone());
        subFtp.setConnectionType(ftp2.getConnectionType());
        subFtp.setPassive(ftp2.getPassive());
        subFtp.setPort(ftp2.getPort());
        subFtp.setBlockTransferSize(ftp2.getBlockTransferSize());
        subFtp.setCompression(ftp2.getCompression());
        subFtp.setDataPortRange(ftp2.getDataPortStart(), ftp2.getDataPortEnd());
        subFtp.setErrorOnSizeCommand(ftp2.getErrorOnSizeCommand());
        subFtp.setFtpFileParser(ftp2.getFtpFileParser());
        subFtp.setLocalDir(ftp2.getLocalDir());
        subFtp.setLinger(ftp2.getLinger());
        subFtp.setPortAddress(ftp2.getPortAddress());
        subFtp.setProxyAuthentication(ftp2.getProxyUsername(), ftp2.getProxyPassword());
        subFtp.setProxyHost(ftp2.getProxyHostname(), ftp2.getProxyPort());
        subFtp.setProxyType(ftp2.getProxyType());
        subFtp.setTimeout(ftp2.getTimeout());
        subFtp.setListeners(ftp2.getListeners());
        if (Toggles.flag) {
            Ftps.flowFlag = !bl;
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
            Enumeration enm1 = dnldVct.elements();
            while (enm1.hasMoreElements()) {
                if (stop) {
                    break;
                }
                subFtp.reset();
                subFtp.setDir(rmtDir);
                subFtp.setLocalDir(lclDir);
                String tmp1 = (String) enm1.nextElement();
                File file = new File(tmp1);
                String fileDir = PathUtil.relativePath(new File(rmtDir), file);

                if ((fileDir != null) && !fileDir.equals("")) {
                    subFtp.setDir(fileDir);
                    subFtp.setLocalDir(subFtp.makeLocalDir(
                        fileDir));
                }
                try {
                    subFtp.download(file.getName());

                    File downLoadedFile = new File(subFtp.getLocalDir() +
                        "" + file.getName());
                    long fsize = downLoadedFile.length();

                    //check file transfer integrity
                    if (fsize > 0L && chkSmUpld && srcFtp.isFeatureSupported(lookupStrings[1])) {
                        String remoteDir = subFtp.getDir();
                        if (!remoteDir.endsWith("") && !remoteDir.endsWith("")) {
                            remoteDir = remoteDir + "";
                        }
                        if (!subFtp.checksum(downLoadedFile, remoteDir + file.getName())) {
                            throw new FtpException(lookupStrings[0]);
                        }
                    }
                } catch (FtpException ex1) {
                    if (subFtp.interrupted()) {
                        continue;
                    }
                    errorOccured = true;
                    errorMsg = ex1.getMessage();
                    Iterator list = Ftps.getListenerCollection(owner).iterator();
                    while (list.hasNext()) {
                        FtpListener listener = (FtpListener) list.next();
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
                    ex1.printStackTrace();
                }
            }
        } catch (Exception ex2) {
        } finally {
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
    private boolean stop;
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
