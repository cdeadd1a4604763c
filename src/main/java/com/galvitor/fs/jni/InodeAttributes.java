package com.galvitor.fs.jni;

public class InodeAttributes {

	//identifies the inode
	public int cid;
	public int cinum;
	public int uniq;

	//filesize
	public volatile long filesize ;
	public long chunksize;
	public boolean compress;

	// handle of the open file, passed to the native read, write and close calls
	public long filePtr;

	public InodeAttributes()
	{
		uniq = 0;
		cid=0;
		cinum=0;
		filesize=0;
	}


	public String toString()
	{
		return cid + "." + cinum +"."+uniq ;
	}

	/**
	 * Only cid, cinum and uniq are compared; filesize, chunksize and compress are ignored. This
	 * does not override equals.
	 */
	public boolean eq( InodeAttributes inode)
	{
		return (cinum==inode.cinum) && (uniq == inode.uniq ) && (cid==inode.cid);
	}

}
