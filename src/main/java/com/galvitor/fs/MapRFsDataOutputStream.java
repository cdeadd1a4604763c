/*
 * Wraps a MapRFsOutStream as a Hadoop FSDataOutputStream, forwarding writes, positioning, flushes
 * and syncs straight to it. The parent is built with null statistics, so any counting there is
 * bypassed. After each write, the inherited written counter is refreshed from the wrapped stream's
 * size.
 */
package com.galvitor.fs;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;

public class MapRFsDataOutputStream extends FSDataOutputStream 
{
	private MapRFsOutStream os;
	private FileSystem.Statistics statistics;
	public static final Log LOG = LogFactory.getLog(MapRFsDataOutputStream.class);

	@Deprecated
	public MapRFsDataOutputStream(MapRFsOutStream out) throws IOException
	{
		// Keeps no statistics and starts at the stream's current position.
		this(out, null, out.getPos());
	}

	public MapRFsDataOutputStream(MapRFsOutStream out, FileSystem.Statistics stats) throws IOException 
	{
		this(out, stats, out.getPos());
	}

	public MapRFsDataOutputStream(MapRFsOutStream out, FileSystem.Statistics stats, long startPosition) throws IOException
	{
		// Null statistics go to the parent, while stats is held only in this class's own field.
		super(out, null);
		this.os = out;
		// The stream is positioned before any write; the shorter constructors pass out.getPos(),
		// so for them this seek targets the current position.
		this.os.seek(startPosition);
		this.statistics = stats;
	}

	public void write(int b) throws IOException 
	{
		this.os.write(b);
		// Assigned from size() rather than incremented, so written always mirrors the wrapped
		// stream's count.
		this.written = this.os.size();
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		this.os.write(b, off, len);
		this.written = this.os.size();
	}

	public long getPos() throws IOException
	{
		return this.os.getPos();
	}

	public void close() throws IOException 
	{
		this.os.close();
	}

	public OutputStream getWrappedStream() 
	{
		return this.os;
	}

	public void sync() throws IOException
	{
		this.os.sync();
	}

	public void flush() throws IOException
	{
		this.os.flush();
	}

	public void hflush() throws IOException
	{
		// hflush and hsync both call the same sync, so each gives exactly what sync() gives.
		this.os.sync();
	}

	public void hsync() throws IOException {
		this.os.sync();
	}

	public void seek(long pos) throws IOException
	{
		this.os.seek(pos);
	}

	public String getFidStr() throws IOException {
		return this.os.getFidStr();
	}

	public long[] getFidServers() throws IOException {
		return this.os.getFidServers();
	}

	public long getChunkSize() throws IOException
	{
		return this.os.getChunkSize();
	}

}
