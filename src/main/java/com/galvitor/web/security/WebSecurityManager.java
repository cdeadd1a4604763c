package com.galvitor.web.security;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.galvitor.security.FipsLoader;

/**
 * The web security of one process (named by its --process argument): set up once per name, on
 * first use, by loading the FIPS providers when FIPS mode is on.
 */
public class WebSecurityManager {
  private static final Map<String, WebSecurityManager> managers = new ConcurrentHashMap<>();

  private final String processName;

  private WebSecurityManager(String processName) {
    this.processName = processName;
    FipsLoader.loadFipsProviders();
  }

  public static WebSecurityManager getSecurityManager(String processName) {
    return managers.computeIfAbsent(processName == null ? "" : processName, WebSecurityManager::new);
  }
}
