/*
 * Scans a file of two-byte chars for a '<' marker, collects chars up to the matching '>' and
 * prints them with the stream positions before and after. After each marker it seeks to the next
 * multiple of chunksize. The scan stops when the position reaches fsize or when any read throws,
 * for example at end of file, and the stream is closed either way.
 */
package com.galvitor.fs;

import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class BlockLocationFileReadTest {
    //populate the fields here directly or through the command line
    static long fsize = (long)512*1024*1024+(long)128*1024*1024;
    /**
     * Sets the stride of the seeks after each marker; the long cast keeps the multiplication in
     * long arithmetic.
     */
    static long chunksize = (long)64*1024*1024;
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
	// Uses fs.default.name when it is set and falls back to MAPRFS_URI otherwise; the
	// fs.maprfs.impl setting maps the maprfs scheme to MapRFileSystem.
	fs = FileSystem.get(URI.create(conf.get("fs.default.name", MAPRFS_URI)), conf);
    }


    public static void ReadFile() throws Exception
    {
	//open the file in maprfs
	Path f = new Path (filePath);
	FSDataInputStream in = fs.open(f);
	long counter=1;
	try
	{
	    in.seek(0);
	    // Each readChar advances two bytes, so when no '<' is found the scan steps forward one
	    // char at a time.
	    while (in.getPos()<fsize)
	    {
		if (in.readChar()=='<')
		{
		    System.out.print(in.getPos() + "\t");
		    char tempc;
		    // A run of more than 2000 chars before '>' throws ArrayIndexOutOfBoundsException,
		    // which the catch below turns into the end of the scan.
		    char [] data = new char[2000];
		    int i = 0;
		    //read the hostName
		    while ((tempc = in.readChar())!='>')
		    {
			data[i]=tempc;
			i++;
		    }
		    String hostnames=new String(data);
		    System.out.print("hostnames = "+hostnames+"\t");
		    System.out.println(in.getPos());
		    // counter starts at 1, so with the default chunksize of 67108864 the first marker
		    // leads to position 67108864, the second to 134217728, and so on.
		    in.seek(counter*chunksize);
		    counter++;
		}
	    }
	}
	catch (Exception e)
	{
	    // any read error ends the scan
	    return;
	}
	finally
	{
	    in.close();
	}
    }



    //it uses fields defined at the top of this class as parameters
    public static void ParseArgs(String[] args) throws Exception {
	// Each flag takes the next argument through ++i; a flag given last throws
	// ArrayIndexOutOfBoundsException, and any unknown argument calls Usage, which exits with
	// status 1.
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

    /**
     * The order matters: ReadFile needs the parsed fields and the fs set up by
     * SetMaprFilesystemConfig.
     */
    public static void main(String[] args) throws Exception {
	ParseArgs(args);
	SetMaprFilesystemConfig();
	ReadFile();
	System.out.println("BlockLocationFileReadTest completed.");
    }
}
