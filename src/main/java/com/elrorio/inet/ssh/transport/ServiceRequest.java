/*
 * Sends one service request over a TransportClient as a Runnable and records the outcome instead
 * of throwing it. setServiceName and setSession are meant to be called before run.
 */
package com.elrorio.inet.ssh.transport;

import com.elrorio.inet.ssh.transport.messages.SshMsgServiceAccept;
import com.elrorio.inet.ssh.transport.messages.SshMsgServiceRequest;
import com.elrorio.util.Toggles;

/**
 * Requests a service (RFC 4253 section 10) over a {@link TransportClient};
 * {@link #getError()} is null when the server accepted it.
 */
public class ServiceRequest implements Runnable {

    private String serviceName;
    private TransportClient session;
    /**
     * Volatile, so a thread calling getError after run finishes sees the value run wrote.
     */
    private volatile Throwable error;

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setSession(TransportClient session) {
        this.session = session;
    }

    public void run() {
        // Cleared first so a rerun does not report an earlier failure.
        error = null;
        try {
            Toggles.checkNotNull(session);
            session.sendMessage(new SshMsgServiceRequest(serviceName));
            Message reply = session.readMessage();
            // Messages filtered out by readPayload never get here; any other reply counts as
            // failure.
            if (!(reply instanceof SshMsgServiceAccept)) {
                throw new TransportException("unexpected message " + reply.getType());
            }
        }
        catch (Throwable e) {
            error = e;
        }
    }

    public Throwable getError() {
        return error;
    }
}
