/*
 * Version 4 attribute set: it reuses the base class's fields, extended-pair code and bit helpers,
 * installs AttributePresenceFlags2, and replaces the read, write and print steps with the version
 * 4 layout. Unlike version 3, a type byte always follows the flags, owner and group are strings,
 * and each time is 64-bit with optional nanoseconds, all governed by one shared SUBSECOND_TIMES
 * bit. readFrom and writeTo walk the fields in the same order and must be kept in step.
 */
package com.elrorio.inet.sftp.v4.packets;

import com.elrorio.inet.sftp.packets.SftpFileAttributes;
import com.elrorio.inet.ssh.types.SshByte;
import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.inet.ssh.types.SshUint64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ATTRS of protocol version 4: uint32 flags, byte type, then by flag uint64 size; string owner, group; uint32
 * permissions; int64 atime, createtime, mtime (each with uint32 nanoseconds if SUBSECOND_TIMES); string acl; extended pairs.
 */
public class SftpFileAttributes2 extends SftpFileAttributes {

  /** SSH_FILEXFER_TYPE_UNKNOWN */
  public static final int TYPE_UNKNOWN = 5;

  /**
   * Sent on every write even when no flag is set, so a fresh instance writes TYPE_UNKNOWN.
   */
  protected int type = TYPE_UNKNOWN;
  protected String owner;
  protected String group;
  protected long createTime;
  /**
   * Filled only by readFrom when SUBSECOND_TIMES is set and 0 otherwise; writeTo sends them only
   * when that bit is set.
   */
  protected long atimeNanos;
  protected long createTimeNanos;
  protected long mtimeNanos;
  protected byte[] acl;

  public SftpFileAttributes2() {
    super(new AttributePresenceFlags2());
  }

  /**
   * The cast holds because both the constructor and readFrom install an AttributePresenceFlags2
   * instance.
   */
  private AttributePresenceFlags2 flags2() {
    return (AttributePresenceFlags2) flags;
  }

  public static SftpFileAttributes readFrom(InputStream in, String charset) throws IOException {
    SftpFileAttributes2 attrs = new SftpFileAttributes2();
    // Replaces the constructor's flags with those read from the stream, which are still the
    // version 4 subclass.
    attrs.flags = AttributePresenceFlags2.readFrom(in, charset);
    AttributePresenceFlags2 flags = attrs.flags2();
    // The type byte is read right after the flags and before any flagged field, whatever bits are
    // set.
    attrs.type = SshByte.readIntFrom(in);
    if (flags.isSizePresent()) {
      attrs.size = SshUint64.readLongFrom(in);
    }
    if (flags.isOwnerGroupPresent()) {
      attrs.owner = SshString.readValue(in, charset);
      attrs.group = SshString.readValue(in, charset);
    }
    if (flags.isPermissionsPresent()) {
      attrs.permissions = SshUint32.readIntFrom(in);
    }
    // Example: flags 0x128 (access time, modify time, sub-second times) read atime as 8 + 4 bytes
    // and mtime as 8 + 4 bytes, 24 bytes in all; with 0x28 the same times take 16 bytes and both
    // nanosecond fields are 0.
    boolean nanos = flags.isSubsecondTimesPresent();
    if (flags.isAccessTimePresent()) {
      attrs.atime = SshUint64.readLongFrom(in);
      attrs.atimeNanos = nanos ? SshUint32.readLongFrom(in) : 0;
    }
    if (flags.isCreateTimePresent()) {
      attrs.createTime = SshUint64.readLongFrom(in);
      attrs.createTimeNanos = nanos ? SshUint32.readLongFrom(in) : 0;
    }
    if (flags.isModifyTimePresent()) {
      attrs.mtime = SshUint64.readLongFrom(in);
      attrs.mtimeNanos = nanos ? SshUint32.readLongFrom(in) : 0;
    }
    if (flags.isAclPresent()) {
      // The ACL is kept as raw bytes with no charset conversion.
      attrs.acl = SshString.readValue(in);
    }
    // The inherited extended-pair reader runs last and reads only when the EXTENDED bit is set.
    attrs.readExtended(in);
    return attrs;
  }

  @Override
  public void writeTo(OutputStream out, String charset) throws IOException {
    AttributePresenceFlags2 flags = flags2();
    flags.writeTo(out);
    SshByte.writeIntTo(type, out);
    if (flags.isSizePresent()) {
      SshUint64.writeLongTo(size, out);
    }
    if (flags.isOwnerGroupPresent()) {
      SshString.writeValue(owner, charset, out);
      SshString.writeValue(group, charset, out);
    }
    if (flags.isPermissionsPresent()) {
      SshUint32.writeIntTo(permissions, out);
    }
    boolean nanos = flags.isSubsecondTimesPresent();
    if (flags.isAccessTimePresent()) {
      writeTime(atime, atimeNanos, nanos, out);
    }
    if (flags.isCreateTimePresent()) {
      writeTime(createTime, createTimeNanos, nanos, out);
    }
    if (flags.isModifyTimePresent()) {
      writeTime(mtime, mtimeNanos, nanos, out);
    }
    if (flags.isAclPresent()) {
      SshString.writeValue(acl, out);
    }
    writeExtended(out);
  }

  /**
   * Seconds always go out as uint64, and the nanoseconds follow as uint32 only when withNanos is
   * true, mirroring how readFrom reads each time.
   */
  private static void writeTime(long seconds, long nanos, boolean withNanos, OutputStream out) throws IOException {
    SshUint64.writeLongTo(seconds, out);
    if (withNanos) {
      SshUint32.writeLongTo(nanos, out);
    }
  }

  public int getType() {
    return type;
  }

  public void setType(int type) {
    this.type = type;
  }

  public String getOwner() {
    return owner;
  }

  public String getGroup() {
    return group;
  }

  /**
   * Setting the OWNERGROUP bit makes writeTo send both strings through the charset.
   */
  public void setOwnerGroup(String owner, String group) {
    this.owner = owner;
    this.group = group;
    flags2().setOwnerGroupPresent();
  }

  public long getCreateTime() {
    return createTime;
  }

  public void setCreateTime(long createTime) {
    this.createTime = createTime;
    flags2().setCreateTimePresent();
  }

  /** Sets the access and modify times (seconds). */
  @Override
  public void setTimes(long atime, long mtime) {
    // Overrides the base setter so the version 4 access and modify bits are turned on and writeTo
    // sends both times.
    this.atime = atime;
    this.mtime = mtime;
    flags2().setAccessTimePresent();
    flags2().setModifyTimePresent();
  }

  @Override
  public String toString() {
    AttributePresenceFlags2 flags = flags2();
    // Prints whole seconds only; nanoseconds and the ACL are left out.
    StringBuilder text = new StringBuilder("{flags=").append(flags).append(", type=").append(type);
    if (flags.isSizePresent()) {
      text.append(", size=").append(size);
    }
    if (flags.isOwnerGroupPresent()) {
      text.append(", owner=").append(owner).append(", group=").append(group);
    }
    if (flags.isPermissionsPresent()) {
      text.append(", permissions=").append(Integer.toOctalString(permissions));
    }
    if (flags.isAccessTimePresent()) {
      text.append(", atime=").append(atime);
    }
    if (flags.isCreateTimePresent()) {
      text.append(", createtime=").append(createTime);
    }
    if (flags.isModifyTimePresent()) {
      text.append(", mtime=").append(mtime);
    }
    return text.append('}').toString();
  }
}
