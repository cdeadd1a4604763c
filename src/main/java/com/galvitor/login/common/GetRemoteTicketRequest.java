/*
 * Holds the caller's ticket and key string and the name of the remote cluster, and converts them
 * to and from tagged JSON. Both directions use one private static mapper that reads fields
 * directly and skips unknown members, so the "class" tag is ignored when binding.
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
 * Asks the local CLDB for a ticket of a remote cluster, given the caller's ticket and key.
 * toJSON tags the output with this class name, and fromJSON gives back an empty object for any
 * other tag.
 */
public class GetRemoteTicketRequest {

  private static final Logger LOG = Logger.getLogger(GetRemoteTicketRequest.class);

  private String ticketAndKeyString;
  private String remoteCluster;

  /**
   * Without FIELD visibility ANY the private fields would be reached only through the public
   * getters and setters; with it, Jackson reads and writes them directly.
   */
  private static final ObjectMapper mapper = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
      .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

  public GetRemoteTicketRequest() {
  }

  public String getTicketAndKeyString() {
    return ticketAndKeyString;
  }

  public void setTicketAndKeyString(String ticketAndKeyString) {
    this.ticketAndKeyString = ticketAndKeyString;
  }

  public String getRemoteCluster() {
    return remoteCluster;
  }

  public void setRemoteCluster(String remoteCluster) {
    this.remoteCluster = remoteCluster;
  }

  public String toString() {
    return "ticketAndKeyString: " + ((ticketAndKeyString == null) ? "null" : ticketAndKeyString);
  }

  public static String toJSON(GetRemoteTicketRequest request) throws JsonProcessingException {
    String s = mapper.writeValueAsString(request);
    // Strips the braces of Jackson's object output so the class member can go first. With both
    // fields null, both still appear after the tag with null values, since the mapper keeps nulls
    // by default.
    String s1 = s.substring(1, s.length()-1);
    String s2 = "{\"class\":\""+GetRemoteTicketRequest.class.getName()+"\","+s1+"}";
    return (new String(s2));
  }

  public static GetRemoteTicketRequest fromJSON(String json) throws IOException {
    GetRemoteTicketRequest req = null;
    JsonNode jarray = mapper.readValue(json, JsonNode.class);
    // The tree is read only to check the tag. A tag naming another class yields a request whose
    // fields are both null, and this is logged only at debug level.
    JsonNode classNode = jarray.get("class");
    if (classNode != null) {
      String className = classNode.asText();
      if (!className.equals(GetRemoteTicketRequest.class.getName())) {
        LOG.debug("Error: Invalid class " + className + ", cannot be cast to " + GetRemoteTicketRequest.class.getName());
        req = new GetRemoteTicketRequest();
        return req;
      }
    }
    // Second parse of the same text, this time into the object.
    req = mapper.readValue(json, GetRemoteTicketRequest.class);
    return req;
  }
}
