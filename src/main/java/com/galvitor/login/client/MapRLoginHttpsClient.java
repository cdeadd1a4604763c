/*
 * Fetches a ticket of a remote cluster from that cluster's CLDBs over https. genRemoteTicket wraps
 * the caller's ticket in a GenRemoteTicketRequest, sends it to each CLDB host in turn and reads an
 * AuthResponse back, and the first CLDB that returns a ticket wins; any failure only moves on to
 * the next host.
 */
package com.galvitor.login.client;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.log4j.Logger;

import com.galvitor.fs.proto.Security;
import com.galvitor.login.common.AuthResponse;
import com.galvitor.login.common.GenRemoteTicketRequest;
import com.galvitor.security.JNISecurity;
import com.galvitor.security.MaprHttpURL;

/**
 * The login client over https: POSTs the request as JSON to /genremoteticket of each CLDB that
 * conf/mapr-clusters.conf lists for the cluster, on the cluster's CLDB https port, until one
 * answers with a ticket.
 */
public class MapRLoginHttpsClient extends MapRLoginClient {
  private static final Logger LOG = Logger.getLogger(MapRLoginHttpsClient.class);
  /**
   * Used as both the connect and the read timeout, so one CLDB that does not respond can stall the
   * loop for about 30 seconds per phase.
   */
  static final int TIMEOUT_MS = 30000;

  public MapRLoginHttpsClient() {
  }

  @Override
  public Security.TicketAndKey genRemoteTicket(String remoteCluster, String ticketAndKeyString) {
    GenRemoteTicketRequest req = new GenRemoteTicketRequest();
    req.setTicketAndKeyString(ticketAndKeyString);
    int port = JNISecurity.GetCldbHttpsPort(remoteCluster);
    for (String hostPort : JNISecurity.GetCldbHosts(remoteCluster)) {
      // Cuts at the last colon, so "cldb1:7222" becomes "cldb1", because the port comes from
      // GetCldbHttpsPort instead; an entry with no colon is used as is.
      String host = hostPort.contains(":") ? hostPort.substring(0, hostPort.lastIndexOf(':')) : hostPort;
      try {
        URL url = new URL("https", host, port, "/genremoteticket");
        HttpURLConnection c = (HttpURLConnection) MaprHttpURL.openConnection(url);
        c.setConnectTimeout(TIMEOUT_MS);
        c.setReadTimeout(TIMEOUT_MS);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
          out.write(GenRemoteTicketRequest.toJSON(req).getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 200) {
          LOG.error("genRemoteTicket: " + url + " answered " + c.getResponseCode());
          continue;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
          in.transferTo(body);
        }
        AuthResponse resp = AuthResponse.fromJSON(body.toString("UTF-8"));
        // A 200 reply can still be a refusal: a nonzero status or a missing ticket sends the loop
        // on to the next CLDB.
        if (resp.getStatus() != 0 || resp.getTicketAndKeyString() == null) {
          LOG.error("genRemoteTicket: " + url + " refused: " + resp.getError());
          continue;
        }
        // Bad base64, or bytes that do not parse as a TicketAndKey, throw here, are caught below
        // and count as this host failing.
        return Security.TicketAndKey.parseFrom(Base64.getDecoder().decode(resp.getTicketAndKeyString()));
      } catch (Exception e) {
        LOG.error("genRemoteTicket: CLDB " + hostPort + " of " + remoteCluster + " failed: " + e);
      }
    }
    // Reached when the host list is empty or when every CLDB failed or refused.
    return null;
  }
}
