/*
 * JUnit 3 test that writes a short file through MapRFileSystem and prints the block locations
 * reported for it. setUp connects to the local server and fills 24 KiB with repeating bytes 0
 * through 9, and tearDown closes the file system.
 */
package com.galvitor.fs;

import java.io.IOException;
import java.net.URI;

import junit.framework.TestCase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.Path;

public class TestBlockLocation extends TestCase {
    private byte[] data;
    MapRFileSystem fs;
    Configuration conf;

    public static final Log LOG = LogFactory.getLog(TestBlockLocation.class);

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

    public void testBlockInfo() throws IOException {

	//create the file using fsdataoutput stream
	Path f = new Path("/fmpap");
        // Overwrite on, a 4096-byte buffer, replication 1 and 65536-byte blocks, so the 8194 bytes
        // fit within one block.
        FSDataOutputStream out = fs.create(f, true, 4096, (short)1, 65536);
	out.write(data,0,8194);
	out.close();

	//get the attr of file
	FileStatus fstatus = fs.getFileStatus(f);
	// Asks for the range 0..16385, which runs past the 8194-byte end of the file.
	BlockLocation[] bloc = fs.getFileBlockLocations(fstatus, 0, 16385); 
	if (bloc == null) {
	    System.out.println("nul ********");
	} else
	    System.out.println("length = "+bloc.length);

	for (int i = 0; i < bloc.length; i++) {
	    System.out.println("Fidmap entry "+i);
	    // hosts holds getNames() and names holds getHosts(); the prints below follow those
	    // variable names.
	    String[] hosts = bloc[i].getNames();
	    String[] names = bloc[i].getHosts();
	    System.out.println("hosts length = "+hosts.length);
	    System.out.println("names length = "+names.length);
	    System.out.println("bloc offset = "+bloc[i].getOffset());
	    System.out.println("bloc len = "+bloc[i].getLength());
	    // Reading index 0 assumes each location lists at least one entry.
	    System.out.println(" host = "+hosts[0]);
	    System.out.println(" name = "+names[0]);
	}
    }

}
