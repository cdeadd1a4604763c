/*
 * Adapts a native JNIFileStatus to Hadoop's FileStatus so that maprfs entries can flow through
 * Hadoop APIs. Most getters read the wrapped status on each call. Permission, symlink and path are
 * instead derived once, in the constructor, and cached in fields. The wrapped status also supplies
 * extra detail: fid parts, volume, table and compression. write and readFields serialise a fixed
 * subset of fields in a matching order. Equality, ordering and hashing depend on the path alone.
 */
package com.galvitor.fs;

import com.galvitor.fs.jni.JNIFileStatus;
import com.galvitor.fs.jni.MapRConstants;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.io.Text;

public class MapRFileStatus extends FileStatus implements MapRConstants {

	  private Path path;
	  
	  private FsPermission permission;

	  private Path symlink;

	  private JNIFileStatus internalStatus;

	  public MapRFileStatus() { this(new JNIFileStatus()); }

	  public MapRFileStatus(String dir, long time) { this(new JNIFileStatus(dir, time)); }

	  /**
	   * Permission, symlink and path are computed only here, so later changes to proxy.mode,
	   * symlink, authority or pathStr are not seen, while the other getters read the proxy live.
	   */
	  public MapRFileStatus(JNIFileStatus proxy) {
		this.internalStatus = proxy;
		this.permission = new FsPermission(proxy.mode);
		this.symlink = (proxy.symlink != null)?new Path(proxy.symlink):null;
		this.path = new Path("maprfs", proxy.authority, proxy.pathStr);
	  }

	  public boolean getCompress()
	  {
	    return this.internalStatus.compress;
	  }

	  public String getCompressionName()
	  {
	    return this.internalStatus.compressionName;
	  }

	  public String getCompressString()
	  {
	    // Each code is two characters with a leading space: uncompressed gives " U", lzf gives "
	    // L", zlib gives " z" and any other name gives " Z".
	    if (!getCompress())
	      return " U";
	    String compName = getCompressionName();
	    if (compName.equals("lzf"))
	      return " L";
	    if (compName.equals("zlib"))
	      return " z";
	    return " Z";
	  }

	  public int getCid()
	  {
	    return this.internalStatus.cid;
	  }

	  public int getCinum()
	  {
	    return this.internalStatus.cinum;
	  }

	  public int getUniq()
	  {
	    return this.internalStatus.uniq;
	  }

	  public String getFidStr()
	  {
	    // Joins the three id parts with dots: cid 2049, cinum 32 and uniq 65536 give
	    // "2049.32.65536".
	    return this.internalStatus.cid + "." + this.internalStatus.cinum + "." + this.internalStatus.uniq;
	  }

	  public String getVolName()
	  {
	    return this.internalStatus.volName;
	  }

	  public int getVolLinkAttrType()
	  {
	    return this.internalStatus.volLinkAttrType;
	  }

	  public long getLen()
	  {
	    return this.internalStatus.length;
	  }

	  public boolean isDir()
	  {
	    return this.internalStatus.isdir;
	  }

	  public boolean isVol()
	  {
	    // A status counts as a volume whenever volName is non-null, whatever its other flags say.
	    return this.internalStatus.volName != null;
	  }

	  public boolean isTable()
	  {
	    return this.internalStatus.isTable;
	  }

	  public boolean isDirectory()
	  {
	    return isDir();
	  }

	  public boolean isFile()
	  {
	    // A symlink is never a file here, even one pointing at a file, because only entries that
	    // are neither directories nor symlinks qualify.
	    return !isDir() && !isSymlink();
	  }

	  public long getBlockSize()
	  {
	    return this.internalStatus.chunkSize;
	  }

	  public short getReplication()
	  {
	    return this.internalStatus.block_replication;
	  }

	  public long getModificationTime()
	  {
	    return this.internalStatus.modification_time;
	  }

	  public long getAccessTime()
	  {
	    return this.internalStatus.access_time;
	  }

	  public FsPermission getPermission()
	  {
	    return this.permission;
	  }

	  public String getOwner()
	  {
	    return this.internalStatus.owner;
	  }

	  public String getGroup()
	  {
	    return this.internalStatus.group;
	  }

	  public Path getPath()
	  {
	    return this.path;
	  }

	  public void setPath(Path p)
	  {
	    this.path = p;
	  }

	  protected void setPermission(FsPermission permission)
	  {
	    // A null permission falls back to Hadoop's default permission, so getPermission and write
	    // always have one.
	    this.permission = (permission == null ? FsPermission.getDefault() : permission);
	  }

	  protected void setOwner(String owner)
	  {
	    // Null becomes the empty string, so write always has a string to emit for owner and group.
	    this.internalStatus.owner = (owner == null ? "" : owner);
	  }

	  protected void setGroup(String group)
	  {
	    this.internalStatus.group = (group == null ? "" : group);
	  }

	  public boolean isSymlink()
	  {
	    return this.symlink != null;
	  }

	  public Path getSymlink()
	    throws IOException
	  {
	    // Callers must check isSymlink first or handle this exception.
	    if (!isSymlink())
	      throw new IOException("Path " + this.path + " is not a symbolic link");
	    return this.symlink;
	  }

	  public void setSymlink(Path p)
	  {
	    this.symlink = p;
	  }

	  private boolean compareFids(MapRFileStatus other) {
	    return (getCid() == other.getCid()) && (getCinum() == other.getCinum()) && (getUniq() == other.getUniq());
	  }

	  public void write(DataOutput out)
	    throws IOException
	  {
	    // Writes only path, length, directory flag, replication, block size, times, permission,
	    // owner and group; symlink, compression, fid and volume fields are not serialised.
	    Text.writeString(out, getPath().toString());
	    out.writeLong(this.internalStatus.length);
	    out.writeBoolean(this.internalStatus.isdir);
	    out.writeShort(this.internalStatus.block_replication);
	    out.writeLong(this.internalStatus.chunkSize);
	    out.writeLong(this.internalStatus.modification_time);
	    out.writeLong(this.internalStatus.access_time);

	    this.permission.write(out);
	    Text.writeString(out, this.internalStatus.owner);
	    Text.writeString(out, this.internalStatus.group);
	  }

	  public void readFields(DataInput in)
	    throws IOException
	  {
	    // Must read in exactly the order write emits; reordering either method shifts every later
	    // field. Unserialised fields keep whatever values this object already held.
	    String strPath = Text.readString(in);
	    this.path = new Path(strPath);
	    this.internalStatus.length = in.readLong();
	    this.internalStatus.isdir = in.readBoolean();
	    this.internalStatus.block_replication = in.readShort();
	    this.internalStatus.chunkSize = in.readLong();
	    this.internalStatus.modification_time = in.readLong();
	    this.internalStatus.access_time = in.readLong();

	    // Fills the existing FsPermission in place rather than replacing it.
	    this.permission.readFields(in);

	    this.internalStatus.owner = Text.readString(in);
	    this.internalStatus.group = Text.readString(in);
	  }

	  public int compareTo(Object o)
	  {
	    // Ordering uses the path alone, which matches equals and hashCode below: two statuses for
	    // the same path compare equal even if length or times differ.
	    FileStatus other = (FileStatus)o;

	    return getPath().compareTo(other.getPath());
	  }

	  public boolean equals(Object o)
	  {
	    if (o == null) {
	      return false;
	    }
	    if (this == o) {
	      return true;
	    }
	    if (!(o instanceof FileStatus)) {
	      return false;
	    }
	    FileStatus other = (FileStatus)o;
	    return getPath().equals(other.getPath());
	  }

	  public int hashCode()
	  {
	    return getPath().hashCode();
	  }

	  public static MapRFileStatus getStatus(JNIFileStatus status)
	  {
	    // A null input gives a null result rather than an empty status.
	    if (status == null)
	    {
	      return null;
	    }
	    return new MapRFileStatus(status);
	  }

	  public static MapRFileStatus[] getStatus(JNIFileStatus[] statuses)
	  {
	    if (statuses == null) {
	      return null;
	    }
	    // Keeps the input's length and order; a null array gives null.
	    MapRFileStatus[] statusArray = new MapRFileStatus[statuses.length];
	    for (int i = 0; i < statuses.length; i++) {
	      statusArray[i] = new MapRFileStatus(statuses[i]);
	    }
	    return statusArray;
	  }
}
