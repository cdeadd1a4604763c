/*
 * Stress-tests a Hadoop FileSystem by having worker threads share one table of file slots, with a
 * local mirror copy of each file kept as the reference. Each iteration claims a random slot under
 * a lock on the table. An empty slot gets a new file written with CRC-stamped records to both the
 * remote file and the local copy. A file's first verification compares it byte for byte and CRC
 * for CRC with its local copy and then renames it; its second verification deletes both copies and
 * frees the slot. With a thread count of 0, main instead checks the record CRCs of one existing
 * file, and any failure ends the process with its own exit status.
 */
package com.galvitor.fs;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.util.Random;
import java.util.zip.CRC32;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class ManyFilesTest {

  /**
   * Data bytes per record: a run of consecutive byte values taken modulo 256 from a random start.
   */
  static final int RECORD_DATALEN = 93;
  // each record is the data bytes followed by a 4-byte CRC
  static final int RECORD_LEN = RECORD_DATALEN + 4;
  /**
   * Local mirror root; the remote directory string is appended to it, so a remote path /t/dir.3 is
   * mirrored under /tmp/testuser//t/dir.3.
   */
  static final String LOCALTMPDIR = "/tmp/testuser/";

  static void pr(String s) {
    System.err.println(s);
  }

  /**
   * Per-slot record of one file. Its lifecycle is WRITING, AVAIL, READING, AVAIL_RENAMED,
   * READING_RENAMED, then deletion with the slot set back to null. All state changes are made
   * while holding the fileTab monitor, and only the thread that set a busy state touches the file
   * until it publishes the next available state.
   */
  static class FileInfo {
    String name, dir, fullname, localname;
    /**
     * Set to 100*(d+k+1) when the file is created; for example slot 3 in subdirectory 2 gets 600
     * records, which is 58,200 bytes.
     */
    int numRecords;
    int state;
    final static int AVAIL=1, WRITING=2, READING=3, AVAIL_RENAMED=4, READING_RENAMED=5;
  }

  /**
   * Worker thread. All workers share fileTab, which is also their lock, and the single Random
   * instance created in main. Each worker has its own CRC32.
   */
  static class FileThread extends Thread {
    FileInfo[] fileTab;
    String rootDir, renameDir;
    int numFiles;
    Random rand;
    FileSystem fs;
    CRC32 crc;
    int myid;

    FileThread(int id, FileInfo[] f, String d, Random r, FileSystem mfs) {
      myid = id;
      fileTab = f;
      rootDir = d;
      // The renamed directory is renameDir followed by the original directory, e.g. rootDir /t
      // turns /t/dir.3 into /t.rename//t/dir.3.
      renameDir = d + ".rename/";
      numFiles = f.length;
      rand = r;
      fs = mfs;
      crc = new CRC32();
    }

    public void run() {
      try {
        // Each worker performs ten operations per slot, e.g. 200 operations for 20 slots.
        for (int i = 0; i < numFiles*10; i++) {
          FileInfo f = null;
          int ftabIdx=0;

          // Retries until it draws a slot that is empty or available; a busy slot resets f to
          // null. The state is switched inside the lock, so two threads never work on the same
          // file at once.
          do {
            synchronized(fileTab) {
              int k = rand.nextInt(numFiles);
              int d = rand.nextInt(10);
              f = fileTab[k];
              if (f == null) {
                fileTab[k] = f = new FileInfo();
                f.dir = rootDir + "/dir." + d;
                f.name = "f." + k;
                f.fullname = f.dir + "/" + f.name;
                f.state=FileInfo.WRITING;
                f.numRecords = 100*(d+k+1);
              } else if (f.state == FileInfo.AVAIL) {
                f.state = FileInfo.READING;
              } else if (f.state == FileInfo.AVAIL_RENAMED) {
                f.state = FileInfo.READING_RENAMED;
              } else {
                f = null;
              }
              // Kept so the delete branch can clear the slot after f itself has been changed.
              ftabIdx = k;
            }
          } while (f == null);

          Path p;
          if (f.state==FileInfo.WRITING) {
            p = new Path(f.dir);
            if (!fs.mkdirs(p)) {
              pr("***ERROR, mkdirs " + f.dir + " failed for file " + f.fullname);
              System.exit(99);
            }
            p = new Path(f.fullname);
            FSDataOutputStream os = fs.create(p);
            // The cast requires the file system to hand back its own output stream type; it is
            // used only for the log line.
            MapRFsOutStream mos = (MapRFsOutStream)os.getWrappedStream();

            pr(myid + ": " + i + ": state " + f.state + ": file " + f.fullname + ", fid " + mos.inode_.attrs_); 
              String ldir = LOCALTMPDIR + f.dir;
            File lDir = new File(ldir);
            if (!lDir.isDirectory() && !lDir.mkdirs()) {
              pr("***** mkdir " + ldir + " failed");
              System.exit(95);
            }
            f.localname = ldir + "/" + f.name;
            DataOutputStream outs = new DataOutputStream(new BufferedOutputStream(
                 new FileOutputStream(f.localname)));
            if (outs == null) {
              pr("***** create localfile " + f.localname + " failed ");
              System.exit(94);
            }

            // Every record goes to both streams: 93 bytes, then the CRC of those bytes. For
            // example, a start of 250 writes 250..255 and then 0..86.
            for (int k = 0; k < f.numRecords; k++) {
              int bb = rand.nextInt(256);
              crc.reset();
              for (int z = 0; z < RECORD_DATALEN; z++) {
                os.writeByte(bb);
                outs.writeByte(bb);
                crc.update(bb);
                bb = (bb + 1) % 256;
              }
              // getValue returns an unsigned 32-bit value as a long; the cast keeps its low 32
              // bits, which writeInt stores and readInt later gives back as the same int.
              int crcval = (int)crc.getValue();
              os.writeInt(crcval);
              outs.writeInt(crcval);
            }
            // Both streams are closed before the slot is marked AVAIL, so a reader never sees a
            // partly written file.
            os.close();
            outs.close();

            synchronized(fileTab) {
              f.state = FileInfo.AVAIL;
            }
          } else if (f.state==FileInfo.READING || f.state==FileInfo.READING_RENAMED) {
              p = new Path(f.fullname);
              FSDataInputStream is = fs.open(p);
              // The casts require the file system's own stream classes; they are used only for
              // logging.
              MapRFsDataInputStream inD = (MapRFsDataInputStream)is;
              MapRFsInStream inF = (MapRFsInStream)inD.getWrappedStream();
  
            pr(myid + ": " + i + ": state " + f.state + ": file " + f.fullname + ", fid " + inF.inode_.attrs_); 
            DataInputStream fins = new DataInputStream(new BufferedInputStream(
                 new FileInputStream(f.localname)));

            // readByte returns signed values, e.g. a written 200 comes back as -56. Both sides are
            // signed, so the comparison holds, and CRC32.update uses only the low 8 bits, so the
            // computed CRC matches the writer's.
            for (int k = 0; k < f.numRecords; k++) {
              crc.reset();
              for (int z = 0; z < RECORD_DATALEN; z++) {
                int bb = is.readByte();
                int bblocal = fins.readByte();
                if (bb != bblocal) {
                  // Offset in the file; for example record 2, byte 5 gives 2*97+5 = 199.
                  pr("****ERROR at pos: " + (k*RECORD_LEN + z) + ", mapr byte " + bb 
                     + " does not match local byte " + bblocal + ", at record " + k 
                     + ", totalrecords " + f.numRecords + ", file " + f.fullname); 

                  // Prints the next six byte pairs for context before exiting.
                  for (int kk = 0; kk < 6; kk++) {
                    bb = is.readByte();
                    bblocal = fins.readByte();
                    pr(kk + ": mapr " + bb + ", local " + bblocal);
                  }

                  System.exit(98);
                }
                crc.update(bb);
              }
              // The stored CRC must equal both the recomputed CRC and the local copy's stored CRC.
              int bb = is.readInt();
              int bblocal = fins.readInt();
              int crcval = (int)crc.getValue();
              if (crcval != bb || bb != bblocal) {
                pr("****ERROR, read crc " + bb + " does not match comp " + 
                   crcval + ", localreadcrc " + bblocal
                   + ", at record " + k + ", totalrecords " + f.numRecords
                   + ", file " + f.fullname); 

                System.exit(98);
              }
            }

            is.close();
            fins.close();

            // A file in READING is on its first verification and gets renamed; a file in
            // READING_RENAMED is deleted.
            if (f.state == FileInfo.READING) {

              // rename file and set state to avail-renamed
                String oldname = f.fullname;
                f.dir = renameDir +f.dir;
                f.fullname = f.dir + "/" + f.name;

                {
                Path newpath = new Path(f.dir);
                if (!fs.mkdirs(newpath)) {
                  pr("***ERROR: mkdirs "+ f.dir);
                  System.exit(96);
                }}

                {
                Path newpath = new Path(f.fullname);
                if (!fs.rename(p, newpath)) {
                  pr("***ERROR, rename: " + oldname + " --> " + f.fullname);
                  System.exit(97);
                }
                }
              synchronized(fileTab) {
                // The local mirror keeps its original localname; only the remote file moved.
                f.state = FileInfo.AVAIL_RENAMED;
              }
            } else {

              // delete file, release FileInfo space
                if (!fs.delete(p, true)) {
                  pr("***ERROR, delete " + f.fullname);
                  System.exit(97);
                }
                // The local mirror is removed too, so a later file in this slot starts with a
                // fresh mirror.
                File localf = new File(f.localname);
                if (!localf.delete()) {
                  pr("***ERROR, delete " + f.localname);
                  System.exit(93);
                }
                f = null;
              synchronized(fileTab) {
                // Freeing the slot lets a later pick of it create a new file, possibly in a
                // different subdirectory.
                fileTab[ftabIdx] = null;
              }
            }
          } else {
            pr("Wrong state " + f.state + " for file " + f.fullname);
            System.exit(97);
          }
        }

      } catch (IOException e) {
        // An IOException ends the whole test with a failure status.
        pr("***Exception " + e);
        System.exit(1);
      }
    }
  }


  /**
   * Arguments, in order, are rootDir, slot count, thread count, record count and local file. The
   * length check requires at least the first two.
   */
  public static void main(String[] args) throws Exception {
    int ac = 0;

    if (args.length < 2 || args.length > 5) {
      System.out.println("usage: ManyFilesTest rootDirOfTest [numFiles, def 20"
           + " [numThreads, def 4 "
           + " [numRecords localFileName]]\n"
           + "when numThreads is set to 0, we simply read the file "
           + "upto numRecords, and compare with localFileName");
      return;
    }

    String rootDir = args[ac++];
    int numEntries = ac < args.length ? Integer.parseInt(args[ac++]) : 20;
    // The default thread count applied here is 1.
    int numThreads = ac < args.length ? Integer.parseInt(args[ac++]) : 1;
    int numRecords = ac < args.length ? Integer.parseInt(args[ac++]) : 1;
    String localname = ac < args.length ? args[ac++] : "none";

    // The host and port are fixed, and every thread shares the one FileSystem instance obtained
    // below.
    String uri = "maprfs://localhost:7222";

    Configuration conf = new Configuration();
    conf.set("fs.default.name", uri);
    conf.set("fs.maprfs.impl", "com.galvitor.fs.MapRFileSystem");
    FileSystem fs = FileSystem.get(URI.create(uri), conf);

    if (numThreads > 0) {
      // The fixed seed makes the sequence of random numbers repeatable, but which thread draws
      // which number depends on scheduling.
      Random rand = new Random(100);
      FileInfo[] fileTab = new FileInfo[numEntries];
      Thread[] tid = new Thread[numThreads];
  
      for (int i = 0; i < numThreads; i++) {
        tid[i] = new FileThread(i, fileTab, rootDir, rand, fs); 
        tid[i].start();
      }

      for (int i = 0; i < numThreads; i++) {
        tid[i].join();
      }
    } else {

      // Check-only mode: rootDir is read as a single file, and both CRCs are computed from the
      // bytes actually read.
      CRC32 crc = new CRC32();
      CRC32 crclocal = new CRC32();

      DataInputStream fins = new DataInputStream(new BufferedInputStream(
                                 new FileInputStream(localname)));
      if (fins == null) {
        pr("***ERROR, opening localfile " + localname);
      }
  
      Path p = new Path(rootDir);
      FSDataInputStream is = fs.open(p);
      for (int k = 0; k < numRecords; k++) {
        crc.reset();
        crclocal.reset();
        for (int z = 0; z < RECORD_DATALEN; z++) {
          int bb = is.readByte();
          crc.update(bb);

          bb = fins.readByte();
          crclocal.update(bb);
        }
        int bb = is.readInt();
        int bblocal = fins.readInt();

        int crcval = (int)crc.getValue();
        int crclocalval = (int)crclocal.getValue();

        // Only the remote file's stored CRC is enforced; the local values are just printed.
        if (crcval != bb) {
          pr("****ERROR, crc from file " + bb + " does not match computed " + 
             crcval + ", localcompcrc " + crclocalval + ", localfilecrc " + bblocal
             + ", file " + rootDir);
          System.exit(98);
        }

        // Logs the last nine records, e.g. records 91..99 of 100.
        if (numRecords - k < 10) {
          pr("Record " + k + " crc " + crcval + ", readcrc " + bb + ", localcrc " + crclocalval
 +", readlocal " + bblocal);
        }

      }
      is.close();
      fins.close(); 
    }
  }
}
