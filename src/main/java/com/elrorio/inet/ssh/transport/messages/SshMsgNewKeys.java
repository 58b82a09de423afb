/*
 * Models a transport message with type code 21 that has no payload, so both readFrom variants read
 * nothing and only reject a null source.
 */
package com.elrorio.inet.ssh.transport.messages;

import com.elrorio.inet.ssh.SshReader;
import com.elrorio.inet.ssh.transport.Message;
import com.elrorio.util.Toggles;

import java.io.InputStream;

public class SshMsgNewKeys extends Message {

    public static final int TYPE = 21;


    public static SshMsgNewKeys readFrom(InputStream in) {
        Toggles.checkNotNull(in);
        return new SshMsgNewKeys();
    }

    public static Message readFrom(SshReader in) {
        Toggles.checkNotNull(in);
        return new SshMsgNewKeys();
    }

    /**
     * There are no fields to set, and writing is inherited unchanged from Message.
     */
    public SshMsgNewKeys() {
        super(TYPE);
    }

    @Override public String toString() {
        return "";
    }

}
