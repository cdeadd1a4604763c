/*
 * Measures parallel read throughput from every file directly under one directory. run splits each
 * file into chunks of thread-megs megabytes, one task per chunk. It shuffles the tasks and deals
 * them out in batches to Reader threads, each of which owns its own list. Each reader reads its
 * chunks with positional reads of single-read bytes. Setup time and run time are printed in
 * milliseconds.
 */
package com.galvitor.fs;

import java.io.Console;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class RSpeedTest {

  /**
   * Also always used as fs.default.name, whatever -uri is given.
   */
  public static final String MAPRFS_URI = "maprfs:///";
  public static final int NUM_THREADS = 16;
  public static final int THREAD_MEGS = 8;
  public static final int SINGLE_READ_BYTES = 8*1024*1024;

  String dirName;
  int numThreads;
  int threadMegs;
  int singleReadSize;
  String uri;

  public static void usage() {
    System.err.println("usage: RWSpeedTest dirname " + 
        "[-threads <num threads>] " +
        "[-thread-megs <thread read megabytes>] " +
        "[-uri <uri>] " + 
        "[-single-read <single read bytes>] " +
        "[-input]");
    System.err.println("    threads: number of reader threads");
    System.err.println("    thread-megs: bytes to be read per read task");
    System.err.println("    single-read: bytes to be read per read call");
    System.err.println("    uri: FileSystem URI");
    System.err.println(
        "    input: Wait for user input before starting" +
        "(Useful" +
        "to attach debugger to the process)");
  }

  /**
   * One chunk to read: the file and the byte offset where the chunk starts.
   */
  private class ReadTask {
    FileSystem fileSystem;
    FileStatus stat;
    long offset;

    public ReadTask(FileSystem fs, FileStatus s, long o) {
      fileSystem = fs;
      stat = s;
      offset = o;
    }

    public FileSystem getFileSystem() {
      return fileSystem;
    }

    public FileStatus getStat() {
     return stat;
    }

    public long getOffset() {
      return offset;
    }
  }

  /**
   * Unsynchronized task list. Only the main thread fills and splits the shared list, and each
   * Reader's own list is filled before its thread starts.
   */
  private class ReadTasks {
    ArrayList<ReadTask> tasks;

    public ReadTasks() {
      tasks = new ArrayList<ReadTask>();
    }

    public int numPending() {
      return tasks.size();
    }

    public void shuffleTasks() {
      Collections.shuffle(tasks);
    }

    public void addTask(ReadTask t) {
      tasks.add(t);
    }

    /**
     * Takes from the front and returns null when the list is empty.
     */
    public ReadTask removeTask() {
      ReadTask t = null;
      if (tasks.size() > 0) {
        t = tasks.remove(0);
      }

      return t;
    }
  }

  private class Reader implements Runnable {
    private ReadTasks rTasks;
    private int numReadMegs;
    private int singleReadSize;

    /**
     * megs is a byte count here, because run converts it to bytes before passing it.
     */
    public Reader(int megs, int sRead) {
      numReadMegs = megs;
      singleReadSize = sRead;
      rTasks = new ReadTasks();
    }

    @Override
    public void run() {
      try
      {
        // Buffer of one chunk's size; every read writes to its start.
        byte[] buf = new byte[numReadMegs];
        while (rTasks.numPending() != 0) {
          ReadTask t = rTasks.removeTask(); 
          FileSystem fs = t.getFileSystem();
          Path filePath = t.getStat().getPath();
          int toRead = numReadMegs;
          FSDataInputStream is = null;
          // A failed open ends this reader's thread, and its remaining tasks are never read.
          try {
            is = fs.open(filePath);
          } catch (Exception e) {
            e.printStackTrace();
            return;
          }
  
          // Positional reads do not move the stream position. The loop stops after a chunk's worth
          // of bytes or at a read of 0 or fewer bytes, so for a 20 MiB file with 8 MiB chunks the
          // last task reads only 4 MiB.
          for (int numRead = 0; numRead < toRead;) {
            long readOffset = numRead + t.getOffset();
            int iterRead = is.read(readOffset, buf, 0, singleReadSize); 
            if (iterRead <= 0) {
              break;
            }
            numRead += iterRead;
          }
          is.close();
        }
      }
      catch (Exception e) {
        e.printStackTrace();
      }
    }

    /**
     * Moves up to maxTasks tasks from the shared list into this reader's own list.
     */
    public void getTasks(ReadTasks allTasks, int maxTasks) {
      for (int i = 0; i < maxTasks; i++) {
        if (allTasks.numPending() == 0) {
          break;
        }

        rTasks.addTask(allTasks.removeTask());
      }
    }
  }

  public RSpeedTest(
      String dName,
      int nThreads,
      int tMegs,
      int sRead,
      String u) {

    dirName = dName;
    numThreads = nThreads;
    threadMegs = tMegs;
    singleReadSize = sRead;
    uri = u;
  }

  public void run() throws Exception {
    long sT = System.nanoTime();
    Configuration conf = new Configuration();

    System.out.println("Dir Name: " + dirName);
    System.out.println("Num Thrs: " + numThreads);
    System.out.println("Thr Megs: " + threadMegs + "M");
    System.out.println("Single Read: " + singleReadSize);
    System.out.println("URI     : " + uri);
    conf.set("fs.default.name", MAPRFS_URI);
    if (uri.equals(MAPRFS_URI)) {
      // The implementation class is registered only when uri matches this string exactly.
      conf.set("fs.maprfs.impl", "com.galvitor.fs.MapRFileSystem");
    }

    if (uri.contains("hdfs")) {
      conf.set("fs.hdfs.impl", "org.apache.hadoop.hdfs.DistributedFileSystem");
    }

    FileSystem fs = FileSystem.get(URI.create(uri), conf);
    Path p = new Path(dirName);
    FileStatus[] fileStatuses = fs.listStatus(p);
    ArrayList<Thread> readers = new ArrayList<Thread>();

    ReadTasks rTasks = new ReadTasks();
    // Converted to bytes, e.g. 8 becomes 8,388,608; this int product fits only for values below
    // 2048.
    threadMegs = threadMegs*1024*1024;
    for (int i = 0; i < fileStatuses.length; i++) {
      // Adds one task per started chunk; an empty file gets no task.
      for (long j = 0; j < fileStatuses[i].getLen(); j += threadMegs) {
        ReadTask t = new ReadTask(fs, fileStatuses[i], j);
        rTasks.addTask(t);
      }
    }
    // Shuffling mixes chunks of different files into each thread's batch.
    rTasks.shuffleTasks();
    // map tasks to threads
    int numTasksPerThread = (rTasks.numPending()/numThreads) + 1;

    // Each thread takes (pending/numThreads)+1 tasks: 10 tasks over 4 threads gives 3,3,3,1, and
    // 12 over 4 gives 4,4,4,0. Threads start as soon as they get their batch.
    for (int i = 0; i < numThreads; i++) {
      Reader r = new Reader(threadMegs, singleReadSize);
      r.getTasks(rTasks, numTasksPerThread);
      Thread t = new Thread(r);
      readers.add(t);
      t.start();
    }
    // Setup time includes listing, task building and thread starts; early threads may already be
    // reading.
    long eT = System.nanoTime();
    System.out.println("Setup time: " + (eT - sT)/(1000000) + " msecs");
    sT = System.nanoTime();

    for (int i = 0; i < numThreads; i++) {
      (readers.get(i)).join();
    }
    eT = System.nanoTime();
    System.out.println("Run time: " + (eT - sT)/(1000000) + " msecs");
  }

  public static void main(String[] args) throws Exception {

    if (args.length < 1) {
      usage();
      System.exit(1);
    }

    int ac = 0;
    int numThreads = NUM_THREADS;
    int threadMegs = THREAD_MEGS;
    int singleReadSize = SINGLE_READ_BYTES;
    String uri = MAPRFS_URI;

    // The directory comes first; options follow in any order, each value taken from the next
    // argument.
    String dirName = args[ac++];
    while (ac < args.length) {
      if (args[ac].equals("-threads")) {
        ++ac;
        numThreads = Integer.parseInt(args[ac++]);
      } else if (args[ac].equals("-thread-megs")) {
        ++ac;
        threadMegs = Integer.parseInt(args[ac++]);
      } else if (args[ac].equals("-single-read")) {
        ++ac;
        singleReadSize = Integer.parseInt(args[ac++]);
      } else if (args[ac].equals("-uri")) {
        ++ac;
        uri = args[ac++];
      } else if (args[ac++].equals("-input")) {
        Console console = System.console();
        console .readLine("Enter input:");
      } else {
        usage();
        System.exit(1);
      }
    }

    RSpeedTest test = new RSpeedTest(
        dirName,
        numThreads,
        threadMegs,
        singleReadSize,
        uri);
    test.run();
  }
}
