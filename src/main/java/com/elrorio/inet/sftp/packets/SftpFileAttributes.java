/*
 * Holds one file's attributes and converts them to and from the wire form, using the flags word as
 * the only record of which fields are present. readFrom reads the flags first and then only the
 * fields whose bits are set, and writeTo emits the same fields in the same order, so the two must
 * be changed together. Setters store a value and turn on its bit, and no method here clears a bit.
 * The protected constructor, readExtended and writeExtended let a subclass install a wider flags
 * type and a different field layout while reusing the extended-pair handling.
 */
package com.elrorio.inet.sftp.packets;

import com.elrorio.inet.ssh.types.SshString;
import com.elrorio.inet.ssh.types.SshUint32;
import com.elrorio.inet.ssh.types.SshUint64;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * ATTRS of protocol versions 2 and 3: uint32 flags, then by flag uint64 size; uint32 uid, gid; uint32 permissions;
 * uint32 atime, mtime; uint32 count and count extended (type, data) string pairs.
 */
public class SftpFileAttributes {

  public static boolean toggle;

  /**
   * Decides which fields below are read, written and printed; a field whose bit is clear keeps its
   * default of 0 and is skipped.
   */
  protected AttributePresenceFlags flags;
  protected long size;
  protected long uid;
  protected long gid;
  /**
   * Kept as a raw int; toString shows it in octal.
   */
  protected int permissions;
  protected long atime;
  protected long mtime;
  /** Extended type and data strings, alternating. */
  protected List<byte[]> extended = new ArrayList<>();

  /**
   * Starts with no bits set, so writeTo sends only a zero flags word until a setter is called.
   */
  public SftpFileAttributes() {
    this(new AttributePresenceFlags());
  }

  protected SftpFileAttributes(AttributePresenceFlags flags) {
    this.flags = flags;
  }

  /**
   * Example: a flags word of 0x5 (SIZE and PERMISSIONS) reads an 8-byte size and a 4-byte
   * permissions word and nothing else; with EXTENDED clear, readExtended reads nothing.
   */
  public static SftpFileAttributes readFrom(InputStream in, String charset) throws IOException {
    SftpFileAttributes attrs = new SftpFileAttributes(AttributePresenceFlags.readFrom(in, charset));
    AttributePresenceFlags flags = attrs.flags;
    if (flags.isSizePresent()) {
      attrs.size = SshUint64.readLongFrom(in);
    }
    if (flags.isUidGidPresent()) {
      attrs.uid = SshUint32.readLongFrom(in);
      attrs.gid = SshUint32.readLongFrom(in);
    }
    if (flags.isPermissionsPresent()) {
      attrs.permissions = SshUint32.readIntFrom(in);
    }
    if (flags.isAcModTimePresent()) {
      attrs.atime = SshUint32.readLongFrom(in);
      attrs.mtime = SshUint32.readLongFrom(in);
    }
    // Extended pairs come last on the wire, after every fixed field.
    attrs.readExtended(in);
    return attrs;
  }

  protected void readExtended(InputStream in) throws IOException {
    if (flags.isExtendedPresent()) {
      // The count on the wire is of pairs, so it is doubled: a count of 2 reads four strings,
      // type1, data1, type2, data2, appended to extended in that order.
      for (long n = SshUint32.readLongFrom(in) * 2; n > 0; n--) {
        extended.add(SshString.readValue(in));
      }
    }
  }

  public void writeTo(OutputStream out, String charset) throws IOException {
    flags.writeTo(out);
    if (flags.isSizePresent()) {
      SshUint64.writeLongTo(size, out);
    }
    if (flags.isUidGidPresent()) {
      SshUint32.writeLongTo(uid, out);
      SshUint32.writeLongTo(gid, out);
    }
    if (flags.isPermissionsPresent()) {
      SshUint32.writeIntTo(permissions, out);
    }
    if (flags.isAcModTimePresent()) {
      SshUint32.writeLongTo(atime, out);
      SshUint32.writeLongTo(mtime, out);
    }
    writeExtended(out);
  }

  protected void writeExtended(OutputStream out) throws IOException {
    if (flags.isExtendedPresent()) {
      // Writes the pair count as half the list size, then every string in list order, the same
      // layout readExtended reads.
      SshUint32.writeIntTo(extended.size() / 2, out);
      for (byte[] value : extended) {
        SshString.writeValue(value, out);
      }
    }
  }

  public long getSize() {
    return size;
  }

  /**
   * Setting the bit is what makes writeTo send the size; assigning the field alone would not put
   * it on the wire.
   */
  public void setSize(long size) {
    this.size = size;
    flags.setSizePresent();
  }

  public long getUid() {
    return uid;
  }

  public long getGid() {
    return gid;
  }

  /**
   * Both ids share the UIDGID bit, so they are always set and sent together.
   */
  public void setUidGid(long uid, long gid) {
    this.uid = uid;
    this.gid = gid;
    flags.setUidGidPresent();
  }

  public int getPermissions() {
    return permissions;
  }

  public void setPermissions(int permissions) {
    this.permissions = permissions;
    flags.setPermissionsPresent();
  }

  public long getAtime() {
    return atime;
  }

  public long getMtime() {
    return mtime;
  }

  /**
   * Both times share the ACMODTIME bit and are sent as a pair.
   */
  public void setTimes(long atime, long mtime) {
    this.atime = atime;
    this.mtime = mtime;
    flags.setAcModTimePresent();
  }

  @Override
  public String toString() {
    // Example: after setSize(10) and setPermissions(0644) this gives "{flags=0x5, size=10,
    // permissions=644}"; extended pairs are not printed.
    StringBuilder text = new StringBuilder("{flags=").append(flags);
    if (flags.isSizePresent()) {
      text.append(", size=").append(size);
    }
    if (flags.isUidGidPresent()) {
      text.append(", uid=").append(uid).append(", gid=").append(gid);
    }
    if (flags.isPermissionsPresent()) {
      text.append(", permissions=").append(Integer.toOctalString(permissions));
    }
    if (flags.isAcModTimePresent()) {
      text.append(", atime=").append(atime).append(", mtime=").append(mtime);
    }
    return text.append('}').toString();
  }

  /** The uint32 flags word saying which attributes follow. */
  public static class AttributePresenceFlags {

    public static final int SIZE = 0x1;
    public static final int UIDGID = 0x2;
    public static final int PERMISSIONS = 0x4;
    public static final int ACMODTIME = 0x8;
    /**
     * This is the sign bit of an int; isPresent still works because it tests with a bitwise and,
     * and toString prints it as 80000000 because Integer.toHexString reads the value as unsigned.
     */
    public static final int EXTENDED = 0x80000000;

    protected int flags;

    public AttributePresenceFlags() {
    }

    protected AttributePresenceFlags(int flags) {
      this.flags = flags;
    }

    /**
     * Static, so a subclass can hide it with a version that builds a wider flags type, as
     * AttributePresenceFlags2 does.
     */
    public static AttributePresenceFlags readFrom(InputStream in, String charset) throws IOException {
      return new AttributePresenceFlags(SshUint32.readIntFrom(in));
    }

    public void writeTo(OutputStream out) throws IOException {
      SshUint32.writeIntTo(flags, out);
    }

    /**
     * True when any bit of flag is set, which for the single-bit constants here means that
     * attribute is present.
     */
    protected boolean isPresent(int flag) {
      return (flags & flag) != 0;
    }

    /**
     * Only ORs bits in; calling it again for a bit already set changes nothing.
     */
    protected void setPresent(int flag) {
      flags |= flag;
    }

    public boolean isSizePresent() {
      return isPresent(SIZE);
    }

    public void setSizePresent() {
      setPresent(SIZE);
    }

    public boolean isUidGidPresent() {
      return isPresent(UIDGID);
    }

    public void setUidGidPresent() {
      setPresent(UIDGID);
    }

    public boolean isPermissionsPresent() {
      return isPresent(PERMISSIONS);
    }

    public void setPermissionsPresent() {
      setPresent(PERMISSIONS);
    }

    public boolean isAcModTimePresent() {
      return isPresent(ACMODTIME);
    }

    public void setAcModTimePresent() {
      setPresent(ACMODTIME);
    }

    public boolean isExtendedPresent() {
      return isPresent(EXTENDED);
    }

    @Override
    public String toString() {
      return "0x" + Integer.toHexString(flags);
    }
  }
}
