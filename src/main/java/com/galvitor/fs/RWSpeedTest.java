/*
 * Measures the write or read rate of one file at a given URI. The sign of the megabyte count picks
 * the mode. Writes use buffers of writeBufferSize bytes and flush after each one; reads use a
 * 65,591-byte buffer and stop at end of file. The rate is printed in millions of bytes per second.
 */
package com.galvitor.fs;

import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class RWSpeedTest {

  public static final String MAPRFS_URI="maprfs:///";

  public static void main(String[] args) throws Exception {
    if (args.length < 3 || args.length >4) {
      System.err.println("usage: RWSpeedTest filename [-]megabytes uri [writeBufferSize]");
      System.exit(1);
    }

    int ac = 0;
    String filename = args[ac++];
    int numMeg = Integer.parseInt(args[ac++]);
    String uri = args[ac++];
    Configuration conf = new Configuration();
    int writeBufferSize;
    if (args.length == 4) {
        writeBufferSize = Integer.parseInt(args[ac++]);
    } else {
        // Default write buffer of 64 KiB.
        writeBufferSize = 64*1024;
    }
    System.out.println("writeBufferSize: " + writeBufferSize + " byte");
    conf.set("fs.default.name", uri);
    // The implementation class is registered only for exactly this URI string; for other URIs the
    // configuration decides.
    if (uri.equals(MAPRFS_URI)) {
      conf.set("fs.maprfs.impl", "com.galvitor.fs.MapRFileSystem");
    }
    if (uri.contains("hdfs")) {
      conf.set("fs.hdfs.impl", "org.apache.hadoop.hdfs.DistributedFileSystem");
    }
    boolean writing = true;
    if (numMeg < 0) {
      writing = false;
      numMeg = -numMeg;
    }
    FileSystem fs = FileSystem.get(URI.create(uri), conf);
    Path p = new Path(filename);

    if (writing)
    {
      byte[] b = new byte[writeBufferSize];
      // Kept in a long so that sizes of 2048 MB or more do not overflow.
      long lenToWrite = numMeg;
      lenToWrite *= 1024*1024;

      FSDataOutputStream out = fs.create(p);
      long sT = System.currentTimeMillis();
      // Only whole buffers are written, so the size rounds up: 1 MB with a 100,000-byte buffer
      // writes 1,100,000 bytes, while the rate still uses lenToWrite.
      for (long i = 0; i < lenToWrite; i += b.length) {
        out.write(b, 0, b.length);
        // Flushing after every buffer makes each buffer's push part of the timed work.
        out.flush();
      }
      out.close();
      long eT = System.currentTimeMillis();
      eT -= sT;
  
      double rate = (double)lenToWrite;
      rate /= (double)eT;
      rate /= 1000.0;
      System.out.println("Write rate: " + rate + " M/s");
    }
    else
    {
      // The odd size keeps reads from lining up with power-of-two boundaries.
      byte[] b = new byte[64*1024+55];
      long lenToRead = numMeg;
      lenToRead *= 1024*1024;

      FSDataInputStream in = fs.open(p);
      long sT = System.currentTimeMillis();
      long totalRead = 0;
      for (long i = 0; i < lenToRead; i+= b.length) {
        int lenread = in.read(b, 0, b.length);
        // Stops at end of file (-1); a partial read continues from where it ended.
        if (lenread < 0) {
          break;
        }
        totalRead += lenread;
        // Resetting i makes it equal totalRead after the loop increment: a full 65,591-byte first
        // read sets i to 0, and the increment brings it to 65,591. The loop therefore ends once
        // totalRead reaches lenToRead, possibly one buffer past it.
        i = totalRead - b.length;
      }
      in.close();
      long eT = System.currentTimeMillis();
      eT -= sT;
  
      // The rate is based on the bytes actually read.
      double rate = (double)totalRead;
      // Bytes per millisecond divided by 1000 gives millions of bytes per second.
      rate /= (double)eT;
      rate /= 1000.0;
      System.out.println("Read rate: " + rate + " M/s");
    }
  }
  
}
