package com.galvitor.fs;

import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Writes a file as a run of chunksize-long chunks, each starting with the text marker "<Block # =
 * i>".
 */
public class BlockLocationFileGenATest {

//populate the fields here directly or through the command line
    static long fsize = (long)512*1024*1024+(long)128*1024*1024;
    static long chunksize =(long) 64*1024*1024;
    static String filePath = "/maprtbl";
    static Configuration conf;
    static FileSystem fs;

    public static final String MAPRFS_URI = "maprfs://localhost:7222/";

    public static void Usage()
    {
        System.err.println("usage: BlockLocationFileGen [-fsize filesize] [-csize chunksize] [-fpath /file/path]");
        System.exit(1);
    }

    public static void SetMaprFilesystemConfig() throws Exception
    {
        conf = new Configuration();
        conf.set("fs.maprfs.impl", "com.galvitor.fs.MapRFileSystem");
        fs = FileSystem.get(URI.create(conf.get("fs.default.name", MAPRFS_URI)), conf);
    }

    public static void WriteFile() throws Exception {
	//create the data in a block
	byte [] data  = new byte[64*1024*1024];
	for (int i=0;i<data.length;i++)
	    data[i] = (byte)(i % 10);
	Path f = new Path (filePath);
	//create the file in maprfs with chunk size
	FSDataOutputStream out = fs.create(f, false, 8192, (short)1, chunksize);
	long outSize = 0;
	// Every pass ends exactly on a chunk boundary, so the file length is fsize rounded up to a
	// multiple of chunksize. The defaults give 10 chunks.
	for (long i=0;outSize<fsize;i++)
	{
	    System.out.println("Block # = " + i);
	    //write the the chunk size
	    String s = "<Block # = " +i + ">";
	    out.writeChars(s);
	    // writeChars writes two bytes per char, so the marker length is doubled.
	    outSize += 2 * s.length();
	    //data length to fill up the block
	    long fillLength  = (i+1)*chunksize - outSize;
	    for (long left = fillLength; left > 0; ) {
		int n = (int)Math.min(left, data.length);
		out.write(data,0, n); //only writes the lower 8 bits of data
		left -= n;
	    }
	    outSize += fillLength;
	    out.hsync();
	}
	out.close();
    }

    //it uses fields defined at the top of this class as parameters
    public static void ParseArgs(String[] args) throws Exception {
	for (int i = 0; i < args.length; i++) {
	    if (args[i].equalsIgnoreCase("-fsize")) {
		// args[++i] consumes the value, and a flag given without a value throws
		// ArrayIndexOutOfBoundsException.
		fsize = Long.parseLong(args[++i]);
	    }
	    else if (args[i].equalsIgnoreCase("-csize")) {
		chunksize = Long.parseLong(args[++i]);
	    }
	    else if (args[i].equalsIgnoreCase("-fpath")) {
		filePath = args[++i];
	    }
	    else {
		Usage();
	    }
	}
	System.out.println("fsize = " + fsize + "\nchunksize = " + chunksize + "\nfilePath = " + filePath+ "\n");
    }


    public static void main(String[] args) throws Exception {
	ParseArgs(args);
	SetMaprFilesystemConfig();
	WriteFile();
	System.out.println("BlockLocationFileGenATest completed.");
    }
}
