/*
 * Wraps a token and an optional ticket duration in seconds for sending as JSON. toJSON serializes
 * both fields with the shared mapper and splices in a leading "class" entry naming this type.
 * fromJSON reads the text as a tree first and returns an empty request if "class" names a
 * different type; otherwise it binds the fields.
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

public class KerberosAuthRequest {

  private static final Logger LOG = Logger.getLogger(KerberosAuthRequest.class);

  private String token;
  /**
   * Stays null until set, and is then written as JSON null.
   */
  private Long ticketDurInSecs;

  private static final ObjectMapper mapper = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
      .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

  public KerberosAuthRequest() {
  }

  /**
   * Leaves the duration null, so it serializes as "ticketDurInSecs":null.
   */
  public KerberosAuthRequest(String token) {
    this.token = token;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public Long getTicketDurInSecs() {
    return ticketDurInSecs;
  }

  public void setTicketDurInSecs(Long ticketDurInSecs) {
    this.ticketDurInSecs = ticketDurInSecs;
  }

  /**
   * Includes only the token and leaves out the duration.
   */
  public String toString() {
    return "krb token: " + token;
  }

  public static String toJSON(KerberosAuthRequest req) throws JsonProcessingException {
    String s = mapper.writeValueAsString(req);
    String s1 = s.substring(1, s.length()-1);
    String s2 = "{\"class\":\""+KerberosAuthRequest.class.getName()+"\","+s1+"}";
    return (new String(s2));
  }

  /**
   * Each call parses the input twice: once as a tree to inspect "class", and again to bind the
   * fields, where the mapper skips that key as unknown.
   */
  public static KerberosAuthRequest fromJSON(String json) throws IOException {
    KerberosAuthRequest req = null;
    JsonNode jarray = mapper.readValue(json, JsonNode.class);
    JsonNode classNode = jarray.get("class");
    if (classNode != null) {
      String className = classNode.asText();
      if (!className.equals(KerberosAuthRequest.class.getName())) {
        LOG.debug("Error: Invalid class " + className + ", cannot be cast to " + KerberosAuthRequest.class.getName());
        req = new KerberosAuthRequest();
        return req;
      }
    }
    req = mapper.readValue(json, KerberosAuthRequest.class);
    return req;
  }

}
