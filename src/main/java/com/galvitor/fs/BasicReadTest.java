/*
 * Writes an 8192-byte zero-filled buffer to one file through a directly initialized
 * MapRFileSystem, checks the stored length, reads the file back with readFully and compares it
 * byte by byte. It then deletes the file and closes the file system. Any mismatch throws
 * IllegalStateException, and an initialization failure is printed and rethrown.
 */
package com.galvitor.fs;

import java.net.URI;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.Path;

public class BasicReadTest {
    public static final Log LOG = LogFactory.getLog(TestReadWrite.class);
    static {
        // Runs once when the class is loaded and prints which class loader loaded it.
        System.out.println("Loaded Basic Read Test in " + BasicReadTest.class.getClassLoader());
    }
    public static void main(String[] argv) throws Exception {
        fsops();
    }


    public static void fsops() throws Exception {
        final int len = 8192;
        byte data[] = new byte[len];
        MapRFileSystem fs = new MapRFileSystem();
        Configuration conf = new Configuration();
        try {
            URI uri = new URI("maprfs://10.10.10.21:7222");
            fs.initialize(uri, conf);
        }
        catch(Exception e) {
            System.out.println("Exception " + e + " occurred");
            throw e;
        }
        Path path = new Path("/jni-test-file");
        // The arguments are overwrite true, buffer size 4096, replication 1 and block size 65536,
        // so the 8192-byte file fits inside one block.
        FSDataOutputStream out = fs.create(path, true, 4096, (short)1, 65536);
        out.write(data, 0, len);
        out.close();
        // The length is checked only after close, so it covers every byte written before the file
        // is read back.
        if (len != fs.getFileStatus(path).getLen()) {
            throw new IllegalStateException("Invalid file length.");
        }
        FSDataInputStream in = fs.open(path, 4096);
        byte buf[] = new byte[len];
        // The whole buffer is read, or an exception is thrown, before the loop below compares
        // all len bytes.
        in.readFully(buf, 0, len);
        int count = len;
        System.out.println("count  = " + count);
        in.close();
        for (int i = 0; i < len; i++) {
            if (data[i] != buf[i]) {
                throw new IllegalStateException("Invalid file length.");
            }
        }
        // Reached only when every byte matched, because any mismatch throws first; a failing run
        // leaves the file in place.
        fs.delete(path);
        fs.close();

    }
}
