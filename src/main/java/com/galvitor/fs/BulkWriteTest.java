/*
 * Starts one thread per requested file; each thread creates its own file under rootDir and writes
 * slices of a shared buffer, each followed by hsync, until 100 MiB is reached, then closes and
 * deletes the file. main times the run from the first start to the last join and prints the
 * throughput. The writeSize argument only sizes the shared buffer to twice its value, and each
 * thread picks its own slice size from that buffer.
 */
package com.galvitor.fs;

import java.net.URI;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class BulkWriteTest {
    static String rootDir;
    static Path baseDir;
    static FileSystem fs;
    static byte[] dataBuf;
    final static long fileSize = 100*1024*1024;

    static class SmallWriteThread extends Thread {
	int myId;
	Path myFile;
	Random r;

	SmallWriteThread(int id)
	{
	    myId = id;
	    myFile = new Path(baseDir, "file-" + myId);
	    // Seeding with the thread id makes each thread's slice size repeat from run to run.
	    r = new Random(id);
	}

	void DoSmallWrites() throws Exception
	{
	    FSDataOutputStream os = fs.create(myFile);
	    // The size lies from 1 to dataBuf.length; with a writeSize argument of 4096 the buffer
	    // holds 8192 bytes, so sizes run from 1 to 8192.
	    int writeSize = r.nextInt(dataBuf.length) + 1;
	    try {
	    // The loop ends once sz reaches fileSize, so the last write can overshoot; with slices of
	    // 3000 bytes, 34953 writes give 104859000 bytes against 104857600.
	    for (long sz = 0; sz < fileSize; sz += writeSize) {
		os.write(dataBuf, 0, writeSize);
		os.hsync();
	    }
	    } finally {
	    // Runs even when a write fails, so the stream is closed and the file removed in both
	    // cases.
	    os.close();
	    fs.delete(myFile, false);
	    }
	}

	public void run()
	{
	    try {
		DoSmallWrites();
	    }
	    catch (Exception e) {
		// A failure ends only this thread; main still joins it and counts its 100 MB.
		e.printStackTrace(System.out);
	    }
	}
    }

    public static void main(String[] args) throws Exception {
	if (args.length != 3) {
	    System.out.println("usage: BulkWriteTest rootDir numFiles writeSize");
	    return;
	}

	rootDir = args[0];
	int numThreads = Integer.parseInt(args[1]);
	int writeSize = Integer.parseInt(args[2]);

	String uri = "maprfs:///";
	Configuration conf = new Configuration();
	conf.set("fs.default.name", uri);
	conf.set("fs.maprfs.impl","com.galvitor.fs.MapRFileSystem");
	fs = FileSystem.get(URI.create(uri), conf);

	baseDir = new Path(rootDir);
	dataBuf = new byte[2*writeSize];
	byte j = 64;
	for (int i = 0; i < dataBuf.length; i++) {
	    dataBuf[i] = j;
	    j++;
	    if (j == 135) {
		j = 64;
	    }
	}

	long startTime = System.currentTimeMillis();
	SmallWriteThread tid[] = new SmallWriteThread[numThreads];
	for (int i = 0; i < numThreads; i++) {
	    tid[i] = new SmallWriteThread(i);
	    tid[i].start();
	}

	long numChunks = 0;
	for (int i = 0; i < numThreads; i++) {
	    tid[i].join();
	}
	long endTime = System.currentTimeMillis();

	long elapsedTime = endTime - startTime;
	// Counts 100 MB per thread from fileSize, not from the bytes actually written.
	long totalMB = (100 * numThreads);
	System.out.println("Wrote " + totalMB + "MB in " + elapsedTime + "ms");
	// The division is done in long before conversion to double, so 300 MB in 7000 ms prints 42.0.
	double tput = totalMB * 1000 / elapsedTime;
	System.out.println("Throughput (MBps) = " + tput);
    }
}
