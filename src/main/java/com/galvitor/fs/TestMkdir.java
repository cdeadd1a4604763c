/*
 * JUnit 3 test that connects a MapRFileSystem to the local server and creates six empty files at
 * the root. The test has no assertions and fails only if a create or close throws.
 */
package com.galvitor.fs;

import java.io.IOException;
import java.net.URI;

import junit.framework.TestCase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

public class TestMkdir extends TestCase {
    private byte[] data;
    MapRFileSystem fs;
    Configuration conf;

    public static final Log LOG = LogFactory.getLog(TestMkdir.class);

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
	
	data = new byte[24 * 1024];
	for (int i = 0; i < data.length; i++) {
	    data[i] = (byte) (i % 10);
	} 
    }

    protected void tearDown() throws Exception {
        fs.close();
    }

    public void testMkdir() throws IOException {

	//create the file using fsdataoutput stream
	Path file = new Path("/fx1");
	Path file2 = new Path("/fx3");

	// Null permission, overwrite on, a 4096-byte buffer, replication 1 and 65536-byte blocks. Each
	// stream is closed at once, leaving the file empty, and overwrite lets repeated runs recreate
	// the same paths.
	fs.create(file, null, true, 4096, (short)1, (long)65536, null).close();
	fs.create(file2, null, true, 4096, (short)1, (long)65536, null).close();

	Path p = new Path("/file3");
	fs.create(p, null, true, 4096, (short)1, (long)65536, null).close();

	p = new Path("/file4");
	fs.create(p, null, true, 4096, (short)1, (long)65536, null).close();

	p = new Path("/file5");
	fs.create(p, null, true, 4096, (short)1, (long)65536, null).close();

	p = new Path("/file6");
	fs.create(p, null, true, 4096, (short)1, (long)65536, null).close();

    }

}
