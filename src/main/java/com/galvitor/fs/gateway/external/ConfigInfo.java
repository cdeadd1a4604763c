package com.galvitor.fs.gateway.external;

import java.net.URLClassLoader;

/**
 * A sink jar path's class loader and the sink class it loaded.
 */
class ConfigInfo {
  private final URLClassLoader classLoader;
  private final Class<?> sinkClass;

  ConfigInfo(URLClassLoader classLoader, Class<?> sinkClass) {
    this.classLoader = classLoader;
    this.sinkClass = sinkClass;
  }

  URLClassLoader getClassLoader() {
    return classLoader;
  }

  Class<?> getSinkClass() {
    return sinkClass;
  }
}
