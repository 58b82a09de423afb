package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;

import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.MimeType;
import javax.activation.MimeTypeParseException;
import javax.activation.MimetypesFileTypeMap;

class Ftps$AutoMode extends Ftps$TransferMode {
    public Ftps$AutoMode(Ftps owner) {
        super(owner, 0, null);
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

        return selectMode(file).transmit(in, out, file, direction, size, offset);
    }

    private Ftps$TransferMode selectMode(String file) {
        return (isTextFile(file)) ? new Ftps$TextMode(owner) : new Ftps$BinaryMode(owner);
    }

    //Compare by mime type
    private boolean isTextFile(String file) {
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
