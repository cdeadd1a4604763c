/*
 * Carries the result of an authentication exchange (a status code, error text, a ticket-and-key
 * string and a token) and converts it to and from JSON. toJSON serializes the fields through a
 * shared Jackson mapper and splices a leading "class" entry naming this type into the output.
 * fromJSON parses the text once as a tree to check that entry, then parses the same text again
 * into an object. The mapper reads and writes fields directly, so renaming a field changes its
 * JSON key.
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
 * Authentication response JSON Wrapper.
 */
public class AuthResponse {

  private static final Logger LOG = Logger.getLogger(AuthResponse.class);

  private int status = 0;
  private String error;
  private String ticketAndKeyString;
  private String token;

  /**
   * Shared by both conversions; unknown keys, including the added "class" entry, are ignored on
   * reading, and fields are used whatever their visibility.
   */
  private static final ObjectMapper mapper =
      new ObjectMapper()
          .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
          .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public String getError() {
    return error;
  }

  public void setError(String error) {
    this.error = error;
  }

  public String getTicketAndKeyString() {
    return ticketAndKeyString;
  }

  public void setTicketAndKeyString(String ticketAndKeyString) {
    this.ticketAndKeyString = ticketAndKeyString;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public String toString() {
    return "status: " + status + ", error: " + error + ", ticketAndKeyString: "
        + ((ticketAndKeyString == null) ? "null" : ticketAndKeyString);
  }

  public static String toJSON(AuthResponse response) throws JsonProcessingException {
    String s = mapper.writeValueAsString(response);
    // Drops the outer braces so the "class" entry can go first, e.g. {"status":0,...} becomes
    // {"class":"com.galvitor.login.common.AuthResponse","status":0,...}.
    String s1 = s.substring(1, s.length()-1);
    String s2 = "{\"class\":\""+AuthResponse.class.getName()+"\","+s1+"}";
    return (new String(s2));
  }

  /**
   * A "class" value naming another type yields an empty response with status 0 and null strings
   * instead of an exception, while a missing "class" entry is accepted; malformed JSON throws
   * IOException from the first parse.
   */
  public static AuthResponse fromJSON(String json) throws IOException {
    AuthResponse resp = null;
    JsonNode jarray = mapper.readValue(json, JsonNode.class);
    JsonNode classNode = jarray.get("class");
    if (classNode != null) {
      String className = classNode.asText();
      if (!className.equals(AuthResponse.class.getName())) {
        LOG.debug("Error: Invalid class " + className + ", cannot be cast to " + AuthResponse.class.getName());
        resp = new AuthResponse();
        return resp;
      }
    }
    resp = mapper.readValue(json, AuthResponse.class);
    return resp;
  }

}
