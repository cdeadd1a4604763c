/*
 * Holds one MapRFileSystem, one MapRAdmin and one Configuration for the JVM, each built on first
 * use by a synchronized getter, plus a randomly named test root under /tmp chosen at class load.
 * The root directory is created on demand, and IOExceptions from that step are wrapped in
 * RuntimeException.
 */
package com.galvitor.fs;

import com.galvitor.fs.tables.MapRAdmin;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Random;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;

public class FSTests {
	private static Random rand = new Random(System.currentTimeMillis());
  private static Path TEST_ROOT = new Path("/tmp", "test-" + Math.abs(rand.nextInt()));
  private static volatile MapRFileSystem maprfs_;
  private static volatile MapRAdmin maprAdmin_;
  private static volatile Configuration conf_;

  public static synchronized MapRFileSystem maprfs()
    throws IOException {
    // The new fs is stored only after initialize succeeds, so a failure leaves maprfs_ null and
    // the next call tries again.
    if (maprfs_ == null) {
      try {
        MapRFileSystem fs = new MapRFileSystem();
        fs.initialize(new URI("maprfs:///"), getConf());
        maprfs_ = fs;
      } catch (IOException | URISyntaxException e) {
        // URISyntaxException is wrapped so callers deal with IOException alone.
        throw e instanceof IOException ? (IOException)e : new IOException(e);
      }
    }
    return maprfs_;
  }

  public static synchronized MapRAdmin mapradmin()
    throws IOException {
    if (maprAdmin_ == null) {
      // Calling maprfs() here takes the same class lock again, which Java allows because the lock
      // is reentrant.
      maprAdmin_ = new MapRAdmin(maprfs());
    }
    return maprAdmin_;
  }

  public static synchronized Configuration getConf() {
    if (conf_ == null) {
      conf_ = new Configuration();
    }
    return conf_;
  }

  public static Path getTestRoot() {
    try {
      if (!maprfs().exists(TEST_ROOT)) {
        maprfs().mkdirs(TEST_ROOT);
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return TEST_ROOT;
  }

  public static Path getTestRoot(String clusterPrefix) {
    // mergePaths appends TEST_ROOT under the prefix, for example "/mapr/c1" and "/tmp/test-42"
    // give "/mapr/c1/tmp/test-42".
    Path test_root = Path.mergePaths(new Path(clusterPrefix), TEST_ROOT);
      try {
      if (!maprfs().exists(test_root)) {
        maprfs().mkdirs(test_root);
      }
    } catch (IOException e) {
      throw new RuntimeException(e);
    }
    return test_root;
  }
}
