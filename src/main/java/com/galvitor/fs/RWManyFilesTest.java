/*
 * Writes or reads numFiles files named filename.0, filename.1 and so on through one FileSystem,
 * each holding numblocks blocks of 8 KiB. A negative block count selects reading. The time taken
 * over all files gives one aggregate rate.
 */
package com.galvitor.fs;

import java.io.IOException;
import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class RWManyFilesTest {
  static final String uri = "maprfs:///";

  /**
   * Each byte is its index truncated to 8 bits, so the pattern 0..127, -128..-1 repeats every 256
   * bytes.
   */
  public static void Fillbuf(byte[] buf) {
    for (int i = 0; i < buf.length; i++) {
      buf[i] = (byte) i;
    }
  }

  public static void main(String args[]) throws Exception {
    if (args.length < 2 || args.length > 4) {
      System.err.println("usage: RWManyFilesTest filename [-]num8kBlocks [ numfiles, def 80 ]");
      System.exit(1);
    }

    int ac = 0;
    String filename = args[ac++];
    int numblocks = Integer.parseInt(args[ac++]);
    int numFiles = (args.length == ac) ? 80 : Integer.parseInt(args[ac++]);

    Configuration conf = new Configuration();
    conf.set("fs.maprfs.impl", "com.galvitor.fs.MapRFileSystem");
    conf.set("fs.default.name", "maprfs:///");

    byte b[] = new byte[8192];
    Fillbuf(b);

    boolean writing = true;
    // The sign of the block count picks the mode, and its magnitude is used in both modes.
    if (numblocks < 0) {
      writing = false;
      numblocks = -numblocks;
    }
    FileSystem fs = FileSystem.get(URI.create(uri), conf);

    long sT = System.currentTimeMillis();
    for (int i = 0; i < numFiles; i++) {
      String fname = filename + "." + i;
      Path p = new Path(fname);
      if (writing) {
        FSDataOutputStream out = fs.create(p);
        for (int k = 0; k < numblocks; k++) {
          out.write(b, 0, b.length);
        }
        out.close();
      } else {
        FSDataInputStream in = fs.open(p);
        for (int k = 0; k < numblocks; k++) {
          // readFully fills all 8 KiB of every block; a shorter file raises an exception.
          in.readFully(b, 0, b.length);
        }
        MapRFsDataInputStream min = (MapRFsDataInputStream)in;
        try {
          // An IOException here is only printed, and reading of the remaining files continues.
          min.adviseFile(MapRFsDataInputStream.FadviseType.FILE_DONTNEED, 0, 0);
        } catch (IOException ioe) {
          System.err.println("Error in adviseFile : " + ioe);
        }
        in.close();
      }
    }

    long eT = System.currentTimeMillis();
    eT -= sT;
    // Bytes per millisecond divided by 1000 gives millions of bytes per second. For example, 80
    // files of 128 blocks is 83,886,080 bytes; in 2000 ms that is about 41.9 M/s. Opens and closes
    // count toward the time.
    double rate = (double)numblocks;
    rate *= (double)numFiles;
    rate *= (double)b.length;
    rate /= (double)eT;
    rate /= 1000.0;
    String label = (writing) ? "Write rate: " : "Read rate: ";
    System.out.println(label + rate + " M/s");
  }
}
