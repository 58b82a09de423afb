/*
 * Round-trips transport and channel messages through their byte forms and checks the failure paths
 * of their readers. written serialises a message through an SshWriter, and writtenToStream uses
 * the OutputStream form; both check and consume the leading type byte, so each readFrom starts at
 * the message body. Further tests pin down the reflective Message.readFrom and the string-based
 * service messages, and check that truncated input ends in EOFException.
 */
package com.elrorio.inet.ssh.transport;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.elrorio.inet.ssh.SshReader;
import com.elrorio.inet.ssh.SshWriter;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelClose;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelData;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelEof;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelExtendedData;
import com.elrorio.inet.ssh.connection.messages.SshMsgChannelFailure;
import com.elrorio.inet.ssh.transport.messages.SshMsgIgnore;
import com.elrorio.inet.ssh.transport.messages.SshMsgNewKeys;
import com.elrorio.inet.ssh.transport.messages.SshMsgServiceAccept;
import com.elrorio.inet.ssh.transport.messages.SshMsgServiceRequest;
import com.elrorio.inet.ssh.transport.messages.SshMsgUnimplemented;
import com.elrorio.inet.ssh.transport.messages.SshMsgUnknown;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class MessagesTest {

    /**
     * Returns a reader positioned just after the type byte, and fails the calling test if that
     * byte differs from getType.
     */
    private static SshReader written(Message message) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        message.writeTo(new SshWriter(bytes));
        SshReader reader = new SshReader(bytes.toByteArray());
        assertEquals(message.getType(), reader.readUnsignedByte());
        return reader;
    }

    /**
     * Same check as in written, but through writeTo(OutputStream) and a plain byte stream.
     */
    private static InputStream writtenToStream(Message message) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        message.writeTo(bytes);
        InputStream in = new ByteArrayInputStream(bytes.toByteArray());
        assertEquals(message.getType(), in.read());
        return in;
    }

    @Test
    void transportMessagesReadBack() throws IOException {
        byte[] data = {1, 2, 3};
        assertArrayEquals(data, ((SshMsgIgnore) SshMsgIgnore.readFrom(written(new SshMsgIgnore(data)))).getData());
        assertEquals(7, ((SshMsgUnimplemented) SshMsgUnimplemented.readFrom(written(new SshMsgUnimplemented(7))))
            .getMessageNo());
        assertEquals("ssh-userauth", ((SshMsgServiceRequest) SshMsgServiceRequest.readFrom(
            written(new SshMsgServiceRequest("ssh-userauth")))).getServiceName());
        assertEquals("ssh-userauth", ((SshMsgServiceAccept) SshMsgServiceAccept.readFrom(
            written(new SshMsgServiceAccept("ssh-userauth")))).getServiceName());
        assertInstanceOf(SshMsgNewKeys.class, SshMsgNewKeys.readFrom(written(new SshMsgNewKeys())));
        // SshMsgUnknown keeps type 200 and its payload as given, so the bytes after the type are
        // exactly data.
        assertArrayEquals(data, written(new SshMsgUnknown(200, data)).readRemaining());
    }

    @Test
    void channelMessagesReadBack() throws IOException {
        byte[] data = {4, 5};
        SshMsgChannelData channelData = SshMsgChannelData.readFrom(writtenToStream(new SshMsgChannelData(3, data)));
        assertEquals(3, channelData.getRecipientChannel());
        assertArrayEquals(data, channelData.getData());
        SshMsgChannelExtendedData extended = SshMsgChannelExtendedData.readFrom(
            writtenToStream(new SshMsgChannelExtendedData(4, 1, data)));
        // Both numbers come back as long values, hence 4L and 1L in the expected list.
        assertEquals(Arrays.asList(4L, 1L), Arrays.asList(extended.getRecipientChannel(), extended.getDataTypeCode()));
        assertArrayEquals(data, extended.getData());
        assertEquals(5, SshMsgChannelEof.readFrom(writtenToStream(new SshMsgChannelEof(5))).getRecipientChannel());
        assertEquals(6, SshMsgChannelClose.readFrom(writtenToStream(new SshMsgChannelClose(6))).getRecipientChannel());
        assertEquals(7, SshMsgChannelFailure.readFrom(writtenToStream(new SshMsgChannelFailure(7))).getRecipientChannel());
    }

    @Test
    void emptiedLiteralsStopReflectiveReadAndStreamForms() throws IOException {
        // Message.readMethodName and the service messages' charset name are emptied literals
        SshReader reader = written(new SshMsgServiceRequest("ssh-userauth"));
        // The reflective reader fails with TransportException through both overloads: once handed
        // an SshReader, and once the same object typed as an InputStream.
        assertThrows(TransportException.class, () -> Message.readFrom(reader, SshMsgServiceRequest.class));
        assertThrows(TransportException.class, () -> Message.readFrom((InputStream) reader, SshMsgIgnore.class));
        // The OutputStream writer and the InputStream reader of the service messages fail with
        // UnsupportedEncodingException; the input 00 00 00 01 'x' is a complete one-character
        // string, so the failure there is not caused by short input.
        assertThrows(UnsupportedEncodingException.class,
            () -> new SshMsgServiceRequest("ssh-userauth").writeTo(new ByteArrayOutputStream()));
        assertThrows(UnsupportedEncodingException.class,
            () -> SshMsgServiceAccept.readFrom(new ByteArrayInputStream(new byte[] {0, 0, 0, 1, 'x'})));
    }

    @Test
    void shortInputThrowsEof() {
        // The length prefix claims 9 bytes but only 3 follow, so every string reader runs out of
        // input.
        byte[] truncated = {0, 0, 0, 9, 's', 's', 'h'};
        assertThrows(EOFException.class, () -> SshMsgServiceRequest.readFrom(new SshReader(truncated)));
        // Only the first two bytes are offered, which is too short even for the four-byte
        // recipient channel.
        assertThrows(EOFException.class, () -> SshMsgChannelData.readFrom(new ByteArrayInputStream(truncated, 0, 2)));
        assertThrows(EOFException.class, () -> SshMsgServiceAccept.readFrom(new SshReader(truncated)));
        // Unlike the well-formed stream input above, an overrunning length gives EOFException
        // rather than the encoding failure.
        assertThrows(EOFException.class, () -> SshMsgServiceAccept.readFrom(new ByteArrayInputStream(truncated)));
        assertThrows(EOFException.class, () -> SshMsgIgnore.readFrom(new ByteArrayInputStream(truncated)));
    }
}
