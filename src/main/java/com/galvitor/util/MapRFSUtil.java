package com.galvitor.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.security.PrivilegedExceptionAction;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;

import com.galvitor.fs.MapRFileSystem;

/**
 * The cluster's file system (maprfs:///) for the services of this node: one instance for the
 * process user and one per other user asked for, each opened once and kept.
 */
public class MapRFSUtil {
  private static final Log LOG = LogFactory.getLog(MapRFSUtil.class);
  static final URI ROOT = URI.create("maprfs:///");
  private static final Map<String, MapRFileSystem> byUser = new ConcurrentHashMap<>();

  private static MapRFileSystem open() throws IOException {
    MapRFileSystem fs = new MapRFileSystem();
    fs.initialize(ROOT, new Configuration());
    return fs;
  }

  /** The file system as the user this process runs as. */
  public static MapRFileSystem getMapRFileSystem() {
    return byUser.computeIfAbsent("", k -> {
      try {
        return open();
      } catch (IOException e) {
        throw new UncheckedIOException("Cannot open " + ROOT, e);
      }
    });
  }

  /** The file system as the given user. */
  public static MapRFileSystem getMapRFileSystem(String user) {
    return byUser.computeIfAbsent(user, k -> {
      try {
        return UserGroupInformation.createRemoteUser(user)
            .doAs((PrivilegedExceptionAction<MapRFileSystem>) MapRFSUtil::open);
      } catch (IOException e) {
        throw new UncheckedIOException("Cannot open " + ROOT + " as " + user, e);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new UncheckedIOException(new IOException("Interrupted opening " + ROOT, e));
      }
    });
  }

  public static boolean pathExists(String path) {
    try {
      return getMapRFileSystem().exists(new Path(path));
    } catch (IOException | UncheckedIOException e) {
      LOG.error("pathExists " + path + " failed: " + e);
      return false;
    }
  }

  /** Makes the directory (isDir) or the empty file; false if it cannot. */
  public static boolean create(String path, boolean isDir) {
    try {
      MapRFileSystem fs = getMapRFileSystem();
      if (isDir) {
        return fs.mkdirs(new Path(path));
      }
      fs.create(new Path(path), false).close();
      return true;
    } catch (IOException | UncheckedIOException e) {
      LOG.error("create " + path + " failed: " + e);
      return false;
    }
  }

  /** Removes the file or directory, with what it holds. */
  public static void delete(String path) {
    try {
      getMapRFileSystem().delete(new Path(path), true);
    } catch (IOException | UncheckedIOException e) {
      LOG.error("delete " + path + " failed: " + e);
    }
  }
}
