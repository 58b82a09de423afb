/*
 * Models a transport message with type code 5 whose payload is one service name string. Parsing
 * from a raw InputStream decodes the length-prefixed bytes with the charset named by strings[0],
 * while the SshReader path leaves decoding to readString. Writing mirrors this, emitting the base
 * Message part first and then the name.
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

public class SshMsgServiceRequest extends Message {
    // Used to request a service
    public static final int TYPE = 5;

    /**
     * Entry 0 names the charset used by the InputStream read and write paths, and entry 1 is the
     * prefix that toString puts before the service name.
     */
    private static final String[] strings = new String[]{"", ""};
    private final String serviceName;

    /*
     * Construction
     */
    public static SshMsgServiceRequest readFrom(InputStream in) throws IOException {
        Toggles.checkNotNull(in);
        // The String constructor that takes a charset name throws UnsupportedEncodingException,
        // which is an IOException, if that name is not supported.
        String serviceName = new String(SshString.readValue(in), strings[0]);
        return new SshMsgServiceRequest(serviceName);
    }

    public static Message readFrom(SshReader in) throws IOException {
        Toggles.checkNotNull(in);
        String serviceName = in.readString();
        return new SshMsgServiceRequest(serviceName);
    }

    public SshMsgServiceRequest(final String serviceName) {
        super(TYPE);
        Toggles.checkNotNull(serviceName);
        this.serviceName = serviceName;
    }

    /*
     * Data methods
     */
    public String getServiceName() {
        return serviceName;
    }

    @Override public void writeTo(OutputStream out) throws IOException {
        super.writeTo(out);
        SshString.writeValue(serviceName.getBytes(strings[0]), out);
    }

    @Override public void writeTo(SshWriter out) throws IOException {
        super.writeTo(out);
        out.writeString(serviceName);
    }

    @Override public String toString() {
        return strings[1] + serviceName;
    }

}
