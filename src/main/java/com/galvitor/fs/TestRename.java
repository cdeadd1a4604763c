/*
 * JUnit 3 test that creates an empty file on a MapRFileSystem and renames it. Before each test,
 * setUp connects a fresh file system at a fixed local maprfs URI and fills a 24 KiB pattern
 * buffer. tearDown closes the file system afterwards.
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

public class TestRename extends TestCase {
	private byte [] data;
	MapRFileSystem fs;
	Configuration conf;
	public static final Log LOG = LogFactory.getLog(TestRename.class);

	protected void setUp() throws Exception {
		fs = new MapRFileSystem();
		conf = new Configuration();
	    try {
	       	URI uri = new URI("maprfs://127.0.0.1:7222");
	       	fs.initialize(uri, conf);
	    } catch(Exception e){
	       	System.out.println("Exception "+e+" occurred");
	       	throw e;
	    }
	        
	    // Initialize the data Byte array
	    data = new byte[24 * 1024];
	    for (int i = 0; i < data.length; i++)
	       	data[i] = (byte) (i % 10);
	}

	@Override
	protected void tearDown() throws Exception {
		fs.close();
	}

	public void testRename() throws IOException {
		System.out.println("TestRename");
		Path src = new Path("/a");
		Path dst = new Path("/c");
		// Closing the stream at once leaves /a as an empty file. The boolean that rename returns
		// is not checked, and a source that still exists is only printed, not asserted.
		FSDataOutputStream dout = fs.create(src, null, true, 4096, (short) 1, 65536L, null);
		dout.close();
		fs.rename(src, dst);
		
		if (fs.exists(src)) {
			System.out.println("file " + src + " still exists");
		}		
	}
}
