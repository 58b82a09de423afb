/*
 * Flags word of version 4 attributes: it keeps the inherited int and bit helpers and adds tests
 * and setters for the newer bits, which SftpFileAttributes2 uses to decide which fields to read
 * and write. Setters only OR bits in, so setting access and then modify time gives 0x8 | 0x20 =
 * 0x28, and toString prints "0x28". The ACL and SUBSECOND_TIMES bits are only tested here, so they
 * become set only when read from the stream.
 */
package com.elrorio.inet.sftp.v4.packets;

import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.inet.ssh.types.SshUint32;

import java.io.IOException;
import java.io.InputStream;

/** The version 4 flags word: SIZE, PERMISSIONS and EXTENDED as in version 3, then the bits below. */
public class AttributePresenceFlags2 extends SftpFileAttributes.AttributePresenceFlags {

  public static final int ACCESSTIME = 0x8;
  public static final int CREATETIME = 0x10;
  public static final int MODIFYTIME = 0x20;
  public static final int ACL = 0x40;
  public static final int OWNERGROUP = 0x80;
  public static final int SUBSECOND_TIMES = 0x100;

  public AttributePresenceFlags2() {
  }

  protected AttributePresenceFlags2(int flags) {
    super(flags);
  }

  /**
   * Hides the base readFrom and builds the version 4 subclass, which SftpFileAttributes2 relies on
   * when it casts the flags back.
   */
  public static SftpFileAttributes.AttributePresenceFlags readFrom(InputStream in, String charset) throws IOException {
    return new AttributePresenceFlags2(SshUint32.readIntFrom(in));
  }

  public boolean isAccessTimePresent() {
    return isPresent(ACCESSTIME);
  }

  public void setAccessTimePresent() {
    setPresent(ACCESSTIME);
  }

  public boolean isCreateTimePresent() {
    return isPresent(CREATETIME);
  }

  public void setCreateTimePresent() {
    setPresent(CREATETIME);
  }

  public boolean isModifyTimePresent() {
    return isPresent(MODIFYTIME);
  }

  public void setModifyTimePresent() {
    setPresent(MODIFYTIME);
  }

  public boolean isAclPresent() {
    return isPresent(ACL);
  }

  public boolean isOwnerGroupPresent() {
    return isPresent(OWNERGROUP);
  }

  public void setOwnerGroupPresent() {
    setPresent(OWNERGROUP);
  }

  public boolean isSubsecondTimesPresent() {
    return isPresent(SUBSECOND_TIMES);
  }
}
