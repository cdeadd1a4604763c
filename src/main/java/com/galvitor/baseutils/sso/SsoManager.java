package com.galvitor.baseutils.sso;

import com.galvitor.fs.cldb.SsoConfiguration;

/**
 * The cluster's SSO settings as seen by the services that run inside the CLDB process (the S3
 * identity service): the provider type, the client credentials and a validator for its tokens.
 * They are those the CLDB holds (SsoConfiguration).
 */
public class SsoManager {
  private static final SsoManager instance = new SsoManager();

  private SsoManager() {
  }

  public static SsoManager getInstance() {
    return instance;
  }

  public String getSsoProvider() {
    return SsoConfiguration.getInstance().getType();
  }

  public String getClientID() {
    return SsoConfiguration.getInstance().getClientId();
  }

  public String getClientSecret() {
    return SsoConfiguration.getInstance().getClientSecret();
  }

  /** Null when no supported provider is configured. */
  public JwtValidator getValidator() {
    return SsoConfiguration.getInstance().getValidator();
  }
}
