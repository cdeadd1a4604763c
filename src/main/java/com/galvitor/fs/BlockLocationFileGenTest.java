package com.galvitor.fs;

import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class BlockLocationFileGenTest {

//populate the fields here directly or through the command line
    static long fsize = 640*1024*1024;
    static long chunksize = 64*1024*1024;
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

    /**
     * Layout: 65536 filler bytes, then for each chunk i a marker '<', the host list as "host;"
     * chars and '>', then filler up to (i+1)*chunksize. Chunk 0's marker sits at 65536, and each
     * later marker sits at i*chunksize.
     */
    public static void WriteFile() throws Exception {
	//create the data in a block
	byte [] data  = new byte[64*1024*1024];
	for (int i=0;i<data.length;i++)
	    data[i] = (byte)(i % 10);
	Path f = new Path (filePath);
	//create the file in maprfs with chunk size
	FSDataOutputStream out = fs.create(f, false, 8192, (short)1, chunksize);
	//write initial data to a new block
	out.write(data, 0 ,65536);
	out.hsync();
	// Counts the 65536 bytes already written above.
	long outSize = outSize=65536;
	for (long i=0;outSize<fsize;i++)
	{
	    System.out.println("Block " + i);
	    //write the begin marker
	    out.writeChar('<');
	    outSize += 2;
	    // Flushes the '<' before the file status and block locations are queried.
	    out.hsync();

	    //write the location
	    FileStatus fstatus=fs.getFileStatus(f);
	    // Queries the range that starts at the chunk start and has length outSize, the bytes
	    // written so far.
	    BlockLocation[] bloc=fs.getFileBlockLocations(fstatus, i*chunksize,outSize);
	    if (bloc==null)
	    {
		System.out.println("null ********");
		System.exit(-1);
	    }
	    else
	    {
		for(int j=0;j<bloc.length;j++)
		{
		    String[] hostnames=bloc[j].getHosts();
		    for (int k=0;k<hostnames.length;k++)
		    {
			String s =hostnames[k] + ";";
			out.writeChars(s);
			// writeChars writes two bytes per char.
			outSize += 2*s.length();
		    }
		}
		//write the end endMarker
		out.writeChar('>');
		outSize += 2;
		out.hsync();
	    }
	    //data length to fill up the block
	    long blength = (i+1)*chunksize - outSize;
	    while (blength > 0) {
		int n = (int)Math.min(blength, data.length);
		out.write(data,0, n); //only writes the lower 8 bits of data
		outSize += n;
		blength -= n;
	    }
	    out.hsync();
	}
	out.close();
    }

    //it uses fields defined at the top of this class as parameters
    public static void ParseArgs(String[] args) throws Exception {
	for (int i = 0; i < args.length; i++) {
	    if (args[i].equalsIgnoreCase("-fsize")) {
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
	System.out.println("BlockLocationFileGenTest completed.");
    }
}
