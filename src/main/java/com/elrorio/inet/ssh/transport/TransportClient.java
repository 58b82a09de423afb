/*
 * Runs the client side of an SSH transport. The constructor opens the socket, exchanges version
 * lines and performs a single Diffie-Hellman key exchange with a host key signature check. After
 * that, packets are AES-CTR encrypted and HMAC-protected. sendPayload frames, pads, MACs and
 * enciphers under sendLock; readPacket reads, deciphers and checks under receiveLock, and
 * readPayload drops transport-level messages before returning the rest. The cipher, MAC, block
 * size and sequence fields are state those paths share with exchangeKeys, which swaps the outgoing
 * set after sending NEWKEYS and the incoming set after the server's NEWKEYS.
 */
package com.elrorio.inet.ssh.transport;

/*
 * API for the layers above (authentication, connection):
 *   TransportClient(ConnectionParameters, TransportConfiguration) throws IOException
 *       connects, exchanges versions and keys; afterwards ready for SERVICE_REQUEST.
 *   void sendMessage(Message)   sends message.writeTo(SshWriter) as one packet (thread-safe). Messages that override
 *                               only writeTo(OutputStream) (the connection messages): write them into a
 *                               ByteArrayOutputStream and use sendPayload.
 *   void sendPayload(byte[])    sends a payload (type byte + body) as one packet (thread-safe).
 *   byte[] readPayload()        blocks for the next payload (type byte + body) that is not IGNORE, DEBUG or
 *                               UNIMPLEMENTED; DISCONNECT -> TransportException; EOF -> EOFException. One reader at a time.
 *   SshReader nextMessage()     readPayload() in an SshReader (readUnsignedByte() gives the type, then the body).
 *   Message readMessage()       readPayload() through the message classes (other types: SshMsgUnknown, body as data).
 *   AlgorithmSuite getAlgorithmSuite()
 *   void close()                sends DISCONNECT (best effort) and closes the socket.
 */

import com.elrorio.inet.ssh.SshReader;
import com.elrorio.inet.ssh.SshWriter;
import com.elrorio.inet.ssh.transport.messages.SshMsgIgnore;
import com.elrorio.inet.ssh.transport.messages.SshMsgKexInit;
import com.elrorio.inet.ssh.transport.messages.SshMsgNewKeys;
import com.elrorio.inet.ssh.transport.messages.SshMsgServiceAccept;
import com.elrorio.inet.ssh.transport.messages.SshMsgServiceRequest;
import com.elrorio.inet.ssh.transport.messages.SshMsgUnimplemented;
import com.elrorio.inet.ssh.transport.messages.SshMsgUnknown;
import com.elrorio.inet.ssh.transport.messages.TransportDispatchable;
import com.elrorio.inet.ssh.transport.messages.TransportMessageDispatcher;
import com.elrorio.inet.util.ConnectionParameters;
import com.elrorio.util.IoUtil;
import com.elrorio.util.Logger;
import com.elrorio.util.Toggles;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Client side of the SSH transport layer (RFC 4253): version exchange, binary packets, key exchange
 * (diffie-hellman-group14-sha256), host key signature check, aes-ctr encryption and hmac integrity.
 */
public class TransportClient implements TransportMessageDispatcher {

    /**
     * Sent as the identification line and also hashed into the exchange hash, so changing it
     * changes both.
     */
    static final String VERSION = "SSH-2.0-JavaTransport_1.0";
    /**
     * Ten name-lists in KEXINIT order: key exchange, host key, cipher each way, MAC each way,
     * compression each way, language each way. Per RFC 4253 the first name in a list is the
     * preferred one.
     */
    static final String[] ALGORITHMS = {
        "diffie-hellman-group14-sha256",
        "ecdsa-sha2-nistp256,rsa-sha2-512,rsa-sha2-256",
        "aes128-ctr,aes256-ctr", "aes128-ctr,aes256-ctr",
        "hmac-sha2-256,hmac-sha1", "hmac-sha2-256,hmac-sha1",
        "none", "none", "", "" };

    /** RFC 3526 group 14 (2048-bit MODP), generator 2. */
    private static final BigInteger P = new BigInteger(
        "FFFFFFFFFFFFFFFFC90FDAA22168C234C4C6628B80DC1CD129024E088A67CC74020BBEA63B139B22514A08798E3404DD"
        + "EF9519B3CD3A431B302B0A6DF25F14374FE1356D6D51C245E485B576625E7EC6F44C42E9A637ED6B0BFF5CB6F406B7ED"
        + "EE386BFB5A899FA5AE9F24117C4B1FE649286651ECE45B3DC2007CB8A163BF0598DA48361C55D39A69163FA8FD24CF5F"
        + "83655D23DCA3AD961C62F356208552BB9ED529077096966D670C354E4ABC9804F1746C08CA18217C32905E462E36CE3B"
        + "E39E772C180E86039B2783A2EC07A28FB5C55DF06F4C52C9DE2BCBF6955817183995497CEA956AE515D2261898FA0510"
        + "15728E5A8AACAA68FFFFFFFFFFFFFFFF", 16);
    private static final BigInteger G = BigInteger.valueOf(2);

    private final Logger logger;
    private final Socket socket;
    private final DataInputStream in;
    private final OutputStream out;
    private final SecureRandom random = new SecureRandom();
    /**
     * sendLock keeps each packet whole and its cipher, MAC, block size and sequence in step with
     * the bytes on the wire; receiveLock does the same for reading.
     */
    private final Object sendLock = new Object();
    private final Object receiveLock = new Object();
    /**
     * Volatile, so sendPayload and close in other threads see the value closeSocket sets.
     */
    private volatile boolean closed;

    private String serverVersion;
    private AlgorithmSuite algorithmSuite;
    /**
     * The first exchange hash, mixed into every derived key, so it must be set before deriveKey
     * runs.
     */
    private byte[] sessionId;

    /**
     * All null until keys are exchanged; until then packets go both ways in plaintext with no MAC.
     */
    private Cipher encipher;
    private Cipher decipher;
    private Mac sendMac;
    private Mac receiveMac;
    /**
     * Block sizes for padding and for the first read of each packet: 8 before encryption, 16 once
     * AES is active.
     */
    private int sendBlock = 8;
    private int receiveBlock = 8;
    /**
     * Packet counters modulo 2^32 that feed each MAC. They start at zero and keep counting through
     * the key exchange, since the unencrypted packets count as well.
     */
    private long sendSequence;
    private long receiveSequence;

    public TransportClient(ConnectionParameters parameters, TransportConfiguration configuration) throws IOException {
        Toggles.checkNotNull(parameters);
        Toggles.checkNotNull(configuration);
        logger = configuration.createLogger();
        socket = parameters.createSocket();
        try {
            in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            out = new BufferedOutputStream(socket.getOutputStream());
            exchangeVersions();
            exchangeKeys();
        }
        catch (IOException | RuntimeException e) {
            closeSocket();
            throw e;
        }
        catch (GeneralSecurityException e) {
            closeSocket();
            throw new TransportException(e);
        }
    }

    // PUBLIC API

    public void sendMessage(Message message) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        SshWriter writer = new SshWriter(bytes);
        message.writeTo(writer);
        // Flushed so any bytes SshWriter still holds reach the array before framing.
        writer.flush();
        sendPayload(bytes.toByteArray());
    }

    public void sendPayload(byte[] payload) throws IOException {
        synchronized (sendLock) {
            if (closed) {
                throw new TransportException("transport closed");
            }
            // Pads so that 5 + payload + padding is a block multiple. With block 8 and a 10-byte
            // payload: 15 % 8 = 7, so padding is 1. That is under 4, so it becomes 9, giving a
            // 24-byte packet.
            int padding = sendBlock - (5 + payload.length) % sendBlock;
            // RFC 4253 requires at least four padding bytes; adding a whole block keeps the total
            // a multiple.
            if (padding < 4) {
                padding += sendBlock;
            }
            byte[] packet = new byte[5 + payload.length + padding];
            // packet_length counts every byte after the 4-byte length field, so 20 in the example
            // above.
            putInt(packet, packet.length - 4);
            packet[4] = (byte) padding;
            System.arraycopy(payload, 0, packet, 5, payload.length);
            byte[] pad = new byte[padding];
            random.nextBytes(pad);
            System.arraycopy(pad, 0, packet, 5 + payload.length, padding);
            // The MAC covers the sequence number and the plaintext packet, so it is taken before
            // encryption.
            byte[] mac = sendMac == null ? null : mac(sendMac, sendSequence, packet);
            if (encipher != null) {
                // update rather than doFinal keeps the CTR keystream running across packets,
                // matching the continuous stream the peer decrypts.
                packet = encipher.update(packet);
            }
            out.write(packet);
            if (mac != null) {
                // The MAC travels unencrypted after the encrypted packet.
                out.write(mac);
            }
            out.flush();
            sendSequence = (sendSequence + 1) & 0xffffffffL;
        }
    }

    public byte[] readPayload() throws IOException {
        synchronized (receiveLock) {
            // Loops until a payload that is not handled at transport level arrives.
            while (true) {
                byte[] payload = readPacket();
                // A first byte of 1 is a disconnect; disconnected ends by throwing, so the loop
                // stops here.
                if (payload[0] == 1) {
                    disconnected(payload);
                }
                Message message = toMessage(payload);
                if (message instanceof SshMsgUnimplemented) {
                    logger.fine("UNIMPLEMENTED " + ((SshMsgUnimplemented) message).getMessageNo());
                }
                else if (!(message instanceof TransportDispatchable && ((TransportDispatchable) message).accept(this))) {
                    return payload;
                }
            }
        }
    }

    public SshReader nextMessage() throws IOException {
        return new SshReader(readPayload());
    }

    public Message readMessage() throws IOException {
        // The payload is parsed here through toMessage; anything without a parsed class comes back
        // as SshMsgUnknown.
        return toMessage(readPayload());
    }

    public AlgorithmSuite getAlgorithmSuite() {
        return algorithmSuite;
    }

    public void close() {
        // A call after the socket is closed does nothing.
        if (closed) {
            return;
        }
        try {
            // Disconnect body: type byte 1, a reason code, a description and an empty language
            // tag.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            SshWriter writer = new SshWriter(bytes);
            writer.writeByte(1);
            writer.writeUint32(11);
            writer.writeString("closed by application");
            writer.writeString("");
            sendPayload(bytes.toByteArray());
        }
        catch (IOException ignored) {
            // the peer may be gone already
        }
        closeSocket();
    }

    // TransportMessageDispatcher: true = handled here, not passed up

    public boolean onSshMsgIgnore(SshMsgIgnore message) {
        return true;
    }

    public boolean onSshMsgUnknown(SshMsgUnknown message) {
        // Consumes type 4, which RFC 4253 assigns to DEBUG, so readPayload skips it; any other
        // unknown type is passed up.
        return message.getType() == 4;
    }

    private void disconnected(byte[] payload) throws TransportException {
        SshReader reader = new SshReader(payload);
        String text;
        try {
            // Skips the type byte, then reads the reason code and description; a malformed body
            // leaves the text empty.
            reader.skipBytes(1);
            long reason = reader.readUint32();
            text = reason + " " + reader.readString();
        }
        catch (IOException e) {
            text = "";
        }
        closeSocket();
        throw new TransportException("disconnected by server: " + text);
    }

    // MESSAGES

    private static Message toMessage(byte[] payload) throws IOException {
        // Only the six transport types below get parsed classes. Any other type keeps its number
        // and remaining bytes in an SshMsgUnknown.
        SshReader reader = new SshReader(payload);
        int type = reader.readUnsignedByte();
        switch (type) {
            case SshMsgIgnore.TYPE:
                return SshMsgIgnore.readFrom(reader);
            case SshMsgUnimplemented.TYPE:
                return SshMsgUnimplemented.readFrom(reader);
            case SshMsgServiceRequest.TYPE:
                return SshMsgServiceRequest.readFrom(reader);
            case SshMsgServiceAccept.TYPE:
                return SshMsgServiceAccept.readFrom(reader);
            case SshMsgKexInit.TYPE:
                return SshMsgKexInit.readFrom(reader);
            case SshMsgNewKeys.TYPE:
                return SshMsgNewKeys.readFrom(reader);
            default:
                return new SshMsgUnknown(type, reader.readRemaining());
        }
    }

    private byte[] expect(int type) throws IOException {
        // Goes through readPayload, so ignored, debug and unimplemented messages in between are
        // skipped. The type byte is compared as unsigned.
        byte[] payload = readPayload();
        if ((payload[0] & 0xff) != type) {
            throw new TransportException("expected message " + type + ", got " + (payload[0] & 0xff));
        }
        return payload;
    }

    // PACKETS

    private byte[] readPacket() throws IOException {
        // Only one block is read and decrypted first, because the length field inside it decides
        // how many bytes follow.
        byte[] first = new byte[receiveBlock];
        in.readFully(first);
        if (decipher != null) {
            first = decipher.update(first);
        }
        int length = ((first[0] & 0xff) << 24) | ((first[1] & 0xff) << 16) | ((first[2] & 0xff) << 8) | (first[3] & 0xff);
        // The lower bound keeps 4 + length at least one block, so the copy below never cuts off
        // the bytes already read. The upper bound caps a packet at 256 KiB.
        if (length < receiveBlock - 4 || length > 256 * 1024) {
            throw new TransportException("bad packet length " + length);
        }
        byte[] packet = Arrays.copyOf(first, 4 + length);
        in.readFully(packet, first.length, packet.length - first.length);
        if (decipher != null) {
            // This continues the same CTR stream as the first block, so the two update calls must
            // stay in this order.
            byte[] rest = decipher.update(packet, first.length, packet.length - first.length);
            System.arraycopy(rest, 0, packet, first.length, rest.length);
        }
        if (receiveMac != null) {
            // The MAC follows the packet on the wire. It is checked over the decrypted bytes with
            // a constant-time comparison.
            byte[] expected = mac(receiveMac, receiveSequence, packet);
            byte[] actual = new byte[expected.length];
            in.readFully(actual);
            if (!MessageDigest.isEqual(expected, actual)) {
                throw new TransportException("MAC error");
            }
        }
        receiveSequence = (receiveSequence + 1) & 0xffffffffL;
        // For example, length 20 and padding 9 leave a 10-byte payload at bytes 5 to 14. Anything
        // under 1 is rejected, so callers can always read payload[0].
        int payloadLength = length - (packet[4] & 0xff) - 1;
        if (payloadLength < 1) {
            throw new TransportException("bad padding length " + (packet[4] & 0xff));
        }
        return Arrays.copyOfRange(packet, 5, 5 + payloadLength);
    }

    private static byte[] mac(Mac mac, long sequence, byte[] packet) {
        byte[] number = new byte[4];
        // The cast keeps the low 32 bits, so counters above 2^31 still go in as their unsigned
        // 4-byte value.
        putInt(number, (int) sequence);
        mac.update(number);
        mac.update(packet);
        // doFinal also resets the Mac for the next packet.
        return mac.doFinal();
    }

    private static void putInt(byte[] bytes, int value) {
        bytes[0] = (byte) (value >>> 24);
        bytes[1] = (byte) (value >>> 16);
        bytes[2] = (byte) (value >>> 8);
        bytes[3] = (byte) value;
    }

    private void closeSocket() {
        // Setting the flag first makes later sendPayload calls fail fast.
        closed = true;
        IoUtil.closeQuietly(socket);
    }

    // VERSION AND KEY EXCHANGE

    private void exchangeVersions() throws IOException {
        out.write((VERSION + "\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        String line;
        do {
            // Lines before the one starting with SSH- are skipped, since RFC 4253 lets a server
            // send other text first.
            line = readLine();
        }
        while (!line.startsWith("SSH-"));
        // A 1.99 version means a server that also speaks 2.0, so it is accepted.
        if (!line.startsWith("SSH-2.0-") && !line.startsWith("SSH-1.99-")) {
            throw new TransportException("unsupported protocol version: " + line);
        }
        // Kept without its line ending, since it is hashed into the exchange hash in that form.
        serverVersion = line;
        logger.fine("server version " + line);
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        // Reads single bytes from the same stream packets come from, so anything after the LF
        // stays available to readPacket.
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                throw new EOFException("connection closed during version exchange");
            }
            if (line.size() > 8192) {
                throw new TransportException("version line too long");
            }
            line.write(c);
        }
        String text = line.toString(StandardCharsets.UTF_8);
        // Accepts both CR LF and bare LF endings.
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }

    private void exchangeKeys() throws IOException, GeneralSecurityException {
        byte[] cookie = new byte[16];
        random.nextBytes(cookie);
        SshMsgKexInit clientInit = new SshMsgKexInit(cookie, ALGORITHMS, false);
        sendMessage(clientInit);
        // The server's KEXINIT must be the next passed-up message; both KEXINIT messages are
        // hashed below.
        SshMsgKexInit serverInit = SshMsgKexInit.readFrom(skipType(expect(SshMsgKexInit.TYPE)));
        algorithmSuite = new AlgorithmSuite(clientInit, serverInit);
        logger.fine("algorithms " + algorithmSuite.getKeyExchange() + " " + algorithmSuite.getServerHostKeyFormat() + " "
            + algorithmSuite.getClientServerCipher() + " " + algorithmSuite.getClientServerMac());

        // A fresh DH key pair in group 14; its public value e is sent as an mpint in a message of
        // type 30.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("DH");
        generator.initialize(new DHParameterSpec(P, G), random);
        KeyPair pair = generator.generateKeyPair();
        BigInteger e = ((DHPublicKey) pair.getPublic()).getY();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        SshWriter writer = new SshWriter(bytes);
        writer.writeByte(30);
        writer.writeMpint(e);
        sendPayload(bytes.toByteArray());

        // The type 31 reply holds the host key blob, the server's value f and the signature, in
        // that order.
        SshReader reply = skipType(expect(31));
        byte[] hostKey = reply.readStringAsByteArray();
        BigInteger f = reply.readMpint();
        byte[] signature = reply.readStringAsByteArray();
        // f must lie strictly between 1 and p - 1; the values outside give a degenerate shared
        // secret.
        if (f.compareTo(BigInteger.ONE) <= 0 || f.compareTo(P.subtract(BigInteger.ONE)) >= 0) {
            throw new TransportException("bad DH value from server");
        }
        KeyAgreement agreement = KeyAgreement.getInstance("DH");
        agreement.init(pair.getPrivate());
        agreement.doPhase(KeyFactory.getInstance("DH").generatePublic(new DHPublicKeySpec(f, P, G)), true);
        // Signum 1 reads the secret bytes as a positive number, so K is hashed as a positive
        // mpint.
        BigInteger k = new BigInteger(1, agreement.generateSecret());

        // Reuses the buffer the writer wraps, dropping the bytes sent earlier.
        bytes.reset();
        // The hash input order is fixed by RFC 4253 section 8: both version lines, both KEXINIT
        // payloads, the host key blob, e, f and K. Any change makes the server's signature fail to
        // verify.
        writer.writeString(VERSION);
        writer.writeString(serverVersion);
        writer.writeString(clientInit.getPayload());
        writer.writeString(serverInit.getPayload());
        writer.writeString(hostKey);
        writer.writeMpint(e);
        writer.writeMpint(f);
        writer.writeMpint(k);
        byte[] h = MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray());
        verifyHostKey(algorithmSuite.getServerHostKeyFormat(), hostKey, signature, h);
        // Set before any cipher or mac call, because deriveKey mixes it in.
        sessionId = h;

        // NEWKEYS goes out under the old plaintext settings. Only afterwards are the new outgoing
        // cipher and MAC installed, under sendLock so no sender sees a half-switched state.
        sendMessage(new SshMsgNewKeys());
        // Per RFC 4253 section 7.2: 'A' and 'C' give the client-to-server IV and key and 'E' its
        // MAC key; 'B', 'D' and 'F' do the same for server to client.
        Cipher newEncipher = cipher(Cipher.ENCRYPT_MODE, algorithmSuite.getClientServerCipher(), k, h, 'A', 'C');
        Mac newSendMac = mac(algorithmSuite.getClientServerMac(), k, h, 'E');
        synchronized (sendLock) {
            encipher = newEncipher;
            sendMac = newSendMac;
            sendBlock = 16;
        }
        // Incoming keys switch only after the server's NEWKEYS, which is still read in plaintext
        // like everything before it.
        expect(SshMsgNewKeys.TYPE);
        decipher = cipher(Cipher.DECRYPT_MODE, algorithmSuite.getServerClientCipher(), k, h, 'B', 'D');
        receiveMac = mac(algorithmSuite.getServerClientMac(), k, h, 'F');
        receiveBlock = 16;
        logger.fine("keys exchanged");
    }

    private static SshReader skipType(byte[] payload) {
        // Drops the type byte so message parsers start at the body.
        return new SshReader(Arrays.copyOfRange(payload, 1, payload.length));
    }

    private static void verifyHostKey(String algorithm, byte[] keyBlob, byte[] signatureBlob, byte[] h)
            throws IOException, GeneralSecurityException {
        SshReader key = new SshReader(keyBlob);
        String keyType = key.readString();
        SshReader signatureReader = new SshReader(signatureBlob);
        String signatureType = signatureReader.readString();
        byte[] signatureBytes = signatureReader.readStringAsByteArray();
        PublicKey publicKey;
        Signature verifier;
        // The signature's algorithm name must equal the negotiated one before any key is built.
        if (!signatureType.equals(algorithm)) {
            throw new TransportException("host key signature " + signatureType + ", expected " + algorithm);
        }
        // An ssh-rsa blob holds e then n as mpints. rsa-sha2-512 selects SHA-512; any other
        // rsa-sha2 name selects SHA-256.
        if (keyType.equals("ssh-rsa") && algorithm.startsWith("rsa-sha2-")) {
            BigInteger exponent = key.readMpint();
            BigInteger modulus = key.readMpint();
            publicKey = KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent));
            verifier = Signature.getInstance(algorithm.equals("rsa-sha2-512") ? "SHA512withRSA" : "SHA256withRSA");
        }
        else if (keyType.equals("ecdsa-sha2-nistp256") && algorithm.equals(keyType)) {
            // Skips the curve identifier. The point must be uncompressed: byte 4, a 32-byte x and
            // a 32-byte y, 65 bytes in all.
            key.readString();
            byte[] point = key.readStringAsByteArray();
            if (point.length != 65 || point[0] != 4) {
                throw new TransportException("bad ecdsa host key");
            }
            AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
            parameters.init(new ECGenParameterSpec("secp256r1"));
            ECPoint w = new ECPoint(new BigInteger(1, Arrays.copyOfRange(point, 1, 33)),
                new BigInteger(1, Arrays.copyOfRange(point, 33, 65)));
            publicKey = KeyFactory.getInstance("EC").generatePublic(
                new ECPublicKeySpec(w, parameters.getParameterSpec(ECParameterSpec.class)));
            // SSH holds r and s as mpints; the P1363 verifier wants two fixed 32-byte halves, r
            // then s.
            SshReader rs = new SshReader(signatureBytes);
            byte[] r = unsigned(rs.readMpint(), 32);
            byte[] s = unsigned(rs.readMpint(), 32);
            signatureBytes = Arrays.copyOf(r, 64);
            System.arraycopy(s, 0, signatureBytes, 32, 32);
            verifier = Signature.getInstance("SHA256withECDSAinP1363Format");
        }
        else {
            throw new TransportException("unsupported host key " + keyType + " for " + algorithm);
        }
        verifier.initVerify(publicKey);
        // h is the signed message itself; the verifier applies its own hash to it.
        verifier.update(h);
        if (!verifier.verify(signatureBytes)) {
            throw new TransportException("host key signature does not verify");
        }
    }

    private static byte[] unsigned(BigInteger value, int length) throws TransportException {
        // toByteArray is two's complement, so a value with its top bit set has an extra leading 0.
        // For example, a 33-byte [0, ...] r keeps its last 32 bytes, while a 31-byte r lands at
        // result[1..31] with result[0] = 0.
        byte[] bytes = value.toByteArray();
        if (bytes.length > length + 1 || (bytes.length == length + 1 && bytes[0] != 0)) {
            throw new TransportException("bad signature value");
        }
        byte[] result = new byte[length];
        int count = Math.min(bytes.length, length);
        System.arraycopy(bytes, bytes.length - count, result, length - count, count);
        return result;
    }

    // KEYS (RFC 4253 section 7.2)

    private byte[] deriveKey(BigInteger k, byte[] h, char letter, int length) throws IOException, GeneralSecurityException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        SshWriter writer = new SshWriter(bytes);
        writer.writeMpint(k);
        byte[] secret = bytes.toByteArray();
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(secret);
        digest.update(h);
        digest.update((byte) letter);
        digest.update(sessionId);
        byte[] key = digest.digest();
        // One SHA-256 digest gives 32 bytes, so lengths up to 32 skip the loop. digest() resets
        // the MessageDigest between rounds.
        while (key.length < length) {
            digest.update(secret);
            digest.update(h);
            digest.update(key);
            byte[] more = digest.digest();
            byte[] longer = Arrays.copyOf(key, key.length + more.length);
            System.arraycopy(more, 0, longer, key.length, more.length);
            key = longer;
        }
        // Truncated to the requested size, for example 20 of the 32 bytes for hmac-sha1.
        return Arrays.copyOf(key, length);
    }

    private Cipher cipher(int mode, String name, BigInteger k, byte[] h, char ivLetter, char keyLetter)
            throws IOException, GeneralSecurityException {
        // The key length comes from the cipher name; any name other than the two AES-CTR ones
        // throws.
        int keyLength;
        if (name.equals("aes128-ctr")) {
            keyLength = 16;
        }
        else if (name.equals("aes256-ctr")) {
            keyLength = 32;
        }
        else {
            throw new TransportException("unsupported cipher " + name);
        }
        // CTR needs no padding, and the derived 16-byte IV is the starting counter.
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(mode, new SecretKeySpec(deriveKey(k, h, keyLetter, keyLength), "AES"),
            new IvParameterSpec(deriveKey(k, h, ivLetter, 16)));
        return cipher;
    }

    /**
     * The key length equals the hash output: 32 bytes for HMAC-SHA256 and 20 for HMAC-SHA1; other
     * names throw.
     */
    private Mac mac(String name, BigInteger k, byte[] h, char letter) throws IOException, GeneralSecurityException {
        String algorithm;
        int keyLength;
        if (name.equals("hmac-sha2-256")) {
            algorithm = "HmacSHA256";
            keyLength = 32;
        }
        else if (name.equals("hmac-sha1")) {
            algorithm = "HmacSHA1";
            keyLength = 20;
        }
        else {
            throw new TransportException("unsupported mac " + name);
        }
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(deriveKey(k, h, letter, keyLength), algorithm));
        return mac;
    }
}
