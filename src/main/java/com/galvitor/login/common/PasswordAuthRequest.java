/*
 * Carries a user name, a password and an optional ticket duration in seconds, and converts them to
 * and from JSON. toJSON writes every field, the password included, through the shared mapper and
 * prepends a "class" entry naming this type. fromJSON checks that entry on a parsed tree; when it
 * matches or is absent, it binds the fields from the same text.
 */
package com.galvitor.login.common;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Password request JSON Wrapper.
 */
public class PasswordAuthRequest {

  private static final Logger LOG =
      Logger.getLogger(PasswordAuthRequest.class);

  private String userName;
  private String passWord;
  private Long ticketDurInSecs;

  /**
   * Because field access ignores visibility, the private passWord field is serialized under the
   * key "passWord".
   */
  private static final ObjectMapper mapper = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
      .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

  public String getUserName() {
    return userName;
  }

  public String getPassWord() {
    return passWord;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public void setPassWord(String passWord) {
    this.passWord = passWord;
  }

  public Long getTicketDurInSecs() {
    return ticketDurInSecs;
  }

  public void setTicketDurInSecs(Long ticketDurInSecs) {
    this.ticketDurInSecs = ticketDurInSecs;
  }

  /**
   * Masks the password with a fixed placeholder whatever its value or length, even when it is
   * null.
   */
  public String toString() {
    return "user: " + userName + ", password: xxxxxx";
  }

  public static String toJSON(PasswordAuthRequest req) throws JsonProcessingException {
    String s = mapper.writeValueAsString(req);
    String s1 = s.substring(1, s.length()-1);
    String s2 = "{\"class\":\""+PasswordAuthRequest.class.getName()+"\","+s1+"}";
    return (new String(s2));
  }

  /**
   * A mismatched "class" value yields a request whose user name, password and duration are all
   * null, logged only at debug level; an absent "class" entry is accepted.
   */
  public static PasswordAuthRequest fromJSON(String json) throws IOException {
    JsonNode jarray = mapper.readValue(json, JsonNode.class);
    JsonNode classNode = jarray.get("class");
    PasswordAuthRequest req = null;
    if (classNode != null) {
      String className = classNode.asText();
      if (!className.equals(PasswordAuthRequest.class.getName())) {
        LOG.debug("Error: Invalid class " + className + ", cannot be cast to " + PasswordAuthRequest.class.getName());
        req = new PasswordAuthRequest();
        return req;
      }
    }
    req = mapper.readValue(json, PasswordAuthRequest.class);
    return req;
  }

}
