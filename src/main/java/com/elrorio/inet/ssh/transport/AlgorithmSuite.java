/*
 * Negotiates the algorithm set for one SSH connection from the client's and the server's
 * key-exchange init messages. The constructor runs every negotiation once, in a fixed order, and
 * stores each chosen name in a final field, so each getter afterwards just returns a value
 * computed at construction. Each negotiation passes the matching client and server name lists to
 * one helper, which asks the client's list for its first name in common with the server's list. A
 * failure during negotiation becomes a TransportException, except that a failed language match
 * falls back to an empty string.
 */
package com.elrorio.inet.ssh.transport;

import com.elrorio.inet.ssh.transport.messages.SshMsgKexInit;
import com.elrorio.inet.ssh.types.SshNameList;
import com.elrorio.util.Toggles;

import java.util.NoSuchElementException;

/**
 * A suite of algorithms to be used for the SSH connection represented
 * by this {@code AlgorithmSuite}.
 */
public class AlgorithmSuite {

    /**
     * The two init messages the suite was negotiated from, kept so callers can read them back
     * alongside the chosen names.
     */
    private final SshMsgKexInit clientInitMsg;
    private final SshMsgKexInit serverInitMsg;
    /**
     * Negotiated algorithm names, one per category and, where the protocol splits them, one per
     * direction; none of them changes after the constructor returns.
     */
    private final String keyExchange;
    private final String serverHostKeyFormat;
    private final String clientServerCipher;
    private final String serverClientCipher;
    private final String clientServerCompr;
    private final String serverClientCompr;
    private final String clientServerMac;
    private final String serverClientMac;
    private final String clientServerLang;
    private final String serverClientLang;

    /**
     * Both messages must be non-null. The null checks run before the try block, so whatever they
     * throw is passed on as it is and not wrapped in TransportException.
     */
    public AlgorithmSuite(SshMsgKexInit clientInitMsg, SshMsgKexInit serverInitMsg) throws TransportException {
        Toggles.checkNotNull(clientInitMsg);
        Toggles.checkNotNull(serverInitMsg);
        this.clientInitMsg = clientInitMsg;
        this.serverInitMsg = serverInitMsg;
        // The negotiations run in the order listed and stop at the first failure, so the
        // constructor either yields a suite with every field set or throws and yields nothing.
        try {
            keyExchange        = negotiateKexAlgorithm();
            serverHostKeyFormat = negotiateServerHostKey();
            clientServerCipher  = negotiateClientServerCipher();
            serverClientCipher  = negotiateServerClientCipher();
            clientServerCompr   = negotiateClientServerCompr();
            serverClientCompr   = negotiateServerClientCompr();
            clientServerMac     = negotiateClientServerMac();
            serverClientMac     = negotiateServerClientMac();
            clientServerLang    = negotiateClientServerLang();
            serverClientLang    = negotiateServerClientLang();
        }
        catch (Exception e) {
            // Any exception from a negotiation is turned into the one checked type this
            // constructor declares. A NoSuchElementException from the two language lookups never
            // gets here, because those methods catch it themselves.
            throw new TransportException(e);
        }
    }

    public SshMsgKexInit getClientInitMsg() {
        return clientInitMsg;
    }

    public SshMsgKexInit getServerInitMsg() {
        return serverInitMsg;
    }

    public String getKeyExchange() {
        return keyExchange;
    }

    public String getServerHostKeyFormat() {
        return serverHostKeyFormat;
    }

    public String getClientServerCipher() {
        return clientServerCipher;
    }

    public String getServerClientCipher() throws TransportException {
        return serverClientCipher;
    }

    public String getClientServerCompr() {
        return clientServerCompr;
    }

    public String getServerClientCompr() {
        return serverClientCompr;
    }

    public String getClientServerMac() {
        return clientServerMac;
    }

    public String getServerClientMac() {
        return serverClientMac;
    }

    public String getClientServerLang() {
        return clientServerLang;
    }

    public String getServerClientLang() {
        return serverClientLang;
    }

    @Override
    public String toString() {
        // Puts a label from the static table in front of each negotiated name. The label indices
        // do not follow field order (1, 7, 4, 5, 6, 2, 8, 0, 9, 3), so a change to this method has
        // to choose each label by its index, not by its position in the list.
        StringBuffer buffer = new StringBuffer();
        buffer.append(labels[1]).append(keyExchange);
        buffer.append(labels[7]).append(serverHostKeyFormat);
        buffer.append(labels[4]).append(clientServerCipher);
        buffer.append(labels[5]).append(serverClientCipher);
        buffer.append(labels[6]).append(clientServerCompr);
        buffer.append(labels[2]).append(serverClientCompr);
        buffer.append(labels[8]).append(clientServerMac);
        buffer.append(labels[0]).append(serverClientMac);
        buffer.append(labels[9]).append(clientServerLang);
        buffer.append(labels[3]).append(serverClientLang);
        return buffer.toString();
    }

    /**
     * Cipher, compression and MAC are each negotiated separately for the two directions. Each
     * method compares only the client's and the server's lists for that one direction, so the two
     * directions can end up with different algorithms.
     */
    private String negotiateClientServerCipher() {
        return firstCommonName(clientInitMsg.getClientServerEncryptionAlgorithms(),
                               serverInitMsg.getClientServerEncryptionAlgorithms());
    }

    private String negotiateServerClientCipher() {
        return firstCommonName(clientInitMsg.getServerClientEncryptionAlgorithms(),
                               serverInitMsg.getServerClientEncryptionAlgorithms());
    }

    private String negotiateClientServerCompr() {
        return firstCommonName(clientInitMsg.getClientServerCompressionAlgorithms(),
                               serverInitMsg.getClientServerCompressionAlgorithms());
    }

    private String negotiateServerClientCompr() {
        return firstCommonName(clientInitMsg.getServerClientCompressionAlgorithms(),
                               serverInitMsg.getServerClientCompressionAlgorithms());
    }

    private String negotiateClientServerMac() {
        return firstCommonName(clientInitMsg.getClientServerMacAlgorithms(),
                               serverInitMsg.getClientServerMacAlgorithms());
    }

    private String negotiateServerClientMac() {
        return firstCommonName(clientInitMsg.getServerClientMacAlgorithms(),
                               serverInitMsg.getServerClientMacAlgorithms());
    }

    /**
     * Key exchange and the server host-key format have one list per side and no per-direction
     * split, so each yields a single name for the whole connection.
     */
    private String negotiateKexAlgorithm() {
        return firstCommonName(clientInitMsg.getKexAlgorithms(),
                               serverInitMsg.getKexAlgorithms());
    }

    private String negotiateServerHostKey() {
        return firstCommonName(clientInitMsg.getServerHostKeyAlgorithms(),
                               serverInitMsg.getServerHostKeyAlgorithms());
    }

    /**
     * If the lookup throws NoSuchElementException, the language is set to an empty string and the
     * suite is still built. The other negotiations have no such catch and let that exception reach
     * the constructor, where it becomes a TransportException.
     */
    private String negotiateClientServerLang() {
        try {
            return firstCommonName(clientInitMsg.getClientServerLnguages(),
                                   serverInitMsg.getClientServerLnguages());
        }
        catch (NoSuchElementException e) {
            return "";
        }
    }

    /**
     * Uses the same empty-string fallback as the client-to-server language, applied to the
     * server-to-client lists.
     */
    private String negotiateServerClientLang() {
        try {
            return firstCommonName(clientInitMsg.getServerClientLanguages(),
                                   serverInitMsg.getServerClientLanguages());
        }
        catch (NoSuchElementException e) {
            return "";
        }
    }

    // HELPER METHOD

    private String firstCommonName(SshNameList clientNames, SshNameList serverNames) {
        // The client's list is the receiver and the server's list is the argument. Every
        // negotiation in this class goes through this one call, so a change to how names are
        // matched only has to be made here.
        return clientNames.getFirstCommonNameFrom(serverNames);
    }

    /**
     * Holds ten labels used only by toString. The static initializer below fills the array once,
     * when the class initializes.
     */
    private static final String[] labels;
    static {
        // Each of the ten slots is built the same way: turn a string into a character array, XOR
        // each character with a key chosen by its index, then intern the result.
        String[] values = new String[10];
    
        char[] chars = "".toCharArray();
        for (int index = 0; chars.length > index; index++) {
            int key;
            // The key depends only on the index modulo 5. Indices 0, 5 and 10 use 39, indices 1, 6
            // and 11 use 43, and so on, so the five keys repeat as a cycle along the string.
            switch (index % 5) {
                case 0 : 
                    key = 39;
                    break;
                case 1 : 
                    key = 43;
                    break;
                case 2 : 
                    key = 127;
                    break;
                case 3 : 
                    key = 104;
                    break;
                default : 
                    key = 62;
                    break;
            }
            // XOR with the same key undoes itself, so running this loop twice over one array gives
            // back the characters it started with.
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning makes every equal label share one String instance.
        values[0] = new String(chars).intern();
        chars = "".toCharArray();
        for (int index = 0; chars.length > index; index++) {
            int key;
            switch (index % 5) {
                case 0 : 
                    key = 39;
                    break;
                case 1 : 
                    key = 43;
                    break;
                case 2 : 
                    key = 127;
                    break;
                case 3 : 
                    key = 104;
                    break;
                default : 
                    key = 62;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Each remaining slot repeats the same five-key cycle on its own array; only the source
        // string and the target index differ.
        values[1] = new String(chars).intern();
        chars = "".toCharArray();
        for (int index = 0; chars.length > index; index++) {
            int key;
            switch (index % 5) {
                case 0 : 
                    key = 39;
                    break;
                case 1 : 
                    key = 43;
                    break;
                case 2 : 
                    key = 127;
                    break;
                case 3 : 
                    key = 104;
                    break;
                default : 
                    key = 62;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        values[2] = new String(chars).intern();
        chars = "".toCharArray();
        for (int index = 0; chars.length > index; index++) {
            int key;
            switch (index % 5) {
                case 0 : 
                    key = 39;
                    break;
                case 1 : 
                    key = 43;
                    break;
                case 2 : 
                    key = 127;
                    break;
                case 3 : 
                    key = 104;
                    break;
                default : 
                    key = 62;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        values[3] = new String(chars).intern();
        chars = "".toCharArray();
        for (int index = 0; chars.length > index; index++) {
            int key;
            switch (index % 5) {
                case 0 : 
                    key = 39;
                    break;
                case 1 : 
                    key = 43;
                    break;
                case 2 : 
                    key = 127;
                    break;
                case 3 : 
                    key = 104;
                    break;
                default : 
                    key = 62;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        values[4] = new String(chars).intern();
        chars = "".toCharArray();
        for (int index = 0; chars.length > index; index++) {
            int key;
            switch (index % 5) {
                case 0 : 
                    key = 39;
                    break;
                case 1 : 
                    key = 43;
                    break;
                case 2 : 
                    key = 127;
                    break;
                case 3 : 
                    key = 104;
                    break;
                default : 
                    key = 62;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        values[5] = new String(chars).intern();
        chars = "".toCharArray();
        for (int index = 0; chars.length > index; index++) {
            int key;
            switch (index % 5) {
                case 0 : 
                    key = 39;
                    break;
                case 1 : 
                    key = 43;
                    break;
                case 2 : 
                    key = 127;
                    break;
                case 3 : 
                    key = 104;
                    break;
                default : 
                    key = 62;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        values[6] = new String(chars).intern();
        chars = "".toCharArray();
        for (int index = 0; chars.length > index; index++) {
            int key;
            switch (index % 5) {
                case 0 : 
                    key = 39;
                    break;
                case 1 : 
                    key = 43;
                    break;
                case 2 : 
                    key = 127;
                    break;
                case 3 : 
                    key = 104;
                    break;
                default : 
                    key = 62;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        values[7] = new String(chars).intern();
        chars = "".toCharArray();
        for (int index = 0; chars.length > index; index++) {
            int key;
            switch (index % 5) {
                case 0 : 
                    key = 39;
                    break;
                case 1 : 
                    key = 43;
                    break;
                case 2 : 
                    key = 127;
                    break;
                case 3 : 
                    key = 104;
                    break;
                default : 
                    key = 62;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        values[8] = new String(chars).intern();
        chars = "".toCharArray();
        for (int index = 0; chars.length > index; index++) {
            int key;
            switch (index % 5) {
                case 0 : 
                    key = 39;
                    break;
                case 1 : 
                    key = 43;
                    break;
                case 2 : 
                    key = 127;
                    break;
                case 3 : 
                    key = 104;
                    break;
                default : 
                    key = 62;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        values[9] = new String(chars).intern();
    
        // The static field is assigned only after all ten slots are filled, so it never points to
        // a partly built array.
        labels = values;
    }
}
