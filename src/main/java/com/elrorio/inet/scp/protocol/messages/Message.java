package com.elrorio.inet.scp.protocol.messages;

/**
 * An SCP protocol message; the codecs read and write its body after the type byte.
 */
public interface Message {
}
