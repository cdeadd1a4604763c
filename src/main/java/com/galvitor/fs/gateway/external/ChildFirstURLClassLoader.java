package com.galvitor.fs.gateway.external;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Looks in its own jars before the parent, so a sink's jars can carry their own library versions.
 * JDK classes and the gateway's sink interfaces always come from the parent, so a loaded sink
 * still casts to them.
 */
class ChildFirstURLClassLoader extends URLClassLoader {
  private static final String[] PARENT_FIRST = {
    "java.", "javax.", "jdk.", "sun.", "com.galvitor.fs.gateway.external."
  };

  ChildFirstURLClassLoader(URL[] urls, ClassLoader parent) {
    super(urls, parent);
  }

  private static boolean parentFirst(String name) {
    for (String p : PARENT_FIRST) {
      if (name.startsWith(p)) {
        return true;
      }
    }
    return false;
  }

  @Override
  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    synchronized (getClassLoadingLock(name)) {
      Class<?> c = findLoadedClass(name);
      if (c == null && !parentFirst(name)) {
        try {
          c = findClass(name);
        } catch (ClassNotFoundException e) {
          // not in the sink's jars
        }
      }
      if (c == null) {
        c = super.loadClass(name, false);
      }
      if (resolve) {
        resolveClass(c);
      }
      return c;
    }
  }

  @Override
  public URL getResource(String name) {
    URL url = findResource(name);
    return url != null ? url : super.getResource(name);
  }

  @Override
  public InputStream getResourceAsStream(String name) {
    URL url = getResource(name);
    try {
      return url == null ? null : url.openStream();
    } catch (IOException e) {
      return null;
    }
  }
}
