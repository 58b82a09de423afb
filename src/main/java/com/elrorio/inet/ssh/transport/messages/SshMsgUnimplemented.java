/*
 * Models a transport message with type code 3 whose payload is a single uint32, the number held in
 * messageNo. Both read paths parse that value into a long, and both write paths emit it after the
 * base Message part. toString appends the number to the text prefix.
 */
package com.elrorio.inet.ssh.transport.messages;

import com.elrorio.inet.ssh.SshReader;
import com.elrorio.inet.ssh.SshWriter;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.util.Toggles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgUnimplemented extends Message {
    // Sent if an unknown ssh message is received.

    private static final String text = "";
    public static final int TYPE = 3;

    /**
     * A long is used because it holds the full unsigned 32-bit range, 0 to 4294967295, and an int
     * cannot.
     */
    private final long messageNo;  // uint32

    /*
     * Construction
     */
    public static SshMsgUnimplemented readFrom(InputStream in) throws IOException {
        Toggles.checkNotNull(in);
        long messageNo = SshUint32.readLongFrom(in);
        return new SshMsgUnimplemented(messageNo);
    }

    public static Message readFrom(SshReader in) throws IOException {
        Toggles.checkNotNull(in);
        long messageNo = in.readUint32();
        return new SshMsgUnimplemented(messageNo);
    }

    /**
     * Any long is accepted here, and this constructor does not check the value against the uint32
     * range.
     */
    public SshMsgUnimplemented(final long messageNo) {
        super(TYPE);
        this.messageNo = messageNo;
    }

    /*
     * Data methods
     */
    public long getMessageNo() {
        return messageNo;
    }


    @Override public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        SshUint32.writeLongTo(messageNo, out);
    }

    @Override public void writeTo(SshWriter out) throws IOException {
        super.writeTo(out);
        out.writeUint32(messageNo);
    }

    @Override public String toString() {
        return text + messageNo;
    }
}
