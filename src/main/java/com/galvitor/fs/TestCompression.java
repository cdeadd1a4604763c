/*
 * JUnit 3 tests that use MapRFileSystem mkdirs overloads to create three directories under
 * /testdir: one with compression on, one with it off and one with a 32 MB chunk size. A 64 KiB
 * file is written into each, and each directory is then listed. setUp connects and creates
 * /testdir with permission 0766. The listings show the xyz files only if testCreate has already
 * run against the same server, since setUp creates just the top directory.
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

public class TestCompression extends TestCase {

    private byte[] data;
    MapRFileSystem fs;
    Configuration conf;
    Path top, p1, p2, p3;
    FsPermission perm;

    public static final Log LOG = LogFactory.getLog(TestCompression.class);

    protected void setUp() throws Exception {

        fs = new MapRFileSystem();
	conf = new Configuration();

	try {
            URI uri = new URI("maprfs://127.0.0.1:7222");
	    fs.initialize(uri, conf);
	} catch(Exception  e) {
	    System.out.println("Exception "+e+" occurred");
	    throw e;
	}
	
	// 64 KiB of repeating bytes 0 through 9, exactly the amount each write below uses.
	data = new byte[64 * 1024];
	for (int i = 0; i < data.length; i++) {
	    data[i] = (byte) (i % 10);
	} 

	// Octal 0766 gives full access to the owner and read and write to group and others.
	perm = new FsPermission((short)0766);
	top = new Path("/testdir");
	fs.mkdirs(top, perm, true);
	p1 = new Path("/testdir/dirCompress");
	p2 = new Path("/testdir/dirNoCompress");
	p3 = new Path("/testdir/dirChunkSize32M");
    }

    /**
     * Closes the file system opened in setUp; testListStatus deletes top.
     */
    protected void tearDown() throws Exception {
	fs.close();
    }


    public void testCreate() throws IOException {

 	fs.mkdirs(p1, perm, true); //enable compression

        // Any exception from create, write or close becomes an assertion failure, so the test
        // reports it instead of propagating it.
        try {
	    Path p = new Path(p1+"/xyz");
	    // Overwrite on, a 4096-byte buffer and replication 1; the same call is repeated for each
	    // directory, so only the directory settings differ.
	    FSDataOutputStream os = fs.create(p, 0, perm, true, 4096, (short)1, 0, null);
	    os.write(data, 0, 64 * 1024);
	    os.close();
	} catch (Exception e) {
	  assertTrue(false);
	}

	fs.mkdirs(p2, perm, false); //disable compression

	try {
	    Path p = new Path(p2+"/xyz");
	    FSDataOutputStream os = fs.create(p, 0, perm, true, 4096, (short)1, 0, null);
	    os.write(data, 0, 64 * 1024);
	    os.close();
	} catch (Exception e) {
	  assertTrue(false);
	}

	// 32 * 1024 * 1024 = 33554432 bytes.
	long chunkSize = 32 * 1024*1024; 
	fs.mkdirs(p3, perm, chunkSize); //compression in chunks of 32 MB 

	try {
	    Path p = new Path(p3+"/xyz");
	    FSDataOutputStream os = fs.create(p, 0, perm, true, 4096, (short)1, 0, null);
	    os.write(data, 0, 64 * 1024);
	    os.close();
	} catch (Exception e) {
	  assertTrue(false);
	}

    }

    public void testListStatus() throws IOException {
	MapRFileStatus[] statuss = fs.listStatus(p1);
	int length = statuss.length;
	for (int i = 0; i < length; i++) {
	    FileStatus s = statuss[i];
	    System.out.println("path = "+s.getPath());
	    System.out.println("FileLen "+s.getLen());
	    System.out.println("BlockSize "+s.getBlockSize());
	    System.out.println("IsDir "+s.isDir());
	    System.out.println("Permission "+s.getPermission());
	    System.out.println("");
	}

	statuss = fs.listStatus(p2);
	length = statuss.length;
	for (int i = 0; i < length; i++) {
	    FileStatus s = statuss[i];
	    System.out.println("path = "+s.getPath());
	    System.out.println("FileLen "+s.getLen());
	    System.out.println("BlockSize "+s.getBlockSize());
	    System.out.println("IsDir "+s.isDir());
	    System.out.println("Permission "+s.getPermission());
	    System.out.println("");
	}

	statuss = fs.listStatus(p3);
	length = statuss.length;
	for (int i = 0; i < length; i++) {
	    FileStatus s = statuss[i];
	    System.out.println("path = "+s.getPath());
	    System.out.println("FileLen "+s.getLen());
	    System.out.println("BlockSize "+s.getBlockSize());
	    System.out.println("IsDir "+s.isDir());
	    System.out.println("Permission "+s.getPermission());
	    System.out.println("");
	}


	// Removes /testdir and its three subdirectories recursively.
	fs.delete(top, true);
    }
  
}
