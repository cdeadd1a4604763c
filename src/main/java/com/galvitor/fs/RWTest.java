/*
 * Stress-checks a Hadoop FileSystem bound to a MapR URI by writing files of random-length chunks
 * and reading them back. ParseArgs fills the static settings, and SetMaprFilesystemConfig opens
 * the shared fs. main then writes nFiles files under testDir, recording each chunk's offset,
 * length and pattern in a per-file list. A second pass reopens every file, reads each recorded
 * range and checks it with VerifyPattern. A mismatch, or the end of the run, calls CleanupFiles,
 * which deletes testDir recursively. A fixed seed makes the chunk sizes and the split of ops
 * repeatable.
 */
package com.galvitor.fs;

import java.net.URI;
import java.util.LinkedList;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class RWTest {

    /**
     * Each mode flag holds 1 for its first keyword and 0 for the no- form; align uses 2 for
     * clusterAlign.
     */
    static int 		seq;
    static int		cprsData;
    static int		overWrite;
    static int		align;
    static int		trunc;
    static int		nFiles;
    static int		nOps;
    static int		seed;
    static FileSystem 	fs;
    static String	testDir;

    public static final String MAPRFS_URI = "maprfs://localhost:7222/";

    /**
     * Exits with status 1, so no caller continues past a bad argument.
     */
    public static void Usage() {
	System.err.println("usage: RWTest seq/noseq cprsData/noCprsData overWrite/noOverWrite blockAlign/clusterAlign/noAlign trunc/noTrunc nFiles nOps seed testDir");
	System.exit(1);
    }

    public static void ParseArgs(String[] args) {
	// Exactly nine arguments are required, and Usage exits before any index can go out of range.
	// Keyword matches ignore case, so SEQ and seq both set seq to 1.
	int expectedArgs = 9;
	int ac = 0;
	if (args.length != expectedArgs) {
	    System.err.println("Expecting " + expectedArgs + " args");
	    Usage();
	}
	if (args[ac].compareToIgnoreCase("seq") == 0) {
	    seq = 1;
	} else if (args[ac].compareToIgnoreCase("noseq") == 0) {
	    seq = 0;
	}else {
	    System.err.println("Unknown arg: " + args[ac]);
	    Usage();
	}
	++ac;
	if (args[ac].compareToIgnoreCase("cprsData") == 0) {
	    cprsData = 1;
	} else if (args[ac].compareToIgnoreCase("noCprsData") == 0) {
	    cprsData = 0;
	}else {
	    System.err.println("Unknown arg: " + args[ac]);
	    Usage();
	}
	++ac;

	if (args[ac].compareToIgnoreCase("overWrite") == 0) {
	    overWrite = 1;
	} else if (args[ac].compareToIgnoreCase("noOverWrite") == 0) {
	    overWrite = 0;
	}else {
	    System.err.println("Unknown arg: " + args[ac]);
	    Usage();
	}
	++ac;

	if (args[ac].compareToIgnoreCase("blockAlign") == 0) {
	    align = 1;
	} else if (args[ac].compareToIgnoreCase("clusterAlign") == 0) {
	    align = 2;
	} else if (args[ac].compareToIgnoreCase("noAlign") == 0) {
	    align = 0;
	}else {
	    System.err.println("Unknown arg: " + args[ac]);
	    Usage();
	}
	++ac;

	if (args[ac].compareToIgnoreCase("trunc") == 0) {
	    trunc = 1;
	} else if (args[ac].compareToIgnoreCase("noTrunc") == 0) {
	    trunc = 0;
	}else {
	    System.err.println("Unknown arg: " + args[ac]);
	    Usage();
	}
	++ac;

	try {
	    nFiles = Integer.parseInt(args[ac].trim());
	    ++ac;
	    nOps = Integer.parseInt(args[ac].trim());
	    ++ac;
	    seed = Integer.parseInt(args[ac].trim());
	    ++ac;
	} catch (NumberFormatException e) {
	    // ac advances only after a successful parse, so it still points at the bad token and ac+1
	    // is its one-based position: a non-numeric nOps leaves ac at 6 and prints Arg 7.
	    System.err.println("Arg " + (ac+1) + " should be a number");
	    Usage();
	}

	testDir = args[ac];
	++ac;
    }

    public static void SetMaprFilesystemConfig() throws Exception {
	// create a configuration object
	Configuration conf = new Configuration();
	// set the default name as mapr filesystem
	conf.set("fs.default.name", MAPRFS_URI);
	// set default replication to 1
	conf.set("dfs.replication", "1");
	// set the mapr filesystem implementation
	conf.set("fs.maprfs.impl", "com.galvitor.fs.MapRFileSystem");
	// set the io buffer size
	conf.set("io.file.buffer.size", "65536");
	// Stores the file system in the static fs that CreateFile, CleanupFiles and main use, so this
	// must run before any of them.
	fs = FileSystem.get(URI.create(MAPRFS_URI), conf);
    }

    public static FSDataOutputStream CreateFile(String fileName) throws Exception {
	Path p = new Path(fileName);
	return fs.create(p);
    }

    /**
     * Copies pattern repeatedly into dest[0..count), then its first count % length chars; the
     * deprecated getBytes keeps only the low byte of each char. With a 5-char pattern and count
     * 12, copies land at 0 and 5, and two chars at 10. A count below the pattern length skips the
     * loop and copies a prefix.
     */
    public static void FillBuffer(byte[] dest, String pattern, int count) {
	int i;

	for (i = 0; i < count / pattern.length(); i++) {
	    pattern.getBytes(0, pattern.length(), dest, i * pattern.length());
	}
	pattern.getBytes(0, count % pattern.length(), dest, i * pattern.length());
    }

    public static String GeneratePattern (long seed, int i) {
	//
	// The pattern is formed by concatenating the "seed" with path of the file.
	//
	return seed + testDir + "/RWtest" + i;
    }

    /**
     * Returns true at the first differing byte and false when all count bytes match. Each byte is
     * compared with the low byte of the pattern char at i modulo its length, the same cycle
     * FillBuffer writes.
     */
    public static boolean VerifyPattern(byte[] buf, int count, String pattern) {
	int i;
	for (i = 0; i < count; i++) {
	    if (buf[i] != (byte) pattern.charAt(i % pattern.length())) {
		return true;
	    }
	}
	return false;
    }

    public static void CleanupFiles() throws Exception {
	Path topLevelPath = new Path(testDir);
	System.out.println("Cleaning up the test files");
	fs.delete(topLevelPath, true);
    }

    public static void main(String[] args) throws Exception {

	ParseArgs(args);

	SetMaprFilesystemConfig();

	Random randomGen = new Random(seed);

	// ClusterSize is 8 * 8192 = 65536; each chunk length comes from nextInt(ClusterSize), so it is
	// 0..65535 and always fits buf.
	int BlocksPerCluster = 8;
	int BlockSize = 8192;
	int ClusterSize = BlockSize * BlocksPerCluster;

	byte [] buf = new byte[ClusterSize];
	LinkedList<FilePattern>[] heads = new LinkedList[nFiles];

	int curOpCount = nOps;
	for (int i = 0; i < nFiles; i++){
	    int curOps = 0;
	    String filePath = testDir + "/RWtest" + i;
	    FSDataOutputStream out = CreateFile(filePath);
	    //
	    // Give this file a random share of the remaining ops
	    //
	    curOps = randomGen.nextInt(curOpCount);
	    curOpCount -= curOps;

	    System.out.println("Writing file: " + filePath + ": Ops:" + curOps);

	    long offset = 0;
	    heads[i] = new LinkedList<FilePattern>();
	    for (int j = 0; j < curOps; j++) {
		int count = randomGen.nextInt(ClusterSize);
		//
		// Generate a pattern and write it to the file
		//
		String pattern = new String();
		// Every chunk of a file uses the same pattern, and FillBuffer restarts it at buf[0], so
		// each chunk begins the pattern afresh; verification relies on this by starting at index 0
		// for each chunk.
		pattern = GeneratePattern(seed, i);
		heads[i].add(new FilePattern(offset, count, pattern));
		FillBuffer(buf, pattern, count);
		out.write(buf, 0, count);
		if (seq == 1) {
		    offset += count;
		} else {
		    System.out.println("noseq is not yet supported");
		    CleanupFiles();
		    System.exit(1);
		}
		// Prints a progress mark on every op when there are fewer than 80; otherwise it prints on
		// every (curOps/80+1)th op, so 200 ops give a step of 3 and 67 marks.
		if (curOps/80 == 0 || (j % (curOps/80+1)) == 0) {
		    System.out.print(">");
		}
	    }
	    out.close();
	    System.out.println("");
	}
	for (int i =0; i < nFiles; i++) {
	    String filePath = testDir + "/RWtest" + i;
	    Path p = new Path(filePath);
	    FSDataInputStream in = fs.open(p);
	    System.out.println("Reading file: " + filePath);
	    long offset=0;
	    for (int j = 0; j < heads[i].size(); j++) {
		FilePattern fPattern = heads[i].get(j);
		// Checked only when assertions are enabled; the recorded offsets equal the running sum of
		// counts from the write pass.
		assert (offset == fPattern.offset);
		// Positional readFully reads exactly count bytes at offset and throws if the file ends
		// early.
		in.readFully(offset, buf, 0, fPattern.count);
		if (VerifyPattern(buf, fPattern.count, fPattern.pattern)) {
		    System.out.println("data is mismatched for file/testRWtest" + i + " offset: " + fPattern.offset + " Count: " + fPattern.count);
		    CleanupFiles();
		    System.exit(1);
		}
		if (seq == 1) {
		    offset += fPattern.count;
		} else {
		    System.out.println("noseq is not yet supported");
		    CleanupFiles();
		    System.exit(1);
		}
		if (heads[i].size()/80 == 0 || (j % (heads[i].size()/80+1)) == 0) {
		    System.out.print(">");
		}
	    }
	    in.close();
	    System.out.println("");
	}
	CleanupFiles();
	System.out.println("RWTests passed");
    }
}
