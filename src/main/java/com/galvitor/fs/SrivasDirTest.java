/*
 * Times the creation of numDirEnts files named dirname/f.<myidx>.<i>, each holding fileSize zero
 * bytes, and prints the rate per second. The myidx argument keeps names from separate runs
 * distinct within one directory.
 */
package com.galvitor.fs;

import java.net.URI;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class SrivasDirTest {


	public static void main(String[] args) throws Exception {
	    int ac = 0; 
		// Fewer than four arguments prints usage and returns; extra arguments are ignored.
		if (args.length < 4) {
			System.out.println("usage: dirtest myidx dirname numDirEnts fileSize");
			return;
		}
		int myidx = Integer.parseInt(args[ac++]);
		String uri = "maprfs:///";
		String dirname = args[ac++];
		Configuration conf = new Configuration();
		conf.set("fs.default.name", uri);
		conf.set("fs.maprfs.impl", "com.galvitor.fs.MapRFileSystem");
		FileSystem fs = FileSystem.get(URI.create(uri), conf);
		Path topLevelPath = new Path(dirname);
		boolean res = fs.mkdirs(topLevelPath);

		int numdirs = Integer.parseInt(args[ac++]);
		long sT = System.currentTimeMillis();
		int fileSize = Integer.parseInt(args[ac++]);
		String dname = dirname + "/f." + myidx + ".";
		int numEntsPerDir = 1;
		byte[] buf = new byte[fileSize];
		for (int i = 0; i < numdirs; i += numEntsPerDir) {
			String parent = dname + i;
			// Overwrite on, a 512-byte buffer, replication 1 and a block size of 64<<20 = 67108864
			// bytes.
			FSDataOutputStream os = fs.create(new Path(parent), true, 512, (short)1, 64<<20);
			os.write(buf);
			os.close();
			// With numEntsPerDir fixed at 1, this guard skips the child mkdirs and the outer loop
			// steps by one.
			if (numEntsPerDir != 1) 
			for (int j = 0; j < numEntsPerDir; j++) {
				String child = parent + "/ent." + j;
				res = fs.mkdirs(new Path(child));
				if (!res) {
				    System.out.println("mkdir failed, path: " + child);
				    return;
				}
			}
		} 
		long eT = System.currentTimeMillis();
		eT -= sT;
		// Rate is numdirs * 1000 / elapsed ms, so 500 files in 250 ms gives 2000. Double division
		// by a zero elapsed time yields Infinity rather than throwing.
		double rate = numdirs;
		rate *= 1000;
		rate /= eT;
		System.out.println("Mkdir rate: " + rate + " dirs/s");

	}
}
