/*
 * Parses or builds the key-exchange init message and keeps its exact payload bytes, type byte
 * first, next to the ten name-lists taken from it. readFrom writes each field back into a buffer
 * as it reads it, so the stored payload equals the received bytes. The public constructor encodes
 * a payload from a cookie and ten lists, then parses the same lists. The getters index the list
 * array by position, and both writeTo methods send the stored payload instead of encoding it
 * again.
 */
package com.elrorio.inet.ssh.transport.messages;

import com.elrorio.inet.ssh.SshReader;
import com.elrorio.inet.ssh.SshWriter;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshNameList;
import com.elrorio.util.Toggles;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * SSH_MSG_KEXINIT (RFC 4253 section 7.1). Keeps its payload byte-exact, as the exchange hash needs it.
 */
public class SshMsgKexInit extends Message {

    public static final int TYPE = 20;

    private final byte[] payload;
    private final SshNameList[] lists;

    /** Reads the message after its type byte. */
    public static SshMsgKexInit readFrom(SshReader in) throws IOException {
        Toggles.checkNotNull(in);
        // The caller has already consumed the type byte, so it is written back first to give the
        // payload its leading type byte.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        SshWriter raw = new SshWriter(bytes);
        raw.writeByte(TYPE);
        // The 16-byte cookie is copied into the payload unchanged.
        byte[] cookie = new byte[16];
        in.readFully(cookie);
        raw.write(cookie);
        SshNameList[] lists = new SshNameList[10];
        for (int i = 0; i < lists.length; i++) {
            // Each list keeps its raw bytes for the payload and is decoded as US-ASCII only for
            // the parsed list; for example "a,b" gives a list of two names.
            byte[] list = in.readStringAsByteArray();
            raw.writeString(list);
            lists[i] = new SshNameList(new String(list, StandardCharsets.US_ASCII));
        }
        // After the lists come the first_kex_packet_follows flag and the reserved uint32, which is
        // copied as received whatever its value.
        boolean follows = in.readBoolean();
        raw.writeBoolean(follows);
        raw.writeUint32(in.readUint32());
        return new SshMsgKexInit(bytes.toByteArray(), lists);
    }

    /**
     * @param lists the ten name-lists in the order of RFC 4253 section 7.1, each comma-separated
     */
    public SshMsgKexInit(byte[] cookie, String[] lists, boolean firstKexPacketFollows) throws IOException {
        // encode runs first and checks the cookie and list counts before toNameLists parses any
        // list.
        this(encode(cookie, lists, firstKexPacketFollows), toNameLists(lists));
    }

    private SshMsgKexInit(byte[] payload, SshNameList[] lists) {
        super(TYPE);
        this.payload = payload;
        this.lists = lists;
    }

    private static byte[] encode(byte[] cookie, String[] lists, boolean follows) throws IOException {
        // Both sizes are tested in one condition, so the message does not say which of the two was
        // wrong.
        Toggles.checkArgument(cookie.length == 16 && lists.length == 10, "cookie or lists");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        SshWriter out = new SshWriter(bytes);
        out.writeByte(TYPE);
        out.write(cookie);
        for (String list : lists) {
            out.writeString(list.getBytes(StandardCharsets.US_ASCII));
        }
        out.writeBoolean(follows);
        // The reserved field is written as zero here, while readFrom keeps whatever value arrived.
        out.writeUint32(0);
        return bytes.toByteArray();
    }

    private static SshNameList[] toNameLists(String[] lists) {
        SshNameList[] result = new SshNameList[lists.length];
        for (int i = 0; i < lists.length; i++) {
            result[i] = new SshNameList(lists[i]);
        }
        return result;
    }

    /** The whole payload, type byte first. */
    public byte[] getPayload() {
        // Returns a copy, so a caller cannot change the stored bytes.
        return payload.clone();
    }

    public SshNameList getKexAlgorithms() {
        // Indexes 0 to 9 follow the order in which the lists appear on the wire.
        return lists[0];
    }

    public SshNameList getServerHostKeyAlgorithms() {
        return lists[1];
    }

    public SshNameList getClientServerEncryptionAlgorithms() {
        return lists[2];
    }

    public SshNameList getServerClientEncryptionAlgorithms() {
        return lists[3];
    }

    public SshNameList getClientServerMacAlgorithms() {
        return lists[4];
    }

    public SshNameList getServerClientMacAlgorithms() {
        return lists[5];
    }

    public SshNameList getClientServerCompressionAlgorithms() {
        return lists[6];
    }

    public SshNameList getServerClientCompressionAlgorithms() {
        return lists[7];
    }

    public SshNameList getClientServerLnguages() {
        return lists[8];
    }

    public SshNameList getServerClientLanguages() {
        return lists[9];
    }

    @Override public void writeTo(OutputStream out) throws IOException {
        // Writes the whole payload, including its leading type byte.
        out.write(payload);
    }

    @Override public void writeTo(SshWriter out) throws IOException {
        super.writeTo(out);
        // Offset 1 leaves out payload[0], the type byte, so the body follows whatever
        // super.writeTo wrote.
        out.write(payload, 1, payload.length - 1);
    }
}
