/*
 * JUnit 3 tests of create's overwrite rules through MapRFileSystem: a second create without
 * overwrite must fail, a create with overwrite must succeed, and creating a file over a directory
 * must throw. setUp connects to the local server and wraps any failure in a new Exception.
 */
package com.galvitor.fs;

import java.io.IOException;
import java.net.URI;

import junit.framework.TestCase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsPermission;

public class TestCreate extends TestCase {
    private byte[] data;
    MapRFileSystem fs;
    Configuration conf;

    public static final Log LOG = LogFactory.getLog(TestAttr.class);

    protected void setUp() throws Exception {

        fs = new MapRFileSystem();
	conf = new Configuration();

	try {
            URI uri = new URI("maprfs://127.0.0.1:7222");
	    fs.initialize(uri, conf);
	} catch(Exception  e) {
	    System.out.println("Exception "+e+" occurred");
	    throw new Exception(e);
	}
	
	data = new byte[24 * 1024];
	for (int i = 0; i < data.length; i++) {
	    data[i] = (byte) (i % 10);
	} 
    }

    protected void tearDown() throws Exception {
        fs.close();
    }

    public void testCreate() throws IOException {
	//create the file using fsdataoutput stream
	Path path = new Path("/t.txt");

	// create new file
	FSDataOutputStream os = fs.create(path);
	// write some data to it
	os.write(data);
	// close it
	os.close();

	// recreate it without overwrite, should fail
	boolean created = false;
	// created becomes true only if the non-overwrite create returns, which the check below treats
	// as failure; an IOException here is the expected path.
	try {
	    os = fs.create(path, false);
	    created = true;
	    os.write(data);
	    os.close();
	} catch (IOException e) {
	    // file already present
	}
	if (created) {
	    throw new IOException("Incorrect overwrote existing file: " + path);
	}
	    
	// recreate with overwrite, should succeed
	try {
	    // Replacing the file must work; any IOException is rethrown with the cause attached.
	    os = fs.create(path, true);
	    created = true;
	    os.write(data);
	    os.close();
	} catch (IOException e) {
	    throw new IOException("create w/ overwrite failed", e);
	}
	if (!created) {
	    throw new IOException("create w/ overwrite failed");
	}
    }

    public void testCreate2() throws IOException {
	// A relative path, resolved against the file system's working directory.
	Path path = new Path("test_dir");

	// creating a file over an existing directory should fail
	try {
	    // Any IOException from mkdirs or create ends the test as passed; reaching the throw below
	    // means create replaced a directory without error.
	    fs.mkdirs(path, new FsPermission((short)1604));
	    fs.create(path, true);
	} catch (IOException e) {
	    return;
	}
	throw new IOException("testCreate2 failed");
    }

}
