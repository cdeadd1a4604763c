package com.galvitor.security;

import java.security.Provider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Puts the FIPS providers (BCFIPS and its JSSE provider) first in the JCA list when FIPS mode is
 * on. They come from the BouncyCastle FIPS jars; without those on the classpath FIPS mode fails.
 */
public class FipsLoader {
  private static final Logger LOG = LogManager.getLogger(FipsLoader.class);
  private static final String BCFIPS = "org.bouncycastle.jcajce.provider.BouncyCastleFipsProvider";
  private static final String BCJSSE = "org.bouncycastle.jsse.provider.BouncyCastleJsseProvider";

  public static synchronized void loadFipsProviders() {
    if (!SecurityConf.isFipsEnabled()) {
      return;
    }
    if (java.security.Security.getProvider("BCFIPS") != null) {
      return;
    }
    try {
      Provider fips = (Provider) Class.forName(BCFIPS).getDeclaredConstructor().newInstance();
      java.security.Security.insertProviderAt(fips, 1);
      Provider jsse = (Provider) Class.forName(BCJSSE).getConstructor(boolean.class, Provider.class).newInstance(true, fips);
      java.security.Security.insertProviderAt(jsse, 2);
      LOG.info("FIPS providers loaded");
    } catch (ReflectiveOperationException | LinkageError e) {
      throw new IllegalStateException("FIPS mode is on but the FIPS providers cannot be loaded", e);
    }
  }
}
