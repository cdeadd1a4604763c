/*
 * Builds and caches one class loader per jar path string, so that external sink classes can be
 * loaded from jars kept on the Hadoop file system. On the first request for a path, it prepares a
 * per-user local cache directory and copies each listed remote jar there when the local copy is
 * missing or older. It then builds a URL loader over the jars of an optional local directory,
 * followed by the cached copies. Later requests for the same path reuse that loader, and loadClass
 * is synchronized so the shared HashMap is guarded.
 */
package com.galvitor.fs.gateway.external;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;

public class GatewayClassLoader {
	final static Log LOG = LogFactory.getLog(GatewayClassLoader.class);
	/**
	 * Maps the exact jar path string given to loadClass to its loader and first loaded class;
	 * reads and writes happen only inside the synchronized loadClass.
	 */
	Map<String, ConfigInfo> configFileCache;
	Configuration conf;
	FileSystem fs;
	ClassLoader parentClassLoader;
  private String localJarDir = null;

	/**
	 * Failures are only logged, so if FileSystem.get throws, the cache map and parent loader stay
	 * null.
	 */
	public GatewayClassLoader(ClassLoader parentClassLoader) {
		try {
			conf = new Configuration();
			fs = FileSystem.get(conf);
			configFileCache = new HashMap<String, ConfigInfo>();
			this.parentClassLoader = parentClassLoader;
		}catch(Exception e) {
			LOG.error("Error loading the gatewayClassLoader Class",e);
		}
	}

  public void setLocalPath(String path){
    localJarDir = path;
  }

  /**
   * Ensures the path is a real directory, not a symlink, owned by the account named by user.name,
   * and limits it to owner access. A plain file at the path is deleted first. Anything else that
   * fails the check throws IOException, and setting POSIX permissions throws on file systems
   * without POSIX attributes.
   */
  void createLocalCache(String localCacheDir) throws Exception {
    File dir = new File(localCacheDir);
    if(dir.exists()) {
      if(dir.isFile()) {
        dir.delete();
      }
    }
    if(!dir.exists()) {
      dir.mkdirs();
    }
    if(!Files.isDirectory(dir.toPath(), LinkOption.NOFOLLOW_LINKS) ||
      !Files.getOwner(dir.toPath(), LinkOption.NOFOLLOW_LINKS).getName()
        .equals(System.getProperty("user.name"))) {
      throw new IOException("Local cache directory " + localCacheDir +
        " is not a directory owned by the current user");
    }
    Files.setPosixFilePermissions(dir.toPath(),
      PosixFilePermissions.fromString("rwx------"));
  }

  /**
   * Copies only when the local file is absent or the remote modification time is later: remote
   * 2000 ms against local 1500 ms copies, while remote 1500 against local 2000 keeps the local
   * file. The false argument keeps the remote source.
   */
  void localizeJar(FileStatus mfsStatus, File localFile) throws Exception {
    if(!localFile.exists() ||
      mfsStatus.getModificationTime() > localFile.lastModified()) {
      fs.copyToLocalFile(false, mfsStatus.getPath(),
        new Path(localFile.getPath()));
      LOG.debug("Copying Jar " + mfsStatus.getPath() +
        " to " + localFile.getPath());
    }
  }

	/**
	 * The cache key is the jar path string alone, so a later call with the same path loads the
	 * class it names through the class loader cached for that path.
	 */
	public synchronized Class<?> loadClass(String sinkJarPath,
      String sinkClassName) throws Exception {
		try {
			ConfigInfo info = configFileCache.get(sinkJarPath);
			// A cached loader answers every later request for this exact path string, whatever
			// class name is asked for.
			if(info != null) {
				return info.getClassLoader().loadClass(sinkClassName);
			}

      // One cache directory per user, named from the user.name property.
      String localCacheDir = "/tmp/gateway-" + System.getProperty("user.name");
      // create a new one
			LOG.debug("Creating a new sink class loader for "+sinkJarPath + ":" +
        sinkClassName);

			// HashMap accepts the null lookup above, so a null path reaches this check and fails
			// here.
			if(sinkJarPath == null) {
				throw new Exception("External sink jar paths not provided");
			}

      createLocalCache(localCacheDir);
      // Entries are colon separated, so "/a/x.jar:/b" yields "/a/x.jar" and "/b".
      String[] sinkJars = sinkJarPath.split(":");
			List<URL> urls = new ArrayList<URL>();

      // Jars sitting directly in the local directory come ahead of the remote ones on the loader's
      // path; a null setting or a missing directory adds none.
      if(localJarDir != null) {
        File localJarPath = new File(localJarDir);
        if(localJarPath.exists()) {
          for(File f : localJarPath.listFiles()) {
            if(f.isFile() && f.getName().endsWith(".jar")) {
              LOG.debug("Adding default jar " + f.getAbsolutePath() +
                " to new class path");
              urls.add(f.toURI().toURL());
            }
          }
        }
      }
			for (int i=0; i<sinkJars.length; i++) {
        Path sPath = new Path(sinkJars[i]);
        // Entries that don't exist are skipped without error, and a directory contributes only its
        // direct .jar children, not nested ones.
        if(fs.exists(sPath)) {
			    FileStatus status = fs.getFileStatus(sPath);
          if(status.isFile() && status.getPath().getName().endsWith(".jar")) {
            // Local copies are named by file name alone inside the cache directory.
            File dstFilePath = new File(localCacheDir, status.getPath().getName());
            localizeJar(status, dstFilePath);
            urls.add(dstFilePath.toURI().toURL());
          } else if(status.isDirectory()) {
            FileStatus[] statuses = fs.listStatus(sPath);
            for (FileStatus st : statuses) {
              if(st.isFile() && st.getPath().getName().endsWith(".jar")) {
                File dstFilePath = new File(localCacheDir, st.getPath().getName());
                localizeJar(st, dstFilePath);
                urls.add(dstFilePath.toURI().toURL());
              }
            }
          }
        }
			}

			URL urlArray[] = new URL[urls.size()];
      urls.toArray(urlArray);
			URLClassLoader newClassLoader = new ChildFirstURLClassLoader(urlArray,
        parentClassLoader);

			Class<?> sinkClassObj = null;
      // On failure the new loader is closed and nothing is cached, so a retry builds a fresh one.
      try {
        sinkClassObj = newClassLoader.loadClass(sinkClassName);
      } catch(Throwable t) {
        newClassLoader.close();
        throw t;
      }

			ConfigInfo newInfo = new ConfigInfo(newClassLoader, sinkClassObj);
			configFileCache.put(sinkJarPath, newInfo);

			return newInfo.getSinkClass();

		} catch(Throwable t) {
			// Every failure, errors included, reaches the caller as an IOException with the cause
			// attached.
			LOG.error("Got an error while creating a class loader", t);
			throw new IOException("Got an error while creating a class loader",
        t);
		}
	}
}
