package com.galvitor.baseutils.sso.providers.okta;

import com.galvitor.baseutils.sso.JwtValidator;

/**
 * Tokens of an Okta authorization server; the user name is the subject (the user's login).
 */
public class OktaJwtValidator extends JwtValidator {
  public OktaJwtValidator(String issuer) {
    super(issuer);
  }

  @Override
  protected String userNameClaim() {
    return "sub";
  }
}
