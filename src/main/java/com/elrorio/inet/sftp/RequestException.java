package com.elrorio.inet.sftp;

/** A request the server answered with an error or an unexpected reply. */
public class RequestException extends SftpException {

  private final SftpPacket request;
  private final SftpPacket reply;

  /**
   * reply is the packet that failed the check, either a status or an unexpected type. request is
   * the packet that was sent.
   */
  public RequestException(String message, SftpPacket request, SftpPacket reply) {
    super(message);
    this.request = request;
    this.reply = reply;
  }

  public SftpPacket getRequest() {
    return request;
  }

  public SftpPacket getReply() {
    return reply;
  }
}
