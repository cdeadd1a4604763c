/*
 * JUnit test that opens a maprfs file system at a fixed local address in setUp, creates a
 * directory and deletes it recursively, then closes the file system in tearDown.
 */
package com.galvitor.fs;

import java.io.IOException;
import java.net.URI;

import junit.framework.TestCase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

public class TestDelete extends TestCase {
    private byte[] data;
    MapRFileSystem fs;
    Configuration conf;

    public static final Log LOG = LogFactory.getLog(TestDelete.class);

    protected void setUp() throws Exception {

        fs = new MapRFileSystem();
	conf = new Configuration();

	try {
            URI uri = new URI("maprfs://127.0.0.1:7222");
	    fs.initialize(uri, conf);
	} catch(Exception  e) {
	    System.out.println("Exception "+e+" occurred");
	    // Rethrowing makes the test fail in setUp instead of running against an uninitialized fs.
	    throw e;
	}
	
	data = new byte[24 * 1024];
	for (int i = 0; i < data.length; i++) {
	    data[i] = (byte) (i % 10);
	} 
    }

    protected void tearDown() throws Exception {
        fs.close();
    }

    /**
     * The outcome is only printed: a false return from delete prints failure but does not fail the
     * test.
     */
    public void testDelete() throws IOException {

	Path dirpath = new Path("/home/testuser");
	// mkdirs also creates the missing parent /home.
	fs.mkdirs(dirpath);	
	//delete the above dir
	if (fs.delete(dirpath, true) == true)
	    System.out.println("success");
	else
	    System.out.println("failure");

	
    }

}
