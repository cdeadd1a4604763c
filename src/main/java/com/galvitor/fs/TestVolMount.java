/*
 * JUnit 3 tests for mounting and unmounting a volume on a MapRFileSystem. setUp connects the file
 * system at a fixed local maprfs URI and tearDown closes it. The assertions treat a return value
 * of 0 as success.
 */
package com.galvitor.fs;

import java.io.IOException;
import java.net.URI;

import junit.framework.TestCase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

public class TestVolMount extends TestCase {
	private byte [] data;
	MapRFileSystem fs;
	Configuration conf;
	String mountPath = "/a/b/c/d";

	public static final Log LOG = LogFactory.getLog(TestVolMount.class);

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
	}

	@Override
	protected void tearDown() throws Exception {
		fs.close();
	}

	public void testVolMountAndUnmount() throws IOException {
		// Creates the parent of mountPath first, then mounts the volume at /a/b/c/d and unmounts
		// it again.
		Path dir = new Path("/a/b/c");
		fs.mkdirs(dir);
		int ret = fs.mountVolume(null, "test.vol", mountPath, null);
		assertTrue(ret == 0);
		ret = fs.unmountVolume(null, "test.vol", mountPath, null, 0, 0, 0);
		assertTrue(ret == 0);
	}

	public void testVolMountInvalidName() {
		// A path without a leading slash must produce a nonzero result.
		String relativePath = "x/y";
		int ret = fs.mountVolume(null, "test.vol", relativePath, null);
		assertTrue(ret != 0);
	}	
}
