/*
 * Wraps a message whose type code is supplied by the caller and whose payload is kept as raw
 * bytes. Writing emits the base Message part and then the bytes unchanged, with no length prefix,
 * so they go out exactly as held. accept routes the message to the dispatcher's unknown-message
 * handler.
 */
package com.elrorio.inet.ssh.transport.messages;

import com.elrorio.inet.ssh.SshWriter;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.util.Toggles;

import java.io.IOException;
import java.io.OutputStream;

public class SshMsgUnknown extends Message implements TransportDispatchable {

    /**
     * The constructor stores the caller's array without copying it, and getData returns that same
     * array.
     */
    private final byte[] data;

    public SshMsgUnknown(final int type, final byte[] data) {
        super(type);
        Toggles.checkNotNull(data);
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    @Override public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        out.write(data);
    }

    @Override public void writeTo(SshWriter out) throws IOException {
        super.writeTo(out);
        out.write(data);
    }

    public boolean accept(TransportMessageDispatcher dispatcher) {
        return dispatcher.onSshMsgUnknown(this);
    }

    @Override public String toString() {
        return "" + type;
    }

}
