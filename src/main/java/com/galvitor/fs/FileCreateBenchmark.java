/*
 * Creates small files without end in a directory set by the process index, while a daemon thread
 * prints the running count once a minute. The directory is args[1] + "_" + (myidx % 3) + "/dir_" +
 * myidx, so index 7 with "/bench" gives "/bench_1/dir_7". Files there are named f.7.0, f.7.1 and
 * so on, and each holds 100 zero bytes. The host name for the reports is the first line of
 * /etc/hostname.
 */
package com.galvitor.fs;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.PrintStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

/**
 * Benchmark of file creates within directories using the Java API.
 */

public class FileCreateBenchmark {
  /**
   * Shared count of completed files; the main loop writes it and the stats thread reads it, and
   * volatile makes each update visible to that thread.
   */
  public static volatile int currentFileCount=0;

    public static void main(String args[])
	throws Exception {
	int ac = 0;
	final String hostfile = "/etc/hostname";

        // All five positional arguments are required, in the order shown in the usage line.
        if (args.length < 5) {
            System.out.println("usage: dirtest myidx dirname numDirEnts replication uri");
            return;
	}
	int myidx = Integer.parseInt(args[ac++]);

        BufferedReader reader = new BufferedReader(new FileReader(hostfile));
        String hostname = reader.readLine();
        reader.close();

	String dirname = args[ac++] +"_"+(myidx%3) + "/dir_"+myidx;
	int numEntsPerDir = Integer.parseInt(args[ac++]);
	short replication = Short.parseShort(args[ac++]);
	String uri = args[ac++];

	Configuration conf = new Configuration();
	conf.set("fs.default.name", uri);
	conf.set("fs.maprfs.impl",
		 "com.galvitor.fs.MapRFileSystem");
	FileSystem fs = FileSystem.get(URI.create(uri), conf);
	Path topLevelPath = new Path(dirname);
	boolean res;
	res = fs.mkdirs(topLevelPath);
	long startTime = System.currentTimeMillis() ;
        String dname = dirname+"/f."+myidx+".";
        TimeStatThread stats=new TimeStatThread(myidx,dirname,hostname);
        // As a daemon, the reporting thread does not keep the JVM alive once the main thread ends.
        stats.setDaemon(true);
        stats.start();
	numEntsPerDir = 1;
	byte buf[] = new byte[100];
	long currentTime = startTime;
        PrintStream p = null;

	SimpleDateFormat sm = new SimpleDateFormat("HH:mm:ss", Locale.US);
	// Creates files without end; the run stops when the process is killed or a create fails.
	while (true) {
	    String parent = dname + currentFileCount;
	    // overwrite is true, so files left by an earlier run with the same index are replaced
	    // rather than causing an error.
	    FSDataOutputStream os = fs.create(new Path(parent), true /*overwrite*/, 512, replication, 64*1024*1024);
	    os.write(buf);
	    os.close();
	    // Incremented only after close, so the count covers files whose writes have completed.
	    currentFileCount++;
	    if (numEntsPerDir != 1) {
		for (int j = 0; j < numEntsPerDir; j++) {
		    String child = parent + "/ent." + j;
		    res = fs.mkdirs(new Path(child));
		    if (!res) {
			System.out.println("mkdir failed, path: " + child);
			return;
		    }
		}
            }
        }
    }
    public static class TimeStatThread extends Thread {
        private int lastCount = 0;
        private int increment = 0;

        private int fileindex;
        private String dirname="";
        private String hostname="";
        public TimeStatThread(int index,String dname,String host)
	{
            fileindex = index;
            dirname=dname;
            hostname=host;
        }
        public void run() {
          SimpleDateFormat sm = new SimpleDateFormat("HH:mm:ss", Locale.US);
            while (true) {
                try {
                    Thread.sleep(1000*60); // report once a minute
                    // Reading the counter once means increment and lastCount come from the same
                    // value.
                    int count = currentFileCount;
                    // Files created in the last minute; a count of 1500 against a previous 900
                    // gives 600.
                    increment = count - lastCount;
                    lastCount = count;
                long startTime = System.currentTimeMillis() ;
                // Prints a tab-separated line of current millis, host name, directory, file count
                // and the last minute's increment.
                System.out.println(System.currentTimeMillis()+"\t"+hostname+"\t"+dirname+"\t"+currentFileCount+"\t"+increment);
                        } catch (InterruptedException e) {

                }

            }
        }
    }
}
