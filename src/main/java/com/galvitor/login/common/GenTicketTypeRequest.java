/*
 * Collects the parameters of a ticket-generation request: an existing ticket-and-key string,
 * duration and renewal periods in seconds, a target user name, a ticket type, and integer lists of
 * ips, uids and gids. It converts to and from JSON in the same way as the other request and
 * response types. toJSON serializes the fields through a shared Jackson mapper and prepends a
 * "class" entry naming this type. fromJSON checks that entry before binding, and unset fields stay
 * null and are written as JSON null.
 */
package com.galvitor.login.common;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

public class GenTicketTypeRequest {

  public static enum TicketType {
    SERVICE,
    CROSSCLUSTER,
    SERVICEWITHIMPERSONATION,
    DEFAULT,
    TENANT,
    SERVICEWITHIMPERSONATIONANDTICKET
  }

  private static final Logger LOG =
    Logger.getLogger(GenTicketTypeRequest.class);

  private String ticketAndKeyString;
  /**
   * Boxed so that an unset period stays null rather than 0; the mapper writes it as either a JSON
   * number or null.
   */
  private Long ticketDurInSecs;
  private Long ticketRenewInSecs;

  private String targetUserName;
  /**
   * Jackson writes this as the constant's name, e.g. "TENANT"; an unrecognised name in the input
   * makes fromJSON throw.
   */
  private TicketType ticketType;
  private List<Integer> ips;
  private List<Integer> uids;
  private List<Integer> gids;


  /**
   * Fields are read and written directly, regardless of their visibility.
   */
  private static final ObjectMapper mapper = new ObjectMapper()
      .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
      .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

  public GenTicketTypeRequest() {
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

  public Long getTicketRenewInSecs() {
    return ticketRenewInSecs;
  }

  public void setTicketRenewInSecs(Long ticketRenewInSecs) {
    this.ticketRenewInSecs = ticketRenewInSecs;
  }

  public String getTargetUserName() {
    return targetUserName;
  }

  public void setTargetUserName(String targetUserName) {
    this.targetUserName = targetUserName;
  }

  public TicketType getTicketType() {
    return ticketType;
  }

  public void setTicketType(TicketType ticketType) {
    this.ticketType = ticketType;
  }

  public List<Integer> getIps() {
    return ips;
  }

  public void setIps(List<Integer> ips) {
    this.ips = ips;
  }

  public List<Integer> getUids() {
    return uids;
  }

  public void setUids(List<Integer> uids) {
    this.uids = uids;
  }

  public List<Integer> getGids() {
    return gids;
  }

  public void setGids(List<Integer> gids) {
    this.gids = gids;
  }

  /**
   * Shows only the ticket-and-key string and leaves every other field out.
   */
  public String toString() {
    return "ticketAndKeyString: " + ((ticketAndKeyString == null) ? "null" : ticketAndKeyString);
  }

  public static String toJSON(GenTicketTypeRequest request) throws JsonProcessingException {
    String s = mapper.writeValueAsString(request);
    String s1 = s.substring(1, s.length()-1);
    String s2 = "{\"class\":\""+GenTicketTypeRequest.class.getName()+"\","+s1+"}";
    return (new String(s2));
  }

  /**
   * Returns a blank request when "class" names another type, accepts JSON with no "class" entry,
   * and ignores any other unknown keys.
   */
  public static GenTicketTypeRequest fromJSON(String json) throws IOException {
    GenTicketTypeRequest req = null;
    JsonNode jarray = mapper.readValue(json, JsonNode.class);
    JsonNode classNode = jarray.get("class");
    if (classNode != null) {
      String className = classNode.asText();
      if (!className.equals(GenTicketTypeRequest.class.getName())) {
        LOG.debug("Error: Invalid class " + className + ", cannot be cast to " + GenTicketTypeRequest.class.getName());
        req = new GenTicketTypeRequest();
        return req;
      }
    }
    req = mapper.readValue(json, GenTicketTypeRequest.class);
    return req;
  }

}
