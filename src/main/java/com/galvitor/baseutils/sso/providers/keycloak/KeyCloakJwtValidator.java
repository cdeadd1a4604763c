package com.galvitor.baseutils.sso.providers.keycloak;

import com.galvitor.baseutils.sso.JwtValidator;

/**
 * Tokens of a Keycloak realm (issuer https://host/realms/<realm>); the user name is the
 * preferred_username claim.
 */
public class KeyCloakJwtValidator extends JwtValidator {
  public KeyCloakJwtValidator(String issuer) {
    super(issuer);
  }

  @Override
  protected String userNameClaim() {
    return "preferred_username";
  }
}
