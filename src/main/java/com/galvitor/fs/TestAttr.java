/*
 * JUnit 3 tests that connect a MapRFileSystem to a local server in setUp and close it in tearDown.
 * They then create a file and a directory, list the root and print status fields. The tests hold
 * no assertions, so they fail only when a file system call throws.
 */
package com.galvitor.fs;

import java.io.IOException;
import java.net.URI;

import junit.framework.TestCase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;

public class TestAttr extends TestCase {
    private byte[] data;
    MapRFileSystem fs;
    Configuration conf;

    public static final Log LOG = LogFactory.getLog(TestAttr.class);

    protected void setUp() throws Exception {

        fs = new MapRFileSystem();
	conf = new Configuration();

	try {
            // A failed initialize is printed and rethrown, so setUp fails.
            URI uri = new URI("maprfs://127.0.0.1:7222");
	    fs.initialize(uri, conf);
	} catch(Exception  e) {
	    System.out.println("Exception "+e+" occurred");
	    throw e;
	}
	
	// Builds 24 KiB of repeating bytes 0 through 9.
	data = new byte[24 * 1024];
	for (int i = 0; i < data.length; i++) {
	    data[i] = (byte) (i % 10);
	} 
    }

    protected void tearDown() throws Exception {
        fs.close();
    }

    public void testAttr() throws IOException {

	//create the file using fsdataoutput stream
	Path dirpath = new Path("/t.txt");

	
	// Creates an empty file with default permission, overwrite on, a 4096-byte buffer, replication
	// 1, a 65536-byte block size and no progress callback; closing it at once leaves its length at
	// 0.
	FSDataOutputStream os = fs.create(dirpath, FsPermission.getDefault(), true, 4096, (short)1, (long)65536, null);
	
	os.close();

	//create 1 more dir
	Path dirp = new Path("/dirperm");
	fs.mkdirs(dirp, FsPermission.getDefault());
	//print the inode attributes using file status
	FileStatus f = fs.getFileStatus(dirpath);
	System.out.println("FileLen "+f.getLen());
	System.out.println("BlockSize "+f.getBlockSize());
	System.out.println("Repl "+f.getReplication());
	System.out.println("IsDir "+f.isDir());
	System.out.println("Permission "+f.getPermission());
	System.out.println("Group "+f.getGroup());
	System.out.println("Owner "+f.getOwner());
    }


    public void testListStatus() throws IOException {

	Path dirpath = new Path("/");
	// Lists the root directory; each entry's qualified path adds the file system's scheme and
	// authority.
	MapRFileStatus[] statuss = fs.listStatus(dirpath);
	//print the inode attributes using file status
	int length = statuss.length;
	for (int i = 0; i < length; i++) {
	    FileStatus s = statuss[i];
	    System.out.println("FileLen "+s.getLen());
	    System.out.println("BlockSize "+s.getBlockSize());
	    System.out.println("IsDir "+s.isDir());
	    System.out.println("Permission "+s.getPermission());
	    System.out.println("path = "+s.getPath());
	    System.out.println("Qpath = "+s.getPath().makeQualified(fs));
	}
    }

    // check for setting permission of already existing file
    public void testSetAttr() throws IOException {

	Path f = new Path("/junk");
	//create the file
	fs.create(f, true).close();
	//try to set the permission
	FsPermission p = new FsPermission((short)0666);
	fs.setPermission(f, p);
    }

}
