/*
 * Holds a ticket-and-key string and a requested duration in seconds for renewal, and converts them
 * to and from JSON. toJSON serializes the two fields with the shared mapper and inserts a "class"
 * entry naming this type ahead of them. fromJSON reads that entry from a parsed tree and either
 * returns a blank request or binds the fields from the same text.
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

public class RenewRequest {

  private static final Logger LOG = Logger.getLogger(RenewRequest.class);

  private String ticketAndKeyString;
  private Long ticketDurInSecs;

  /**
   * Ignoring unknown properties lets fromJSON bind text that still carries the "class" key toJSON
   * added.
   */
  private static final ObjectMapper mapper = new ObjectMapper()
          .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
          .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

  public RenewRequest() {
  }

  public String getTicketAndKeyString() {
    return ticketAndKeyString;
  }

  public void setTicketAndKeyString(String ticketAndKeyString) {
    this.ticketAndKeyString = ticketAndKeyString;
  }

  public Long getTicketDurInSecs() {
    return ticketDurInSecs;
  }

  public void setTicketDurInSecs(Long ticketDurInSecs) {
    this.ticketDurInSecs = ticketDurInSecs;
  }

  public String toString() {
    // Omits the duration from the printed text.
    return "ticketAndKeyString: " + ((ticketAndKeyString == null) ? "null" : ticketAndKeyString);
  }

  public static String toJSON(RenewRequest request) throws JsonProcessingException {
    String s = mapper.writeValueAsString(request);
    // Example: {"ticketAndKeyString":"k","ticketDurInSecs":60} becomes
    // {"class":"com.galvitor.login.common.RenewRequest","ticketAndKeyString":"k","ticketDurInSecs":60}.
    String s1 = s.substring(1, s.length()-1);
    String s2 = "{\"class\":\""+RenewRequest.class.getName()+"\","+s1+"}";
    return (new String(s2));
  }

  /**
   * If "class" is missing the text is bound anyway; if it names another type, such as
   * AuthResponse, a new empty request is returned instead of an error.
   */
  public static RenewRequest fromJSON(String json) throws IOException {
    RenewRequest req = null;
    JsonNode jarray = mapper.readValue(json, JsonNode.class);
    JsonNode classNode = jarray.get("class");
    if (classNode != null) {
      String className = classNode.asText();
      if (!className.equals(RenewRequest.class.getName())) {
        LOG.debug("Error: Invalid class " + className + ", cannot be cast to " + RenewRequest.class.getName());
        req = new RenewRequest();
        return req;
      }
    }
    req = mapper.readValue(json, RenewRequest.class);
    return req;
  }
}
