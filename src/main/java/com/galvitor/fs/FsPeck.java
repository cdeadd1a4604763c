/*
 * Runs a seeded, randomized stress test against a Hadoop FileSystem rooted at a top directory, and
 * mirrors every change in an in-memory model so it can be checked later. main parses flags into
 * one instance, then calls TestInit, RunTest and Verify in that order. RunTest either runs one
 * bulk I/O mode and exits, or issues randomly weighted operations: mkdir, create, unlink, write,
 * xattr, ACE and snapshot. Each write is recorded as a DataFrag range holding a seed word, so
 * Verify can regenerate the expected bytes and compare them with what it reads back. The list and
 * verify flags suppress the file system calls through SkipOp but keep drawing the same random
 * numbers, so a rerun with the same seed rebuilds the same model.
 */
package com.galvitor.fs;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * A single instance holds the whole test state. Cloneable lets DeepClone start from Object.clone,
 * which copies every field shallowly.
 */
public class FsPeck implements Cloneable {

  /**
   * Holds the in-memory snapshot clones by position, parallel to snapShotNums_.
   */
  private FsPeck[]                snapShots_;

  /**
   * Holds the number used in each position's snapshot name, SnapShot<n>. A value of 0 marks an
   * empty position; taken positions get numbers from snapCursor_, which starts at 1.
   */
  private int[]                   snapShotNums_;

  /**
   * Counts the operations issued by the RunTest loop against maxOps_, and is reset to 0 once the
   * loop ends.
   */
  private long                    nops_;
  private long                    maxOps_;
  private long                    seed_;
  private long                    maxFiles_;
  private long                    maxDirs_;
  /**
   * Set to 1 by -x and -y. Each selects a RunTest mode that ends the process after it runs.
   */
  private long                    streamingWrite_;
  private long                    streamingRead_;

  /**
   * Set to 1 by -m, -g and -r respectively. RunTest checks them in this order, after the streaming
   * modes.
   */
  private long                    pureMap_;
  private long                    loadMap_;
  private long                    runMap_;
  /**
   * When 1, RunMap only reads, and its reported rate is not doubled.
   */
  private long                    runMapWriteOff_;

  /**
   * Flags must all come before the one argument without a dash, which becomes the top directory;
   * anything after that argument sends control to Usage. A flag that takes a value consumes the
   * next argument.
   */
  public static void main(String[] Args) {

    int i = 0;
    boolean minusArgsDone = false;
    FsPeck TestFs = new FsPeck();

    // Usage exits the process, so running with no arguments never reaches the parse loop.
    if (Args.length == 0) {
        Usage();
    }

    for (; i < Args.length; ) {
        String arg = Args[i++];
        if (minusArgsDone)
            Usage();

        if (!arg.startsWith("-")) {
            minusArgsDone = true;
            TestFs.SetTopDir(arg);
        } else {
            // Only a dash plus one character is accepted, so combined flags such as -lv are
            // rejected.
            if (arg.length() != 2)
              Usage();

            char c = arg.charAt(1);
            switch(c) {
            case 'n':
                TestFs.SetMaxOps(Long.parseLong(Args[i++]));
            break;
            case 's':
                TestFs.SetSeed(Long.parseLong(Args[i++]));
                System.out.println("seed_: "+TestFs.seed_);
            break;
            case 'e':
                TestFs.SetMaxFileSize(Long.parseLong(Args[i++]));
            break;
            case 'f':
                TestFs.maxFiles_ = Long.parseLong(Args[i++]);
            break;
            case 'd':
                TestFs.maxDirs_ = Long.parseLong(Args[i++]);
            break;
            case 'S':
                TestFs.SetMaxSnapShots(Integer.parseInt(Args[i++]));
            break;
            case 'l':
                TestFs.isListOps_ = true;
                System.out.println(c+ " len="+arg.length());
            break;
            case 'v':
                TestFs.isVerifyOps_ = true;
                System.out.println(c+ " len="+arg.length());
            break;
            case 'x':
                TestFs.streamingWrite_ = 1L;
            break;
            case 'y':
                TestFs.streamingRead_ = 1L;
            break;
            case 'm':
                TestFs.pureMap_ = 1L;
            break;
            case 'g':
                TestFs.loadMap_ = 1L;
            break;
            case 'r':
                TestFs.runMap_ = 1L;
            break;
            case '1':
                TestFs.runMapWriteOff_ = 1L;
            break;
            case 'u':
                TestFs.isIgnoreMaxFileSize_ = true;
            break;
            default:
                Usage();
            break;
            }
        }
    }

    // The snapshot arrays exist only when -S is positive. With 0, RunTest never creates a snapshot
    // and the final verify loop runs no iterations.
    if (TestFs.maxSnapShots_ > 0)
    {
        TestFs.snapShots_ = new FsPeck[TestFs.maxSnapShots_];
        TestFs.snapShotNums_ = new int[TestFs.maxSnapShots_];
    }
    // TestInit must come first, because it creates rand_, the vnode arrays and fs_, which RunTest
    // and Verify both use.
    TestFs.TestInit();
    TestFs.RunTest();
    TestFs.Verify();

    // Only positions holding a snapshot number are verified. Each clone shares fs_ with this
    // instance, because DeepClone replaces only the vnode arrays.
    for (i = 0; i < TestFs.maxSnapShots_; i++)
    {
        if (TestFs.snapShotNums_[i] == 0)
            continue;
        TestFs.snapShots_[i].Verify();
    }
  }

  /**
   * The default cap of 1 MiB, 2^20 bytes, bounds both the random append length and, through
   * TrimLen, the end offset of a write.
   */
  private long maxFileSize_ = 1048576L;
  private int maxSnapShots_ = 0;
  private boolean isListOps_ = false;
  private boolean skip = false;
  private boolean isVerifyOps_ = false;
  private boolean isIgnoreMaxFileSize_;
  private String topDir_;
  private Random rand_;
  /**
   * Holds file records by slot. Slots are never reused: a deleted file keeps its slot and is
   * marked removed.
   */
  private Vnode[] files_;
  private Vnode[] dirs_;

  /**
   * A round-robin cursor into dirs_, used by PickFileOrDir and PickDir.
   */
  private int dirCursor_;
  private int fileCursor_;
  private int fileDirCursor_;
  /**
   * Starts at 1 so that 0 in snapShotNums_ can mean an empty position.
   */
  private int snapCursor_ = 1;

  /**
   * fslot_ and dslot_ are the next unused slots, and therefore the count of slots ever used.
   * fslotMax_ and dslotMax_ are the current array capacities.
   */
  private int fslot_;
  private int dslot_;
  private int fslotMax_;
  private int dslotMax_;

  /**
   * These codes index opsDist_ and opsCumulativeDist_. Their order also fixes the fall-through
   * chain in the RunTest switch.
   */
  private final int OPDIR                              = 0;
  private final int OPCREATE                           = 1;
  private final int OPUNLINK                           = 2;
  private final int OPWRITE                            = 3;
  private final int OPTRUNCATE                         = 4;
  private final int OPSETXATTR                         = 5;
  private final int OPREMOVEXATTR                      = 6;
  private final int OPSETACE                           = 7;
  private final int OPDELACE                           = 8;
  private final int OPSNAPCREATE                       = 9;

  private final int MAX_OP_TYPES                       = 10;
  private final int MAX_ACE_LEN                        = 4096;

  /**
   * DIR, CREAT, UNLINK, WRITE, TRUNCATE, SETXATTR, REMOVEXATTR, SETACE, DELACE, SNAPCREATE
   */
  private int[]                   opsDist_              = {4, 50, 2, 1000, 0, 3, 1, 3, 1, 600};

  private int []                  numOps_               = new int[MAX_OP_TYPES];
  /**
   * Holds running sums of opsDist_: 4, 54, 56, 1056, 1056, 1059, 1060, 1063, 1064, 1664. A draw of
   * 1056 skips TRUNCATE, because 1056 < 1056 is false, and selects SETXATTR. An operation with
   * weight 0 can therefore never be drawn.
   */
  private int []                  opsCumulativeDist_    = new int[MAX_OP_TYPES];

  /**
   * These codes index writeOpsDist_ and writeOpsCumulativeDist_.
   */
  private final int APPEND_WRITE            = 0;
  private final int APPEND_WRITE_SIZE_ALIGNED = 1;
  private final int OVERWRITE               = 2;
  private static final int                   MAX_WRITE_OPS_TYPE = 3;

  /**
   * Append, AppendAligned, Overwrite
   */
  int []                          writeOpsDist_         = {700, 20, 0};
  /**
   * Holds running sums 700, 720, 720. A draw in [0,720) below 700 selects a plain append, and 700
   * to 719 selects an aligned append.
   */
  private int[]                   writeOpsCumulativeDist_ = new int[MAX_WRITE_OPS_TYPE];

  /**
   * Sets the chunk size for each output stream write and each gap read, and the initial size of
   * buf_.
   */
  private final int MAX_WRITE_SIZE                  = 2097152; /* 2MB */
  /**
   * An aligned append longer than this is masked with 8191, which is BLOCKSIZE minus 1, so its
   * length ends up below one block.
   */
  private final int BLOCKSIZE                       = 8192;

  /**
   * A scratch buffer shared by data generation in Write and read-back in VerifyWrite. It is
   * replaced by a larger one when needed and never shrunk.
   */
  private byte[]                  buf_                  = new byte[MAX_WRITE_SIZE];
  /**
   * These bounds drive the forced choices in GenerateOp.
   */
  private final int               MIN_DIRS              = 2;
  private final int               MAX_DIRS              = 1000;
  private final int               MIN_FILES             = 10;
  private final int               MAX_FILES             = 10000;
  private final int               MIN_XATTRS             = 2;
  private final int               MAX_XATTRS            = 500;
  private final int               MIN_ACES              = 2;
  private final int               MAX_ACES              = 500;
  /**
   * nfiles_ counts live files. nxattrs_ and naces_ count live files carrying a base xattr or an
   * ACE; directories are not counted.
   */
  private int                     ndirs_                = 0;
  private int                     nfiles_               = 0;
  private int                     nxattrs_              = 0;
  private int                     naces_                = 0;
  /**
   * Holds seven entries, one per access type. SetAce sends the whole list, and GenerateAce
   * replaces index 1.
   */
  private ArrayList<MapRFileAce> faces_;
  private FileSystem              fs_;
  public static final String      MAPRFS_URI            = "maprfs:///";
  private final String SNAPSHOT = "SnapShot";

  /**
   * The entries are added in a fixed order, READFILE, WRITEFILE, EXECUTEFILE, READDIR, ADDCHILD,
   * DELETECHILD, LOOKUPDIR, each with expression "p". GenerateAce depends on this order, because
   * it overwrites index 1 as the WRITEFILE entry.
   */
  void InitAce() throws IOException {
      faces_ = new ArrayList<MapRFileAce>();
      MapRFileAce ace = new MapRFileAce(MapRFileAce.AccessType.READFILE);
      ace.setBooleanExpression("p");
      faces_.add(ace);
      ace = new MapRFileAce(MapRFileAce.AccessType.WRITEFILE);
      ace.setBooleanExpression("p");
      faces_.add(ace);
      ace = new MapRFileAce(MapRFileAce.AccessType.EXECUTEFILE);
      ace.setBooleanExpression("p");
      faces_.add(ace);
      ace = new MapRFileAce(MapRFileAce.AccessType.READDIR);
      ace.setBooleanExpression("p");
      faces_.add(ace);
      ace = new MapRFileAce(MapRFileAce.AccessType.ADDCHILD);
      ace.setBooleanExpression("p");
      faces_.add(ace);
      ace = new MapRFileAce(MapRFileAce.AccessType.DELETECHILD);
      ace.setBooleanExpression("p");
      faces_.add(ace);
      ace = new MapRFileAce(MapRFileAce.AccessType.LOOKUPDIR);
      ace.setBooleanExpression("p");
      faces_.add(ace);
  }

  /**
   * Builds the prefix sums that RunTest and PickWriteParams search linearly. A failure in InitAce
   * ends the process.
   */
  FsPeck() {
      opsCumulativeDist_[0] = opsDist_[0];
      for (int i=1; i < MAX_OP_TYPES; i++)
        opsCumulativeDist_[i] = opsCumulativeDist_[i-1] + opsDist_[i];

      writeOpsCumulativeDist_[0] = writeOpsDist_[0];
      for (int i=1; i < MAX_WRITE_OPS_TYPE; i++)
        writeOpsCumulativeDist_[i] = writeOpsCumulativeDist_[i-1] + writeOpsDist_[i];
        try {
            InitAce();
        }
        catch (IOException e) {
            System.out.println("InitAce failed: "+e.getMessage());
            System.exit(1);
        }
  }

  /**
   * Exits with status 1, so no caller continues after a usage error.
   */
  public static void Usage(){
      System.out.println("fspeck -n <numOPs> -s <seed> dirName -f <maxFiles> \n -d <maxDirs> -l <dryRun/listOps> \n-v <verificationOnly> -e <maxFileSize>\n-u <unlimited/NoCapOnSize>\n-S <maxSnapShots>\n");
      System.out.println("Please use all '-' arguments first and then options with arguments");
      System.exit(1);
  }

  /**
   * Object.clone shares every field with the original, including fs_, rand_, buf_, faces_ and the
   * snapshot arrays. Only files_ and dirs_ are replaced by same-length arrays of Vnode copies
   * built with snapID; null slots stay null.
   */
  public Object DeepClone(int snapID) throws CloneNotSupportedException {
    FsPeck copy = (FsPeck) super.clone();

    copy.files_ = new Vnode[files_.length];
    for (int i=0; i < files_.length; i++) {
        if (files_[i] != null) {
            copy.files_[i] = new Vnode(files_[i], snapID);
            // The fragment list is cloned separately, because AddDataFragToVnode edits fragment
            // nodes in place, such as eoff and next. A shared list would let later writes change
            // the snapshot's record.
            if (copy.files_[i] != null && copy.files_[i].data != null) {
                copy.files_[i].data = files_[i].data.DeepClone();
            }
        }
    }

    copy.dirs_ = new Vnode[dirs_.length];
    for (int i=0; i < dirs_.length; i++) {
        if (dirs_[i] != null) {
            copy.dirs_[i] = new Vnode(dirs_[i], snapID);
            if (copy.dirs_[i] != null && copy.dirs_[i].data != null) {
                copy.dirs_[i].data = dirs_[i].data.DeepClone();
            }
        }
    }

    return copy;
  }

  /**
   * The configuration maps the maprfs scheme to the MapRFileSystem class with a 64 KiB buffer. If
   * getting the file system fails, the process exits.
   */
  private void SetFs()
  {
    Configuration conf = new Configuration();
    conf.set("fs.default.name", "maprfs:///");
    conf.set("dfs.replication", "1");
    conf.set("fs.maprfs.impl", "com.galvitor.fs.MapRFileSystem");
    conf.set("io.file.buffer.size", ""+(64*1024));

    try
    {
      fs_ = FileSystem.get(URI.create(MAPRFS_URI), conf);
    } catch (IOException e){
        System.out.println("Fs get failed()");
        System.exit(1);
    }
  }

  /**
   * Verify ends the process on a directory mismatch and only prints other mismatches. This method
   * always returns 0.
   */
  private int VerifySnapShot(int snapPos) {
        assert (snapShots_[snapPos] != null);
        snapShots_[snapPos].Verify();
        return 0;
  }

  /**
   * Picks a random position. If the position is occupied, the old clone is verified, its cluster
   * snapshot is removed unless skipping, and the clone is dropped. For example, with 3 positions
   * and a draw of 10, position 1 is chosen; if it held SnapShot4 and snapCursor_ is 7, it then
   * holds 7 and the cursor becomes 8. maxSnapShots_ must be positive or the modulus divides by
   * zero.
   */
  private int PickSnapPos(){
        int idx = 0;
        long rand = GetRandom();
        int snapPos = (int)(rand % maxSnapShots_);
        if (snapShotNums_[snapPos] != 0) {
            if (VerifySnapShot(snapPos) != 0)
              return 1;

            String snapName = SNAPSHOT+snapShotNums_[snapPos];
            /* Remove this old snapshot */
            if (!SkipOp())
                DoRemoveSnapShot(snapName);
            snapShots_[snapPos] = null;
        }
        snapShotNums_[snapPos] = snapCursor_;
        snapCursor_++;

        return snapPos;
  }

  /**
   * Runs the cluster CLI through bash -c, so the shell expands ~ to the home directory. Returns
   * the process exit status, or 1 on any exception.
   */
  private int DoCreateSnapShot(String snapName) {
     try {
         Process p = Runtime.getRuntime().exec(new String[]{"/bin/bash"
                  ,"-c","~/mapr-hadoop/bin/maprcli volume snapshot create"+
                  " -snapshotname "+snapName+"  -volume mapr.cluster.root"});
        int exitVal = p.waitFor();
        return exitVal;
        } catch(Exception e) {
            System.out.println("Snapshot create failed with exception: "+e);
            return 1;
        }
  }

  /**
   * Mirrors DoCreateSnapShot: returns the CLI's exit status, or 1 after printing the exception.
   */
  private int DoRemoveSnapShot(String snapName) {
     try {
         Process p = Runtime.getRuntime().exec(new String[]{"/bin/bash"
                  ,"-c","~/mapr-hadoop/bin/maprcli volume snapshot remove"+
                  " -snapshotname "+snapName+"  -volume mapr.cluster.root"});
        int exitVal = p.waitFor();
        return exitVal;
        } catch(Exception e) {
            System.out.println("Snapshot remove '"+snapName+"' failed with exception: "+e);
            return 1;
        }
  }

  /** Create a snap shot
   * tree
   */
  public int CreateSnapShot()
  {
        // PickSnapPos has already assigned a new number to the position. Resetting it to 0 on
        // failure lets the final verify loop and later picks treat the position as empty.
        int snapPos = PickSnapPos();
        String snapName = SNAPSHOT+snapShotNums_[snapPos];

        /* Create snapShot */
        if (!SkipOp() && DoCreateSnapShot(snapName) != 0) {
            System.out.println("Snapshot create failed");
            snapShotNums_[snapPos] = 0;
            return 1;
        }

        /* Copy current tree in memory */
        try {
                   // The clone is taken after the cluster snapshot succeeds, so the model matches
                   // the captured state, and it is tagged with the snapshot's number.
                   snapShots_[snapPos] = (FsPeck) DeepClone(snapShotNums_[snapPos]);
        } catch(Exception e) {
            System.out.println(e);
            return 1;
        }

        return 0;
  }

  public void SetSeed(long seed) {
      seed_ = seed;
  }

  public void SetMaxOps(long maxOps) {
      maxOps_ = maxOps;
  }

  public void SetMaxFileSize(long maxFileSize) {
      maxFileSize_ = maxFileSize;
  }

  public void SetTopDir(String topDir) {
      topDir_ = topDir;
  }

  public void SetMaxSnapShots(int maxSnapshots) {
      maxSnapShots_ = maxSnapshots;
  }

  /**
   * Random is seeded from seed_, which is 0 when -s is absent, so the same seed replays the same
   * operation sequence. The arrays start at MAX_FILES and MAX_DIRS slots and grow on demand.
   */
  public void TestInit() {
      fslotMax_ = MAX_FILES;
      dslotMax_ = MAX_DIRS;
      rand_ = new Random(seed_);
      files_ = new Vnode[MAX_FILES];
      dirs_ = new Vnode[MAX_DIRS];
      SetFs();
  }

  /**
   * Mode flags are checked in a fixed order. The first one set runs and exits with status 1, so
   * any later mode flags have no effect.
   */
  public void RunTest() {
      if (streamingWrite_ == 1) {
          DoStreamingWrite();
          System.exit(1);
      }

      if (streamingRead_ == 1) {
          DoStreamingRead();
          System.exit(1);
      }

      if (pureMap_ == 1) {
          PureMap();
          System.exit(1);
      }

      if (loadMap_ == 1) {
          LoadMap();
          System.exit(1);
      }

      if (runMap_ == 1) {
          RunMap();
          System.exit(1);
      }
      for (; nops_ < maxOps_; ) {
        long opPos = GenerateOp();
        int op = 0;
        // Maps opPos to the first operation whose cumulative bound exceeds it. For example, opPos
        // 60 is past 56 but below 1056, which selects OPWRITE.
        for (op = 0; op < MAX_OP_TYPES; op++) {
          if (opPos < opsCumulativeDist_[op])
            break;
        }

        /* File ops fall through to the next case when there are no files */
        switch (op) {
        case OPDIR:
            Mkdir();
            break;
        case OPCREATE:
            Creat();
            break;
        case OPUNLINK:
            if (nfiles_ != 0) {
                Unlink();
                break;
            }
        case OPWRITE:
            Write();
            break;
        case OPTRUNCATE:
            Truncate();
            break;
        case OPSETXATTR:
            if (nfiles_ != 0) {
                SetXAttr(false);
                break;
            }
        case OPREMOVEXATTR:
            if (nfiles_ != 0) {
                RemoveXAttr();
                break;
            }
        case OPSETACE:
            if (nfiles_ != 0) {
                SetAce(false);
                break;
            }
        case OPDELACE:
            if (nfiles_ != 0) {
                DelAce();
                break;
            }
        // Snapshot creation is skipped when -S was not given. Because this case ends the
        // fall-through chain, a file op reached with no files and snapshots disabled does nothing.
        case OPSNAPCREATE:
            if (maxSnapShots_ == 0)
              break;
            CreateSnapShot();
            break;
        default:
            break;
       }
       nops_++;
    }
    // After the loop, about a tenth of the directory count gets extra xattr and ACE calls. These
    // also draw random numbers.
    nops_ = 0;
    SetXAttrsOnDirs();
    SetAcesOnDirs();
  }

  /**
   * topDir_ is treated here as one file. It is read in 64 KiB positional reads into buf_, with the
   * last read shortened; for example, 150 KiB is read as 64, 64 and 22 KiB.
   */
  private void DoStreamingRead() {
      String file = new String(topDir_);
      Path p = new Path(file);
      try {
        long max = 0;
        FSDataInputStream ih = fs_.open(p);
        FileStatus gattr = fs_.getFileStatus(p);

        max = gattr.getLen();
        long read = 0;
        long pos = 0;
        while (read < max) {
            int len = 64*1024;
            if (pos + len > max)
                len = (int)(max - pos);
            ih.read(pos, buf_, 0, len);
            read += len;
            pos += len;
        }
        ih.close();

      } catch(IOException e) {
          System.out.println("Write Failed");
          System.exit(1);
      }
  }

  /**
   * Creates dir0/file_0 through dir99/file_99 under topDir_. Each file gets two full buffers, 4
   * MiB in total, of whatever buf_ holds.
   */
  private void PureMap() {
      String dir = new String(topDir_);
      for (int j=0; j < 100; j++) {
        String baseDir = dir + "/dir"+j;
        for (int i=0; i < 100; i++) {
            String file = baseDir + "/file_"+i;
            Path p = new Path(file);
            try {
                FSDataOutputStream fhOut = fs_.create(p);
                fhOut.write(buf_, 0 , MAX_WRITE_SIZE);

                fhOut.write(buf_, 0 , MAX_WRITE_SIZE);

                fhOut.close();
            } catch(IOException e) {
                System.out.println("Write Failed");
                System.exit(1);
            }
        }
      }
  }

  /**
   * Writes bgFile as 2000 iterations of two 2 MiB writes, 8000 MiB in total. RunMap then reads the
   * first 4 GiB of this file.
   */
  private void LoadMap() {
      String dir = new String(topDir_);
      String file = dir + "/bgFile";
      Path p = new Path(file);
      try {
        FSDataOutputStream fhOut = fs_.create(p);

        for (int i=0; i < 2000; i++) {
            fhOut.write(buf_, 0 , MAX_WRITE_SIZE);

            fhOut.write(buf_, 0 , MAX_WRITE_SIZE);
        }

        fhOut.close();
      } catch(IOException e) {
          System.out.println("Write Failed");
          System.exit(1);
      }
  }

  /**
   * Reads 4 GiB of bgFile in 16 batches of 256 MiB, since readBufSz is 4 MiB times 64, each batch
   * through 64 KiB readFully calls. Unless writes are off, each batch is then written to dir<i> as
   * 64 files of 4 MiB, named by their byte offset within the batch.
   */
  private void RunMap() {
      String dir = new String(topDir_);
      String file = dir + "/bgFile";
      int smallFileWriteSz = 4*1024*1024;
      int readBufSz = smallFileWriteSz * 64;

      long bgFileSize = 4;
      // The long on the left makes the product long. 4 × 1073741824 gives 4294967296 without int
      // overflow.
      bgFileSize *= (1024 * 1024 * 1024);

      try {
        byte []readBuf = new byte[readBufSz];
        Path rf = new Path(file);
        System.out.println("Alloced Read");
        FSDataInputStream ih = fs_.open(rf);
        long sT = System.currentTimeMillis();

        for (long i=0; i < bgFileSize/readBufSz; i++) {
            long off = 0;
            int smallReadSize = 64*1024;
            for (int readBytes = 0; readBytes < readBufSz; readBytes += smallReadSize) {
                off = i * readBufSz + readBytes;
                ih.readFully(off, readBuf, readBytes, smallReadSize);
            }

            String baseDir = dir+ "/dir"+(i);
            for(int j=0; j < readBufSz && (runMapWriteOff_ == 0); j += smallFileWriteSz) {
                String wfile = baseDir + "/file_"+j;
                Path p = new Path(wfile);
                FSDataOutputStream fhOut = fs_.create(p);
                fhOut.write(readBuf, j , smallFileWriteSz);
                fhOut.close();
            }
        }

        long eT = System.currentTimeMillis();
        eT -= sT;
        ih.close();

        // Rate is bytes per second, from elapsed milliseconds times 1000. It is doubled when
        // writes are on, because the writes move as many bytes as were read.
        double rate = bgFileSize;
        if (runMapWriteOff_ == 0)
            rate *= 2;

        rate *= 1000;
        rate /= (double) eT;
        System.out.println("IO: "+rate+" bytes/s"+(rate/1000000)+"MB/sec");

      } catch(IOException e) {
          System.out.println("RunMap failed");
          System.exit(1);
      }

  }

  /**
   * An even seed fills buf_ with random words, giving data that does not compress. An odd seed
   * leaves buf_ unchanged. The file gets 8000 writes of 2 MiB, each followed by hsync.
   */
  private void DoStreamingWrite() {
      String file = new String(topDir_);
      Path p = new Path(file);

      int nocompress = 0;
      if (seed_ % 2 == 0 )
          nocompress = 1;

      for (int i=0; i < MAX_WRITE_SIZE && nocompress == 1; i+=4) {
            long rand = rand_.nextLong();
            if (rand < 0)
                rand = -rand;
            int data =(int)rand;
            // Packs the word big-endian. The left shift followed by an arithmetic right shift
            // isolates each byte, and the byte cast keeps the low 8 bits; 0x12345678 becomes 0x12,
            // 0x34, 0x56, 0x78.
            buf_[i+0] = (byte) (data >> 24);
            buf_[i+1] = (byte) ((data << 8) >> 24);
            buf_[i+2] = (byte) ((data << 16) >> 24);
            buf_[i+3] = (byte) ((data << 24) >> 24);
      }

      try {

        FSDataOutputStream fhOut = fs_.create(p);
        long max = 8000;
        for (long wrote = 0; wrote < max; wrote++) {
            fhOut.write(buf_, 0 , MAX_WRITE_SIZE);
            fhOut.hsync();
        }
        fhOut.close();

      } catch(IOException e) {
          System.out.println("Write Failed");
          System.exit(1);
      }
  }

  /**
   * The name parent/dir_<slot> and the record are built even when skipping, so a verify run
   * rebuilds the same paths.
   */
  private void Mkdir() {
    int idx = PickFileOrDir(true);
    String path = dirs_[idx].name;
    // Generate Random DirPath
    String dir = path + "/dir_"+ dslot_;
    dirs_[dslot_] = new Vnode(dir);
    if (!SkipOp()) {
        Path p = new Path(dirs_ [dslot_].name);
        try {
            fs_.mkdirs(p);
        }
        catch (IOException e) {
            System.out.println("Mkdir failed: "+dirs_[dslot_].name);
            System.exit(1);
        }
    }
    if (isListOps_)
        System.out.println("MD: "+dirs_ [dslot_].name);
    dirs_[dslot_].data = null;
    dirs_[dslot_].size = 0;
    dirs_[dslot_].removed = false;
    dirs_[dslot_].parent = idx;
    // Grows before the next slot would reach capacity. For example, at dslot_ 999 with capacity
    // 1000, the array becomes 2000 slots, and every entry is copied through the Vnode copy
    // constructor.
    if (dslot_+1 >= dslotMax_) {
        int dslotMaxNew = dslotMax_ * 2;
        Vnode []dirsNew = new Vnode[dslotMaxNew];
        for (int i=0; i < dslotMax_; i++) {
            dirsNew[i] = new Vnode(dirs_[i]);
        }
        dslotMax_ = dslotMaxNew;
        dirs_ = dirsNew;
    }
    ndirs_++;
    dslot_++;
  }

  /**
   * Always draws one random number, and a second when directories exist. It returns topDir_ unless
   * that second draw mod 1000 is below 100, in which case it returns the next directory in
   * round-robin order.
   */
  private String PickDir() {
     int idx = 0;
     GetRandom();
     String path = new String(topDir_);
     if (ndirs_ == 0 || ((GetRandom() % 1000) >= 100))
        return path;

     String dirPath  = dirs_[dirCursor_ % ndirs_].name;
     dirCursor_++;

     return dirPath;
  }

  /**
   * In list or verify mode, operations still update the model and draw random numbers but make no
   * file system calls.
   */
  boolean SkipOp() {
      return (isListOps_ || isVerifyOps_);
  }

  /**
   * The output stream from create is kept in the Vnode. Later writes to this file go through that
   * stream, and the file is never reopened.
   */
  private void Creat() {
    assert nfiles_ >= 0;
    int idx = PickFileOrDir(true);
    String path = dirs_[idx].name;

    String fname = path+"/file_"+fslot_;

    files_[fslot_] = new Vnode(fname);
    if (!SkipOp()) {
        Path p = new Path(files_[fslot_].name);
        try {
            files_[fslot_].fhOut = fs_.create(p);
        } catch(IOException e) {
            System.out.println("create failed: "+files_[fslot_].name);
            System.exit(1);
        }
    }
    if (isListOps_)
        System.out.println("CR: "+files_ [fslot_].name);
    files_[fslot_].data = null;
    files_[fslot_].size = 0;
    files_[fslot_].removed = false;
    files_[fslot_].parent = idx;
    if (fslot_+1 >= fslotMax_) {
        int fslotMaxNew = fslotMax_ * 2;
        Vnode []filesNew = new Vnode[fslotMaxNew];
        for (int i=0; i < fslotMax_; i++) {
            filesNew[i] = new Vnode(files_[i]);
        }
        fslotMax_ = fslotMaxNew;
        files_ = filesNew;
    }
    fslot_++;
    nfiles_++;
  }

  /**
   * The slot stays occupied and is only marked removed. The xattr and ACE counters drop so they
   * keep counting live files.
   */
  private void Unlink() {
    /*1. Remove unlinked file
     */
    int idx = PickWriteFile();
    Vnode vn = files_[idx];
    if (!SkipOp()) {
    try {
         Path p = new Path(vn.name);
         fs_.delete(p, false);
     } catch(IOException e) {
        System.out.println("Delete "+vn.name+" Failed");
        System.exit(1);
     }
    }
    if (isListOps_)
      System.out.println("Delete: "+vn.name);
    vn.removed = true;
    if (vn.hasBaseXattr)
      nxattrs_--;
    if (vn.hasAce)
      naces_--;
    nfiles_--;
  }

  /**
   * Returns the 32-bit word for byte position iterator of a write seeded with data, choosing a
   * pattern by seed_ % 3. Pattern 0 gives a constant word. Pattern 1 gives a stream from a
   * per-vnode Random seeded by the first data seen. Any other remainder, including negative ones
   * from a negative seed, gives data plus the word index; seed 5, data 100 and iterator 8 give
   * 102.
   */
  private int GetDataWord(Vnode vn, int data, int iterator) {
      if (seed_ % 3 == 0)
          return data;

      if ((seed_ % 3) == 1) {
          if (vn.rand == null)
              vn.rand = new Random(data);
          long rand = vn.rand.nextLong();
          if (rand < 0)
            rand = -rand;

          // The cast binds before %, so the long is truncated to int first, and the remainder can
          // be negative.
          int retdata = (int)rand % 7754802;
          if (data % 1 == 0)
            data = retdata;
          return data;
      }

      return data+(iterator/4);
  }

  /**
   * The write extends the recorded size, fills buf_ with generated words, and sends them through
   * the file's stream with hsync after each chunk. The stream only writes at its end, so the data
   * lands at wp.off when wp.off equals the bytes already written; appends meet this by setting off
   * to the recorded size.
   */
  private void Write() {
      int idx = PickWriteFile();
      WriteParams wp = new WriteParams();
      PickWriteParams(idx, wp);

      if (files_[idx].size < wp.off + wp.len) {
            files_[idx].size = wp.off + wp.len;
      }
      if (!SkipOp()) {
        long bufLen = wp.len;
        // Rounds the new size up to a multiple of 4 for the four-byte loop. For example, 2097153
        // becomes 2097156.
        if (bufLen > buf_.length)
            buf_ = new byte[(int)(bufLen + 3) & ~3];

        // The whole pattern is generated; a longer write sends it in MAX_WRITE_SIZE chunks.
        for (int i=0; i < (int)bufLen; i+=4) {
            // Calls are made in increasing i, which matters for pattern 1: each call draws the
            // next value from the vnode's generator.
            int data = GetDataWord(files_[idx], wp.data, i);

            buf_[i+0] = (byte) (data >> 24);
            buf_[i+1] = (byte) ((data << 8) >> 24);
            buf_[i+2] = (byte) ((data << 16) >> 24);
            buf_[i+3] = (byte) ((data << 24) >> 24);
        }
        try {
            long len = wp.len;
            do {
                // Splits the write into chunks. 5 MiB is sent as 2, 2 and 1 MiB from buffer
                // offsets 0, 2 and 4 MiB.
                int lenToWrite = (int) len > MAX_WRITE_SIZE ? MAX_WRITE_SIZE : (int) len;
                files_[idx].fhOut.write(buf_, (int)(wp.len - len), lenToWrite);
                files_[idx].fhOut.hsync();
                len = len - lenToWrite;
            } while (len > 0);
        } catch(IOException e) {
                System.out.println(": "+files_[idx].name+"O="+wp.off+" L=Write Or Flush failed.");
                System.exit(1);
        }
      }
      // Recorded even in skip mode, so the model, and the later verification, is identical across
      // runs.
      AddDataFragToVnode(files_[idx], wp);
      return;
  }

  /**
   * The random draw happens only when directories exist, because && short-circuits; the skipped
   * draw is part of the replayed sequence. The returned index is the cursor value before it
   * advances, and the cursor wraps modulo dslot_.
   */
  private int PickFileOrDir(boolean isDir){
        if (isDir == false)
            return PickWriteFile();

        /* Pick an existing dir with 10% probability, else the top dir */
        int idx = 0;
        if (ndirs_ != 0 && ((GetRandom() % 1000) < 100)) {
            idx = dirCursor_;
            dirCursor_ = (dirCursor_ + 1) % dslot_;
        } else if (dirs_[idx] == null) {
            dirs_[idx] = new Vnode(topDir_);
        }

        return idx;
  }

  /**
   * Returns a value in [0,4095], with 0 mapped to 30. GenerateAce treats 30 from either source as
   * the request for the simple "p" expression.
   */
  private int PickAceLen(){
        long rand = GetRandom();
        int l = (int)(rand % MAX_ACE_LEN);
        if (l == 0)
            l = 30;

        return l;
  }

  /**
   * Builds "g:0 | " followed by numUsers "u:0" terms joined by " | ", where numUsers is aceLen
   * rounded up to a multiple of 9, divided by 9, after capping aceLen at 3968. aceLen 20 gives 3
   * users: "g:0 | u:0 | u:0 | u:0". The result replaces faces_[1] and stays there for every later
   * SetAce.
   */
  private void GenerateAce(int aceLen) throws IOException {
      String aceBuf = new String("");

      MapRFileAce ace = null;
      ace = new MapRFileAce(MapRFileAce.AccessType.WRITEFILE);

      if (aceLen == 30) {
        ace.setBooleanExpression("p");
        faces_.set(1, ace);
        return;
      }

      if (aceLen > 3968)
      {
          aceLen = 3968;
      }
      // 1st g: then all u:
      int numUsers = aceLen;
      numUsers += 8;
      numUsers /= 9;

      /* Add group access */
      aceBuf = aceBuf.concat("g:0 | ");
      for (int i = 0; i < numUsers; i++) {
        if (i < (numUsers-1))
        aceBuf = aceBuf.concat("u:0 | ");
        else
        aceBuf = aceBuf.concat("u:0");
      }
      ace.setBooleanExpression(aceBuf);
      faces_.set(1, ace);
  }

  /**
   * Starts at a random slot below naces_ and scans every slot circularly for a live file with an
   * ACE. naces_ must be positive. If none is found the scan wraps, and the starting slot is
   * returned.
   */
  int PickFileWithAce() {
    long rand = GetRandom();
    int i = 0;
    int slot = (int)(rand % naces_);
    assert (naces_ > 0 && naces_ <= fslot_);
    for (i = 0; i < fslot_; i++) {
       Vnode vn = files_[(slot+i)%fslot_];
       if (!vn.removed && vn.hasAce)
            break;
    }
    return ((slot+i)%fslot_);
  }

  /**
   * The cast to MapRFileSystem is inside the try. Any failure, including a failed cast, prints the
   * error and exits.
   */
  private void DelAce() {
      int slot = PickFileWithAce();
      Vnode vn = files_[slot];
      if (!SkipOp()) {
      try {
              Path p = new Path(vn.name);
              MapRFileSystem mapRFs = (MapRFileSystem)fs_;
              mapRFs.deleteAces(p);
      } catch(Exception e) {
          System.out.println(vn.name+": DelAce Failed, Error: "+e.getMessage());
          System.exit(1);
      }
      }
      if (isListOps_)
        System.out.println("DA: "+vn.name);

      // verify
      assert (!vn.removed);
      assert (vn.hasAce);
      vn.hasAce = false;
      assert (naces_ > 0);
      naces_--;
  }

  /**
   * A file that already has an ACE gets a new ACE list without changing naces_. Only the first ACE
   * on a file raises the count.
   */
  private void SetAce(boolean isDir) {
    Vnode vn = null;
    int slot = PickFileOrDir(isDir);

    if (isDir)
      vn = dirs_[slot];
    else
      vn = files_[slot];

    int len = PickAceLen();

    // GenerateAce runs before the skip check, so faces_ and the random draws stay the same in
    // normal and skip runs.
    try {GenerateAce(len);}
    catch (IOException e) {
        System.out.println(vn.name+": GenerateAce Failed, Error: "+e.getMessage());
        System.exit(1);
      }
    // Set the ACEs on the file

    if (!SkipOp())
    try
    {
              Path p = new Path(vn.name);
              MapRFileSystem mapRFs = (MapRFileSystem)fs_;
              mapRFs.setAces(p, faces_);
    }
    catch(Exception e) {
        System.out.println(vn.name+": SetXAttr Failed, Error: "+e.getMessage());
        System.exit(1);
    }
    if (isListOps_)
        System.out.println("SA: "+vn.name);

    assert (!vn.removed);
    if (!vn.hasAce) {
      vn.hasAce = true;
      /* Only files are counted */
      if (isDir == false)
        naces_++;
    }

  }

  /**
   * Uses the same circular scan as PickFileWithAce, over live files with a base xattr. nxattrs_
   * must be positive.
   */
  int PickFileWithXAttr() {
    long rand = GetRandom();
    int i = 0;
    int slot = (int)(rand % nxattrs_);
    assert (nxattrs_ > 0 && nxattrs_ <= fslot_);
    for (i = 0; i < fslot_; i++) {
       Vnode vn = files_[(slot+i)%fslot_];
       if (!vn.removed && vn.hasBaseXattr)
            break;
    }
    return ((slot+i)%fslot_);
  }

  /**
   * vn.xName holds whichever name SetXAttr last set on this vnode, base or extra. It is assigned
   * only when not skipping.
   */
  private void RemoveXAttr() {
    int slot = PickFileWithXAttr();
    Vnode vn = files_[slot];
    String xName = vn.xName;

    if (!SkipOp())
    try {
            fs_.removeXAttr(new Path(vn.name), xName);
    }catch(Exception e){
        System.out.println(vn.name+": RemoveXAttr Failed for key: "+xName+", Error: "+e.getMessage());
        System.exit(1);
    }
    if (isListOps_)
      System.out.println("RX: "+vn.name);

    assert (!vn.removed);
    assert (vn.hasBaseXattr);
    vn.hasBaseXattr = false;
    assert (nxattrs_ > 0);
    nxattrs_--;
  }

  /**
   * The first call on a vnode sets a base attribute named from the seed and the parent index;
   * later calls set one extra attribute named from the seed and the slot, which repeats overwrite.
   * With seed 7, slot 12 and parent 0, the names are user.fspeck_base_xattr_name_seed_7_0 and then
   * user.fspeck_xattr_name_seed_7_12.
   */
  private void SetXAttr(boolean isDir) {
    String xName = null;
    String xVal = null;
    Vnode vn = null;
    int slot = PickFileOrDir(isDir);

    if (isDir)
      vn = dirs_[slot];
    else
      vn = files_[slot];

    if (vn.hasBaseXattr) {
    xName = String.format("user.fspeck_xattr_name_seed_%d_%d", seed_, slot);
    xVal = String.format("fspeck_xattr_value_seed_%d_%d %s", seed_, slot, vn.name);
    vn.hasXattr = true;
    }
    else {
    xName = String.format("user.fspeck_base_xattr_name_seed_%d_%d", seed_, vn.parent);
    xVal = String.format("fspeck_base_xattr_value_seed_%d_%d %s", seed_, slot, vn.name);
    vn.hasBaseXattr = true;
    /* Only files are counted */
    if (isDir == false)
      nxattrs_++;
    }

    if (!SkipOp()) {
    try {
            fs_.setXAttr(new Path(vn.name), xName, xVal.getBytes());
        }catch(Exception e){
        System.out.println(vn.name+": SetXAttr Failed, Error: "+e.getMessage());
        System.exit(1);
    }
        // The name is remembered only after setXAttr succeeds, so RemoveXAttr asks for a name the
        // file actually carries.
        vn.xName = new String(xName);
    }

    if (isListOps_)
      System.out.println("SX: "+vn.name);

    assert (!vn.removed);

  }

  /**
   * Makes ndirs_/10 calls, so 25 directories give 2 calls. Each picks its target through
   * PickFileOrDir(true), so the same directory can be chosen more than once.
   */
  private void SetXAttrsOnDirs() {
      int numDirsWithXAttrs = ndirs_/10;
      for(int i=0; i< numDirsWithXAttrs; i++) {
          SetXAttr(true);
      }
  }

    private void SetAcesOnDirs() {
      int numDirsWithAces = ndirs_/10;
      for(int i=0; i< numDirsWithAces; i++) {
          SetAce(true);
      }
  }

  /**
   * Edits the vnode's offset-sorted fragment list so the new range [off, off+len) takes over what
   * it overlaps. Fragments wholly inside the range are unlinked. A fragment starting before the
   * range is cut to end at off. The part of a fragment beyond the range's end becomes a new
   * fragment whose seed is advanced by the skipped word count. The new fragment is then inserted
   * after the last one ending at or before off.
   */
  private void AddDataFragToVnode(Vnode vn, WriteParams wp) {
    DataFrag df = vn.data;
    DataFrag prevp = null;
    long eow = wp.off + wp.len;

    // A zero-length write adds no fragment. This happens when TrimLen leaves nothing.
    if (wp.len == 0)
        return;

    while (df != null && df.off < eow) {
       if (df.eoff <= wp.off) {
          prevp = df;
          df = df.next;
          continue;
       }
       if (df.off >= wp.off && df.eoff <= eow) {
            DataFrag iter = df.next;

            if (prevp != null)
                prevp.next = df.next;
            else
                vn.data = df.next;
            df = iter;
            continue;
       }
       long tmp = df.eoff;
       if (df.off < wp.off) {
            df.eoff = wp.off;
       }
       if (tmp > eow) {
            DataFrag tmpdf = new DataFrag();
            tmpdf.off = eow;
            tmpdf.eoff = tmp;
            // Advancing the seed by the word offset lets the tail regenerate as data plus word
            // index, under the third GetDataWord pattern. For example, [0,100) with data 10 split
            // at 60 gives a tail [60,100) with data 25.
            tmpdf.data = df.data + (int)(eow - df.off)/4;
            tmpdf.next = df.next;
            if (df.off > wp.off) {
                if (prevp != null)
                    prevp.next = tmpdf;
                else
                    vn.data = tmpdf;

                df = tmpdf;
                continue;
            } else {
                tmpdf.next = df.next;
                df.next = tmpdf;
                prevp = df;
                df = tmpdf;
                continue;
            }
      }
      prevp = df;
      df = df.next;
    }
    // A write ending at Long.MAX_VALUE only clears the range it covers, and no fragment is
    // inserted for it.
    if (eow == Long.MAX_VALUE) {
        return;
    }
    prevp = null;
    df = vn.data;
    // Example: after a write of [40,60) over [0,100), the list is [0,40) and [60,100). The walk
    // stops at [60,100), so the new fragment goes between the two.
    while (df != null && df.eoff <= wp.off) {
        prevp = df;
        df = df.next;
    }
    DataFrag tmpdf = new DataFrag();
    tmpdf.off = wp.off;
    tmpdf.eoff = eow;
    tmpdf.data = wp.data;
    if (prevp != null) {
        tmpdf.next = prevp.next;
        prevp.next = tmpdf;
    } else
        vn.data = tmpdf;

    return;
  }

  /**
   * Only prints. With weight 0, the random draw never selects this operation.
   */
  private void Truncate() {
      System.out.println("Truncate");
  }

  /**
   * Forces an operation while counts are out of bounds, checked in this priority order, without
   * drawing a random number. cum[idx]-1 maps back to idx in RunTest only when idx has a nonzero
   * weight, which is why each check tests the weight. For example, with ndirs_ 0 it returns 3,
   * which is below 4, selecting OPDIR. Otherwise it returns a draw in [0,1664).
   */
  public long GenerateOp() {
    int idx = -1;

    if (ndirs_ < MIN_DIRS  && opsDist_[OPDIR] != 0) idx = OPDIR;
    else if (nfiles_ < MIN_FILES && opsDist_[OPCREATE] != 0) idx = OPCREATE;
    else if (nfiles_ > MAX_FILES/20 && opsDist_[OPUNLINK] != 0) idx = OPUNLINK;
    else if (nxattrs_ < MIN_XATTRS && opsDist_[OPSETXATTR] != 0) idx = OPSETXATTR;
    else if (naces_ < MIN_ACES && opsDist_[OPSETACE] != 0) idx = OPSETACE;
    else if (nxattrs_ > MAX_XATTRS/2 && opsDist_[OPREMOVEXATTR] != 0) idx = OPREMOVEXATTR;
    else if (naces_ > MAX_ACES/2 && opsDist_[OPDELACE] != 0) idx = OPDELACE;

    if (idx != -1) {
        return (opsCumulativeDist_[idx] - 1);
    }

    // This holds here because fewer than MIN_FILES files forces OPCREATE above.
    assert (nfiles_ != 0);
    long rand = rand_.nextLong();
    if (rand < 0)
        rand = -rand;

    rand %= (opsCumulativeDist_[MAX_OP_TYPES-1]);
    return rand;
  }

  /**
   * Takes a random start slot, makes it non-negative, and skips forward over removed slots. With
   * fslot_ 10 and a draw of -23, the start is 3; if slots 3 and 4 are removed, the result is 5.
   * fslot_ must be positive.
   */
  private int PickWriteFile() {
    long rand = rand_.nextLong();

    int slot = (int) (rand % fslot_);
    int i = 0;

    if (slot < 0)
        slot = -slot;

    for (i = 0; (i < fslot_) && (files_[(slot + i) % fslot_].removed); i++);
    assert (i != fslot_);
    return (slot + i) % fslot_;
  }

  /**
   * An empty file always gets APPEND_WRITE, because the loop stops at i = 0. A seed word of 0 is
   * replaced, because CheckData treats an expected value of 0 as an unwritten gap of zeros.
   */
  private void PickWriteParams(int idx, WriteParams wp) {
    int i;
    long rand;
    Vnode vn = files_[idx];

    rand = GetRandom();
    int distPoint = (int) (rand % writeOpsCumulativeDist_[MAX_WRITE_OPS_TYPE - 1]);
    for (i = 0; i < MAX_WRITE_OPS_TYPE; i++) {
        if (vn.size == 0)
            break;

        if (distPoint < writeOpsCumulativeDist_[i])
            break;
    }

    rand = GetRandom();
    wp.data = (int)(rand % 1193046) ;
    if (wp.data == 0)
        wp.data = 15921906;

    switch (i) {
    case   APPEND_WRITE:
    case   APPEND_WRITE_SIZE_ALIGNED:
           // Appends start at the recorded size. The length is a draw below maxFileSize_, rounded
           // down to a multiple of 4, then capped. With size 1000000 and a draw of 70003, the
           // length becomes 70000 and then 48576.
           wp.off = vn.size;
           wp.len = GetRandom() % maxFileSize_;
           wp.len = (wp.len >> 2) << 2;
           assert((wp.off & 3) == 0);

           TrimLen(vn, wp);

           // 20000 & 8191 gives 3616, which keeps the length a multiple of 4.
           if (wp.len > BLOCKSIZE && i == APPEND_WRITE_SIZE_ALIGNED)
              wp.len = wp.len & 8191;

           if (isListOps_)
              System.out.println("AW: "+vn.name+" off="+wp.off+" len="+wp.len+" data="+Integer.toHexString(wp.data));
           break;

    case   OVERWRITE:
           wp.off = GetRandom() % vn.size;
           wp.off &= 3;
           wp.len = GetRandom() % (MAX_WRITE_SIZE);
           wp.len = ((wp.len+4-1) >> 2) << 2;

           TrimLen(vn, wp);

           if (isListOps_)
              System.out.println("OW: "+vn.name+"off="+wp.off+" len="+wp.len+" data="+wp.data);
           break;

    default:
        break;
   }

  }

  /**
   * The -u flag turns off the cap, so writes can grow files past maxFileSize_.
   */
  private void TrimLen(Vnode vn, WriteParams wp) {
      if (isIgnoreMaxFileSize_)
          return;
      if (wp.off + wp.len> maxFileSize_) {
         wp.len = maxFileSize_ - wp.off;
      }
  }

  /**
   * Returns the absolute value of the next long, so callers can use % results as indices and
   * lengths.
   */
  private long GetRandom() {
     long rand = rand_.nextLong();
     if (rand < 0)
        rand = -rand;
     return rand;
  }

  /**
   * Each recorded directory must exist unless it is marked removed, and any mismatch ends the
   * process.
   */
  private void VerifyDir() {
    for (int i=0; i < dslot_; i++) {
        Path p = new Path(dirs_[i].name);
        try {
            fs_.getFileStatus(p);
            if (dirs_[i].removed) {
                System.out.println("dir:"+dirs_[i].name+" not expected");
                System.exit(1);
            }
        } catch(IOException e) {
            if (!dirs_[i].removed) {
                System.out.println("dirs:"+dirs_[i].name+"failed");
                System.exit(1);
            }
        }
    }
  }

  /**
   * A file present although marked removed ends the process. A missing live file only prints, so
   * VerifyWrite still runs.
   */
  private void VerifyFiles() {
    for (int i=0; i  < fslot_; i++) {
        Path p = new Path(files_[i].name);
        try {
            fs_.getFileStatus(p);
            if (files_[i].removed) {
                System.out.println("file:"+files_[i].name+" not expected");
                System.exit(1);
            }
        } catch(IOException e) {
            if (!files_[i].removed) {
                System.out.println("dirs:"+files_[i].name+"missing");
            }
        }
    }

  }

  /**
   * For each live file, a size mismatch only prints. The fragments are then walked in offset
   * order: gaps between them must read as zeros, and each fragment must match its regenerated
   * words.
   */
  private void VerifyWrite() {

    for (int i=0; i  < fslot_; i++) {
        if (files_[i].removed)
            continue;
        try {
            Path p = new Path(files_[i].name);
            FileStatus gattr = fs_.getFileStatus(p);
            if (gattr.getLen() != files_[i].size)
                System.out.println(files_[i].name+" Expected Size = "+files_[i].size+" Found = "+gattr.getLen());

            if (gattr.getLen() == 0)
                continue;

            long lastEof = 0;
            Vnode vn = files_[i];
            FSDataInputStream ih = fs_.open(p);
            // Reset so the first fragment checked recreates the per-vnode generator from its own
            // seed, as the first write did.
            vn.rand = null;
            for(DataFrag df = vn.data; df != null; df = df.next) {
                // Gaps are read and checked in pieces of at most 2 MiB. A 5 MiB gap is read as 2,
                // 2 and 1 MiB.
                for (; lastEof != df.off;) {
                    long len = df.off - lastEof;
                    if(len > MAX_WRITE_SIZE)
                        len = MAX_WRITE_SIZE;
                    ih.readFully(lastEof, buf_, 0, (int)len);
                    CheckData(vn, 0, lastEof, len);
                    lastEof += len;
                }
                // Grows buf_ to hold the whole fragment, rounded up to a multiple of 4, because
                // the fragment is read in a single readFully call.
                if (df.eoff - df.off > buf_.length)
                    buf_ = new byte[(int)(df.eoff - df.off + 3) & ~3];
                ih.readFully(df.off, buf_, 0, (int)(df.eoff - df.off));
                CheckData(vn, df.data, df.off, (df.eoff - df.off));
                lastEof = df.eoff;
            }
            ih.close();
        } catch(IOException e) {
            System.out.println(files_[i].name+": IOException found");
        }
    }
  }

  /**
   * Rebuilds each expected word from expect and the byte index within the range, packed exactly as
   * Write packed it. The comparison stops at the first differing byte and reports its absolute
   * file offset.
   */
  private void CheckData(Vnode vn, int expect, long off, long len) {
    byte[] nibble = new byte[4];
    for(int i=0; i < (int) len;i += 4) {
        int data = expect;
        if (data != 0) {
            data = GetDataWord(vn, expect, i);
        }
        nibble[0] = (byte) (data>> 24);
        nibble[1] = (byte) ((data << 8) >> 24);
        nibble[2] = (byte) ((data << 16) >> 24);
        nibble[3] = (byte) ((data << 24) >> 24);

        for(int j=0; j < 4; j++)  {
          if (buf_[i+j] != nibble[j]) {
                System.out.println(vn.name+": Mismatch:  Offset="+(off+i+j)+" Expected:"+nibble[j]+" found="+buf_[i+j]);
                return;
            }
          }
        }
  }

  /**
   * List mode wrote nothing, so there is nothing to check. The checks run in order: directories,
   * file presence, then data.
   */
  public void Verify() {
      if (isListOps_)
          return;
      VerifyDir();
      VerifyFiles();
      VerifyWrite();
  }

}
