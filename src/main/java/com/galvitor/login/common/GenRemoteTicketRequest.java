/*
 * Holds the one value a GenRemoteTicketRequest carries and converts it to and from the tagged JSON
 * that MapRLoginHttpsClient posts. One static mapper, set to read fields directly and to skip
 * unknown members, serves both directions.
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
 * Asks a CLDB for a temporary ticket of its own cluster, given a ticket of the asking cluster.
 * toJSON tags the output with this class name, and fromJSON gives back an empty object for any
 * other tag.
 */
public class GenRemoteTicketRequest {

  private static final Logger LOG = Logger.getLogger(GenRemoteTicketRequest.class);

  private String ticketAndKeyString;

  /**
   * Field visibility ANY lets Jackson read and write the private field directly, and ignoring
   * unknown properties lets the "class" member pass through readValue in fromJSON.
   */
  private static final ObjectMapper mapper = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
      .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

  public GenRemoteTicketRequest() {
  }

  public String getTicketAndKeyString() {
    return ticketAndKeyString;
  }

  public void setTicketAndKeyString(String ticketAndKeyString) {
    this.ticketAndKeyString = ticketAndKeyString;
  }

  public String toString() {
    return "ticketAndKeyString: " + ((ticketAndKeyString == null) ? "null" : ticketAndKeyString);
  }

  public static String toJSON(GenRemoteTicketRequest request) throws JsonProcessingException {
    String s = mapper.writeValueAsString(request);
    // Drops the outer braces so the members can be re-wrapped after the tag, e.g.
    // {"ticketAndKeyString":"abc"} becomes
    // {"class":"com.galvitor.login.common.GenRemoteTicketRequest","ticketAndKeyString":"abc"}.
    String s1 = s.substring(1, s.length()-1);
    String s2 = "{\"class\":\""+GenRemoteTicketRequest.class.getName()+"\","+s1+"}";
    return (new String(s2));
  }

  public static GenRemoteTicketRequest fromJSON(String json) throws IOException {
    GenRemoteTicketRequest req = null;
    JsonNode jarray = mapper.readValue(json, JsonNode.class);
    JsonNode classNode = jarray.get("class");
    // JSON with no class member skips this check and is bound as this type.
    if (classNode != null) {
      String className = classNode.asText();
      if (!className.equals(GenRemoteTicketRequest.class.getName())) {
        LOG.debug("Error: Invalid class " + className + ", cannot be cast to " + GenRemoteTicketRequest.class.getName());
        req = new GenRemoteTicketRequest();
        return req;
      }
    }
    // Parses the same text a second time, now into the object, with the tag ignored as an unknown
    // property.
    req = mapper.readValue(json, GenRemoteTicketRequest.class);
    return req;
  }
}
