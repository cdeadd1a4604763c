/*
 * JUnit 3 tests that write runs of bytes to a MapRFileSystem and read them back. setUp runs before
 * each test method: it connects a fresh file system at a fixed local maprfs URI, creates
 * /TestWrite and fills a 24 KiB pattern buffer. tearDown closes that file system after each test.
 * Each write takes a slice of the shared pattern buffer, and testReadWrite compares the bytes it
 * reads back against that buffer.
 */
package com.galvitor.fs;

import java.io.IOException;
import java.net.URI;

import junit.framework.TestCase;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;

public class TestReadWrite extends TestCase {
    /**
     * Index i holds i % 10, so the bytes cycle through 0..9; for example, data[8191] is 1.
     */
    private byte [] data;
    MapRFileSystem fs;
    Path testDir;
    Configuration conf;
    
    public static final Log LOG = LogFactory.getLog(TestReadWrite.class);

    protected void setUp() throws Exception {                
        fs = new MapRFileSystem();
        conf = new Configuration();
        // An initialize failure is printed and rethrown, so setUp fails.
        try {	        
        	URI uri = new URI("maprfs://127.0.0.1:7222");
	        fs.initialize(uri, conf);
        } catch(Exception e){
        	System.out.println("Exception "+e+" occurred");
        	throw e;
        }
        testDir = new Path("/TestWrite");
        fs.mkdirs(testDir);
        
        // Initialize the data Byte array
        data = new byte[24 * 1024];
        for (int i = 0; i < data.length; i++)
        	data[i] = (byte) (i % 10);
    }

    @Override
    protected void tearDown() throws Exception {
    	fs.close();
    }

    public void testDummy() {
        assertTrue(true);
    }

    public void testWrite() {
	    Path p = new Path("/testfile");
	    int offset = 0, len = 8192;
	    try {		
	   	    // Creates or overwrites /testfile with a 4096-byte buffer, replication 1 and 64 KiB
	   	    // blocks, then writes the first 8192 pattern bytes. Any exception becomes a failed
	   	    // assertion.
	   	    FSDataOutputStream os = fs.create(p, null, true, 4096, (short) 1, 65536L, null);
	   	    os.write(data, offset, len);
	   	    os.close();
	    } catch(Exception e) {
	    	assertTrue(false);
	    }
    }    
    
    public void testRead() throws IOException {
    	int count;
	    Path p = new Path("/testfile");
	    int inputArrSize = 16384;
	    FSDataOutputStream out = fs.create(p, true, 4096, (short) 1, 65536L);     	    
	    out.write(data, 0, inputArrSize - 4);         
	    out.close();
	   
     	// Positioned reads take their offset as an argument, so the second read does not depend on
     	// where the first one stopped. The file holds 16380 bytes, so the read at 8192 can return
     	// at most 8188 bytes; count adds up whatever each call returns.
     	FSDataInputStream is = fs.open(p, 8192); 
     	byte[] buf = new byte[inputArrSize];
     	// read initially offset 0 for half of buf size
     	count = is.read(0,buf,0,8192);
     	// read next half of buf size at offset 8192
     	count += is.read(8192,buf,8192,8192);
    	
     	System.out.println("read " +count+ "bytes");
     	is.close();    	 	
    }    
    
    public void testReadWrite() throws IOException {
    	int i;
    	int count;
    	Path path = new Path("/testfile1");
	    int inputArrSize = 8192;   
    	FSDataOutputStream out = fs.create(path, true, 4096, (short) 1, 65536L);
	    out.write(data, 0, inputArrSize);  
	    // The stream is closed before the length check below, which requires the reported file
	    // length to be exactly 8192.
	    out.close();

	    // check filesize
    	if (inputArrSize != fs.getFileStatus(path).getLen())
    		assertTrue(false);

	    // Read data from the file
    	FSDataInputStream in = fs.open(path, 4096); 
     	byte[] buf = new byte[8192];
     	// The whole buffer is read, or an exception is thrown, before the loop below compares
     	// all 8192 bytes.
     	in.readFully(buf, 0, 8192);
     	// readFully returns nothing, so count is set to the requested length.
     	count = 8192;
     	System.out.println("count  = " +count);	   	
    	in.close();
    	
    	for (i = 0; i < 8192; i++) {
    		if (data[i] != buf[i]) {
    			System.out.println("i " + i +"data[] byte "+ data[i] + "buf[] byte "+ buf[i]);    			
    			assertTrue(false);
    		}
    	}
    }
}
