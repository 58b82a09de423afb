package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.ftp.FtpProgressEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.net.ssl.SSLHandshakeException;

class Ftps$TextMode extends Ftps$TransferMode {
    public Ftps$TextMode(Ftps owner) {
        super(owner, 1, null);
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

            if (direction == 0) {
                pattern = localEOL.getBytes();
                replacement = lookupStrings[1].getBytes();
            } else {
                pattern = lookupStrings[1].getBytes();
                replacement = localEOL.getBytes();
            }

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
            long nextEventTransferredBytes = totalRead +
                Ftps.getProgressInterval(owner);

            ByteArrayOutputStream notifyBuf = new ByteArrayOutputStream();

            String directory = "";
            File f = Ftps.getLocalDirectory(owner);
            if (f != null) {
                f = Ftps.getLocalDirectory(owner);
                directory = f.getAbsolutePath();
            }
            while ((b = in.read()) != -1) {
                if (Ftps.isTransferInterrupted(owner)) {
                    break;
                }
                if (b == pattern[patternPosition]) {
                    ++patternPosition;
                    if (patternPosition == pattern.length) {
                        notifyBuf.write(replacement);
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

                if (totalRead >= nextEventTransferredBytes) {
                    byte[] ba = notifyBuf.toByteArray();
                    out.write(notifyBuf.toByteArray());
                    out.flush();

                    notifyBuf.reset();

                    if (Ftps.isProgressEnabled(owner)) {
                        owner.fireEvent(new FtpProgressEvent(this,
                            localFile,
                            directory,
                            direction,
                            totalRead + startOffset,
                            ba.length,
                            size));
                        nextEventTransferredBytes = totalRead +
                            Ftps.getProgressInterval(owner);
                    }
                }
            }

            byte[] ba = notifyBuf.toByteArray();
            if ((ba != null) && (ba.length > 0)) {
                out.write(ba);
                notifyBuf.reset();
            }
            out.flush();

            owner.fireEvent(new FtpProgressEvent(this,
                localFile,
                localFile,
                directory,
                direction,
                totalRead + startOffset,
                ba.length,
                size));

            return totalRead;
        } catch (IOException e) {
            if (e instanceof SSLHandshakeException) {
                return 0;
            } else {
                throw new FtpException(e.getMessage(), e);
            }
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
