/*
 * Models a transport message with type code 2 whose payload is one length-prefixed byte string. It
 * can be parsed from a raw InputStream or from an SshReader, and written to either kind of sink,
 * with the base Message part written before the string. Dispatch goes through accept, which hands
 * the message to the dispatcher's ignore handler and returns that handler's result.
 */
package com.elrorio.inet.ssh.transport.messages;

import com.elrorio.inet.ssh.SshReader;
import com.elrorio.inet.ssh.SshWriter;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.util.Toggles;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SshMsgIgnore extends Message implements TransportDispatchable {

    public static final int TYPE = 2;

    /**
     * The constructor stores the caller's array as given and getData returns that same array, so
     * changes made through either reference are seen by the other.
     */
    private final byte[] data;

    public static SshMsgIgnore readFrom(InputStream in) throws IOException {
        byte[] data = SshString.readValue(in);
        return new SshMsgIgnore(data);
    }

    public static Message readFrom(SshReader in) throws IOException {
        Toggles.checkNotNull(in);

        byte[] data = in.readStringAsByteArray();

        return new SshMsgIgnore(data);
    }

    public SshMsgIgnore(final byte[] data) {
        super(TYPE);
        Toggles.checkNotNull(data);
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }

    @Override public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        SshString.writeValue(data, out);
    }

    @Override public void writeTo(SshWriter out) throws IOException {
        super.writeTo(out);
        out.writeString(data);
    }

    public boolean accept(TransportMessageDispatcher dispatcher) {
        return dispatcher.onSshMsgIgnore(this);
    }

    @Override public String toString() {
        return "";
    }

}
