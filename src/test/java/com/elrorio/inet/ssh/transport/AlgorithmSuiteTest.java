/*
 * Checks how AlgorithmSuite chooses one name for each of the ten KEXINIT name lists, given a
 * client message and a server message, and that it fails when some list has no name in common.
 */
package com.elrorio.inet.ssh.transport;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elrorio.inet.ssh.transport.messages.SshMsgKexInit;
import java.io.IOException;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class AlgorithmSuiteTest {

    /**
     * The lists are given in KEXINIT order, and the zero array fills the 16-byte cookie.
     */
    private static SshMsgKexInit kexInit(String... lists) throws IOException {
        return new SshMsgKexInit(new byte[16], lists, false);
    }

    @Test
    void negotiatesFirstClientNameTheServerLists() throws IOException {
        SshMsgKexInit client = kexInit("k1,k2", "h1,h2", "c1,c2", "c2,c1", "m1", "m2,m1", "none", "none", "", "en");
        SshMsgKexInit server = kexInit("k2,k1", "h2", "c2,c1", "c1", "m1,m2", "m1", "none,zlib", "none", "de", "");
        AlgorithmSuite suite = new AlgorithmSuite(client, server);
        // Each choice is the first client name that the server also lists. So k1 beats the
        // server's preferred k2, client "c2,c1" against server "c1" gives c1, and each language
        // pair yields an empty name because one side of it is empty.
        assertEquals(Arrays.asList("k1", "h2", "c1", "c1", "m1", "m1", "none", "none", "", ""),
            Arrays.asList(suite.getKeyExchange(), suite.getServerHostKeyFormat(), suite.getClientServerCipher(),
                suite.getServerClientCipher(), suite.getClientServerMac(), suite.getServerClientMac(),
                suite.getClientServerCompr(), suite.getServerClientCompr(), suite.getClientServerLang(),
                suite.getServerClientLang()));
    }

    @Test
    void failsWithoutCommonAlgorithm() throws IOException {
        SshMsgKexInit client = kexInit("k1", "h1", "c1", "c1", "m1", "m1", "none", "none", "", "");
        SshMsgKexInit server = kexInit("k1", "h1", "c2", "c2", "m1", "m1", "none", "none", "", "");
        // The cipher lists c1 and c2 never overlap, so no cipher can be chosen and construction
        // throws.
        assertThrows(TransportException.class, () -> new AlgorithmSuite(client, server));
    }
}
