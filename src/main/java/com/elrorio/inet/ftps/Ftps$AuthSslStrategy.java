package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;

class Ftps$AuthSslStrategy extends Ftps$DefaultStrategy {
    private Ftps$AuthSslStrategy() {
        super(null);
    }

    Ftps$AuthSslStrategy(Ftps$1 accessMarker) {
        this();
    }

    @Override
    public void authenticate(
        FtpsClient client,
        String username,
        String password,
        String account)
        throws FtpException {

        client.authorize(lookupStrings[0]);
        boolean verified = client.getFtpsCertificateVerifier() != null ? client.getFtpsCertificateVerifier().authorized() : true;
        if (verified) {
            super.authenticate(client, username, password, account);
            client.bufferSize();

            {
                try {
                    client.protectionLevel('P');
                } catch (FtpException ex) {
                    client.protectionLevel('C');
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
