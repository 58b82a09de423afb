package com.elrorio.inet.ftps;

import com.elrorio.inet.ftp.FtpException;
import com.elrorio.inet.util.ConnectionParameters;
import com.elrorio.util.Logger;

import javax.net.ssl.SSLContext;

class Ftps$ImplicitSslStrategy extends Ftps$DefaultStrategy {
    private Ftps$ImplicitSslStrategy() {
        super(null);
    }

    Ftps$ImplicitSslStrategy(Ftps$1 accessMarker) {
        this();
    }

    @Override
    public void authenticate(
        FtpsClient client,
        String username,
        String password,
        String account)
        throws FtpException {

        boolean verified = client.getFtpsCertificateVerifier() != null ? client.getFtpsCertificateVerifier().authorized() : true;
        if (verified) {
            super.authenticate(client, username, password, account);

            try {
                client.bufferSize();
                client.protectionLevel('P');
            } catch (FtpException ex) {
                // ignored
            }

        } else {
            throw new FtpException(lookupString);
        }
    }

    @Override
    public FtpsClient createClient(
        Ftps parent,
        ConnectionParameters parametersParam,
        SSLContext sslContext,
        String[] enabledCipherSuites,
        Logger logger)
        throws FtpException {

        FtpsClient sessionLocal = FtpsClient.openProtected(parent,
            parametersParam,
            sslContext,
            enabledCipherSuites,
            logger);

        return sessionLocal;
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
