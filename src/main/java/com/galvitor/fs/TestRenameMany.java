/*
 * Renames entries of a prebuilt directory tree from many threads at once. main maps the maprfs
 * scheme to MapRFileSystem and fills renameMany with a tree four levels deep. It then starts 64
 * RenameThread instances that share one FileSystem and one Random, and waits for all of them. Each
 * thread makes 100 rename attempts between random paths inside that tree.
 */
package com.galvitor.fs;

import java.net.URI;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class TestRenameMany {

    static int nlevels = 4;
    static int  entriesPerLevel = 25;
    static int numThreads = 64;
    static String rootDir = "renameMany";

    static class RenameThread extends Thread {

    	FileSystem fs;
		Random rand;	  
        int myid;   

        RenameThread(int id, Random r, FileSystem mfs) {
		    myid = id;
		    rand = r; 
                    fs = mfs;
                }

        /**
         * The source lies 0 to nlevels-1 components below rootDir. Intermediate components are
         * always dir entries, and a coin flip picks the last one; depth 0 means rootDir itself.
         * The destination is 0 to nlevels-1 dir components deep. Any exception is printed, so the
         * loop in run keeps going.
         */
        public void RenameOne() {
            try {
                boolean isFile = false;
                if (rand.nextInt(2) == 0) {
                   isFile = true;
                } 
		        String src = rootDir;
                int slevel = rand.nextInt(nlevels);
                for(int i = 0; i < slevel; i++) {
                    if (i == slevel-1) {
			            if (isFile)
                            src = src + "/dir" + rand.nextInt(entriesPerLevel);
			            else
			                src = src + "/file" + rand.nextInt(entriesPerLevel);
		            }
	                else { /* use only directories in intermediate components */
			            src = src + "/dir" + rand.nextInt(entriesPerLevel);
                    }
		        }

                String dst = rootDir;
                int dlevel = rand.nextInt(nlevels);
                for(int i = 0; i < dlevel; i++) {
		            dst = dst + "/dir" + rand.nextInt(entriesPerLevel);
                }

                System.out.println("id"+ myid +": rename " + src + " -> " + dst);
                fs.rename(new Path(src), new Path(dst));
            } catch (Exception e) {
                System.err.println(e);
            }
        }
	
	    public void run() {	 
	        for(int i = 0; i < 100; i++) {	
                RenameOne(); 	
         	}
	    }
    }

    /**
     * Works depth first: each directory is filled completely before its sibling file is created.
     * With 4 levels and 25 entries this makes 25+625+15625+390625 = 406900 directories and as many
     * empty files.
     */
    public static void populateDir(FileSystem fs, String parent, int nlevels) throws Exception {
	    if (nlevels <= 0) {
	        return;
	    }

        for (int i = 0; i < entriesPerLevel; i++) {
	        String dname = parent + "/dir" + i;
	        fs.mkdirs(new Path(dname));
	        populateDir(fs, dname, nlevels - 1);

	        String fname = parent + "/file" + i;
             fs.create(new Path(fname)).close();    
        }
    }

    public static void main(String [] args) throws Exception {
          	
	    System.out.println("TestRenameMany");
        String DefaultURI = "maprfs:///";
        Configuration conf = new Configuration();

	    conf.set("fs.default.name", DefaultURI);
	    conf.set("fs.maprfs.impl", "com.galvitor.fs.MapRFileSystem");
        FileSystem fs = FileSystem.get(URI.create(DefaultURI), conf);
        fs.mkdirs(new Path(rootDir));
        populateDir(fs, rootDir, nlevels);
	  
	      Random rand = new Random();

        // launch threads to continuously rename dirs
        Thread[] tid = new Thread[numThreads];
        for (int i = 0; i < numThreads; i++) {
            // Every thread receives the same Random and FileSystem objects.
            tid[i] = new RenameThread(i, rand, fs);
            tid[i].start();
        }

	      /* Wait until all threads finish their rename process */
        for (int i = 0; i < numThreads; i++) {
            tid[i].join();   
        }
    }
}
