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

class Ftps$FtpsUploadItem extends Thread {
    public Ftps$FtpsUploadItem(
        Ftps owner,
        Ftps ftp2,
        String rPath,
        Vector items,
        String rDir,
        File baseLDir,
        boolean chkSmUpload) {

        this.owner = owner;
        boolean bl = Ftps.flowFlag;
        srcFtp = ftp2;

        upldVct = null;
        remotePath = null;
        errorOccured = false;
        errorMsg = null;
        chkSmUpld = false;
        conFlag = true;
        stop = false;
        remotePath = rPath;
        upldVct = items;
        rmtDir = rDir;
        baseLclDir = baseLDir;
        chkSmUpld = chkSmUpload;

        subFtp = new Ftps(ftp2.getHostname(), ftp2.getUsername(),
            ftp2.getPassword());

        subFtp.setTimezone(ftp2.getTimeZone());

        subFtp.setPreserveDownloadTimestamp(ftp2.getPreserveDownloadTimestamp());
        subFtp.setPreserveUploadTimestamp(ftp2.getPreserveUploadTimestamp());
        subFtp.setPassive(ftp2.getPassive());
        subFtp.setPort(ftp2.getPort());
        subFtp.setBlockTransferSize(ftp2.getBlockTransferSize());
        subFtp.setCompression(ftp2.getCompression());
        subFtp.setConnectionType(ftp2.getConnectionType());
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
            Enumeration enm1 = upldVct.elements();
            while (enm1.hasMoreElements()) {
                if (stop) {
                    break;
                }
                subFtp.reset();
                subFtp.setDir(rmtDir);
                String tmp1 = (String) enm1.nextElement();
                currentLocal = new File(tmp1);

                String nextDir = PathUtil.relativePath(baseLclDir, currentLocal);
                if ((nextDir != null) && !nextDir.equals("")) {
                    Ftps.enterRemoteDir(subFtp, nextDir);
                }

                if (currentLocal.isFile()) {
                    try {
                        subFtp.upload(remotePath, currentLocal);
                        long l = currentLocal.length();

                        if (l > 0L && chkSmUpld && srcFtp.isFeatureSupported(lookupStrings[1])) {
                            String dir = subFtp.getDir();
                            if (!dir.endsWith("") && !dir.endsWith("")) {
                                dir = dir + "";
                            }
                            if (!subFtp.checksum(currentLocal, dir +
                                currentLocal.getName())) {
                                throw new FtpException(lookupStrings[0]);
                            }
                        }
                    } catch (FtpException ex1a) {
                        if (subFtp.interrupted()) {
                            continue;
                        }
                        errorOccured = true;
                        errorMsg = ex1a.getMessage();
                        Iterator list = Ftps.getListenerCollection(owner).iterator();
                        while (list.hasNext()) {
                            FtpListener listener = (FtpListener) list.next();
                            if (listener instanceof FtpErrorListener) {
                                ((FtpErrorListener) listener).error(new
                                    FtpErrorEvent(this,
                                    currentLocal.getName(),
                                    subFtp.getDir(), currentLocal.getPath(),
                                    0));
                            }
                        }
                        ex1a.printStackTrace();
                    }
                }
            }
        } catch (Exception ex2) {
        } finally {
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
    private File currentLocal;
    private boolean conFlag;
    private boolean stop;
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
