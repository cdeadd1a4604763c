/*
 * Authenticates HTTP POST requests and issues cluster tickets in reply. The caller can prove
 * identity with a password, a Kerberos SPNEGO token, an SSO JWT or a ticket it already holds.
 * doPost reads the whole body, picks a handler by the exact request URI, and sends back a JSON
 * AuthResponse, or a base64 protobuf GetJwtTicketResponse on the token path. Most handlers reach
 * the generateNewTicket overloads, which resolve uid and gids, clamp durations against
 * configuration and MAX_TICKET_LIFE, and call the security library. One AuditRecord per request
 * passes through the handler and is logged afterwards; the server Kerberos login is shared state
 * created lazily under the servlet lock.
 */
package com.galvitor.fs.cldb.http.login;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.galvitor.baseutils.JVMProperties;
import com.galvitor.baseutils.audit.AuditRecord;
import com.galvitor.baseutils.audit.AuditRecordLogger;
import com.galvitor.baseutils.audit.KeyValue;
import com.galvitor.baseutils.sso.JwtValidator;
import com.galvitor.baseutils.sso.roles.SSORoleTranslator;
import com.galvitor.fs.cldb.CLDBServer;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.Cluster;
import com.galvitor.fs.cldb.SsoConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.cldb.table.Table;
import com.galvitor.fs.proto.Security;
import com.galvitor.login.PasswordAuthentication;
import com.galvitor.login.client.MapRLoginClient;
import com.galvitor.login.client.MapRLoginHttpsClient;
import com.galvitor.login.common.AuthResponse;
import com.galvitor.login.common.GenRemoteTicketRequest;
import com.galvitor.login.common.GenTicketTypeRequest;
import com.galvitor.login.common.GetRemoteTicketRequest;
import com.galvitor.login.common.KerberosAuthRequest;
import com.galvitor.login.common.PasswordAuthRequest;
import com.galvitor.login.common.RenewRequest;
import com.galvitor.login.common.TicketOptionalParams;
import com.galvitor.security.MutableInt;
import com.galvitor.security.UnixUserGroupHelper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.security.HadoopKerberosName;
import org.apache.hadoop.security.authentication.util.KerberosName;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.Oid;

/**
 * Handle post of JSON with user name password to get a ticket
 */
public class MapRLoginServlet extends HttpServlet {

  // Kerberos login context
  private LoginContext kerberosIdentity = null;
  /**
   * Read once when the servlet is built; getTicketByJwt takes the SSO type, validator, client id
   * and client secret from it on every JWT request.
   */
  private SsoConfiguration ssoConf = SsoConfiguration.getInstance();

  private static Logger LOG = LogManager.getLogger(MapRLoginServlet.class);

  public static final String SPNEGO_OID = "1.3.6.1.5.5.2";
  public static final String NT_GSS_KRB5_PRINCIPAL = "1.2.840.113554.1.2.2.1";
  /**
   * Upper bound in seconds for both ticket duration and renew duration in generateNewTicket, and
   * the value of all four configured limits for any ticket type other than DEFAULT.
   */
  private static final long MAX_TICKET_LIFE = 315569520000L;
  /**
   * Expressed in seconds (20 * 60 = 1200); genRemoteTicket gives a temporary ticket the smaller of
   * this and the submitted ticket's remaining life.
   */
  private static final long MAX_TEMP_TICKET_LIFE = 20*60; // 20 minutes
  /**
   * Caches the audit switch read from the configuration table; consulted only when the CLDB mode
   * is SLAVE_READ_ONLY.
   */
  private SlaveAuditConfig slaveAuditConfig;
  /**
   * JVM properties and the slave audit cache are set up here, before any request is served.
   */
  @Override
  public void init(ServletConfig config) throws ServletException {
    JVMProperties.init();
    slaveAuditConfig = new SlaveAuditConfig();
  }

  // synchronize kerberos initialization
  private synchronized void initKerberos() {
    // Once a login has succeeded, later calls return at once. After a failure the field stays
    // null, so the next Kerberos request tries the login again.
    if(kerberosIdentity != null)
      return;

    try {
      kerberosIdentity = new LoginContext("MAPR_SERVER_KERBEROS");
      kerberosIdentity.login();
      // Throws when the logged-in subject has no principal, so the generic catch below treats an
      // empty login as a failed initialization.
      kerberosIdentity.getSubject().getPrincipals().iterator().next().getName();
      // Loads the principal-to-short-name rules from the Hadoop configuration; mapKerberosId
      // depends on them through KerberosName.getShortName.
      HadoopKerberosName.setConfiguration(new Configuration());
    } catch (IOException e) {
      // Resetting to null lets the server run without Kerberos; handleKerberosAuth then answers
      // with status 126 instead of using a half-initialized context.
      LOG.error("Failed to load Hadoop core-site.xml, continuing anyway...", e);
      kerberosIdentity = null;
    } catch (Exception e) {
      LOG.error("Failed to obtain kerberos identity, continuing anyway...", e);
      kerberosIdentity = null;
    }
  }

  /**
   * Handle post for user, password in JSON
   */
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    // Routing compares the full request URI for equality, so a context-path prefix or a trailing
    // slash sends the request to the 404 branch.
    String uri    = req.getRequestURI();
    // The body is read in full before dispatch; getRequestString drops line breaks, so handlers
    // get one concatenated string.
    String reqString  = getRequestString(req);
    AuthResponse authResponse = null;
    Security.GetJwtTicketResponse jwtResp = null;

    // Built before dispatch so the client address is captured even for requests that are refused.
    AuditRecord auditRecord = getAuditRecord(req);

    // While the mode is BECOMING_SLAVE every path, including an unknown one, gets status 30 rather
    // than 404. The token path gets it in protobuf form, every other path as an AuthResponse.
    if (CLDBConfigurationHolder.getInstance().getMode() == CLDBConfiguration.CLDBMode.BECOMING_SLAVE) {

      if("/login/token".equals(uri)) {
        jwtResp = Security.GetJwtTicketResponse.newBuilder()
                .setStatus(30).setError("Cannot process jwt request as it is a slave cldb " + CLDBConfiguration.CLDBMode.BECOMING_SLAVE.name()).build();
      }else {
        authResponse = new AuthResponse();
        authResponse.setStatus(30);
        authResponse.setError("Cannot process maprlogin request as CLDB's mode is " + CLDBConfiguration.CLDBMode.BECOMING_SLAVE.name());
      }

    } else if ("/login/password".equals(uri)) {
      authResponse = handlePasswordAuth(reqString, auditRecord);
    } else if ("/login/kerberos".equals(uri)) {
      authResponse = handleKerberosAuth(reqString, auditRecord);
    }
    else if("/renew".equals(uri)) {
      authResponse = renewTicket(reqString, auditRecord);
    }
    else if("/gentickettype".equals(uri))
        authResponse = handleGenerateTicket(reqString, auditRecord);
    else if("/getremoteticket".equals(uri))
      authResponse = getRemoteTicket(reqString, auditRecord);
    else if("/genremoteticket".equals(uri))
      authResponse = genRemoteTicket(reqString, auditRecord);
    else if("/login/token".equals(uri)) {
      // Unlike BECOMING_SLAVE, the SLAVE_READ_ONLY mode blocks only the JWT path; password,
      // Kerberos and ticket requests are still served.
      if(CLDBConfigurationHolder.getInstance().getMode() == CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {
        jwtResp = Security.GetJwtTicketResponse.newBuilder()
                .setStatus(30).setError("Cannot process jwt request as it is a slave cldb " + CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY.name()).build();
      } else {
        jwtResp = getTicketByJwt(reqString, auditRecord);
      }
    }
    else {
      // Unknown URIs return before auditing, so they leave no audit record.
      LOG.error("Unsupported authentication scheme: "+uri);
      resp.setStatus(404);
      return;
    }

    // Exactly one of jwtResp and authResponse is non-null here, because each branch above sets one
    // of them.
    auditRecord.setStatus(jwtResp != null ? jwtResp.getStatus() : authResponse.getStatus());
    // Auditing happens before the body is written, so the event is logged even if writing the
    // response fails.
    auditOperation(auditRecord);

    try {
      resp.setContentType("text/html");
      // Status 200 is sent for authentication failures too; clients must read the status field
      // inside the body to tell success from failure.
      resp.setStatus(HttpServletResponse.SC_OK);

      if("/login/token".equals(uri)) {
        LOG.debug(" Response Sending is " + Base64.getEncoder().encodeToString(jwtResp.toByteArray()));
        resp.getWriter().print(Base64.getEncoder().encodeToString(jwtResp.toByteArray()));
      } else {
        // If toJSON throws JsonProcessingException, the catch below only logs it, and the client
        // receives a 200 with an empty body.
        resp.getWriter().print(AuthResponse.toJSON(authResponse));
      }
    } catch (JsonProcessingException jsone) {
      LOG.error("Exception while converting auth response into JSON. AuthResponse: " +
              authResponse.toString());
    }
  }

  /**
   * Copies the HTTP_PROXY and HTTPS_PROXY environment variables into JVM-wide proxy system
   * properties, so the change affects every later outgoing connection in the process. It is called
   * before the JWT validator contacts the identity provider.
   */
  private void setProxy() {

    //http proxy
    if(System.getenv("HTTP_PROXY") != null) {
      String envHttpProxy = System.getenv("HTTP_PROXY");
      envHttpProxy = envHttpProxy.replaceAll("http(s)?://|www\\.|/.*","");
      int splitIdx = envHttpProxy.lastIndexOf(":");
      String httpProxy  = splitIdx < 0 ? envHttpProxy : envHttpProxy.substring(0,splitIdx);
      String httpPort  = splitIdx < 0 ? null : envHttpProxy.substring(splitIdx + 1);
      System.setProperty("http.proxyHost", httpProxy);
      if (httpPort != null) {
        System.setProperty("http.proxyPort",httpPort );
      }
      LOG.info("http proxy setting " + httpProxy + "Port is " + httpPort );
    }

    // https
    if(System.getenv("HTTPS_PROXY") != null) {
      // Same parsing as the HTTP branch, written to the https.* properties instead.
      String envHttpsProxy = System.getenv("HTTPS_PROXY");
      envHttpsProxy = envHttpsProxy.replaceAll("http(s)?://|www\\.|/.*","");
      int splitIdx = envHttpsProxy.lastIndexOf(":");
      String httpsProxy  = splitIdx < 0 ? envHttpsProxy : envHttpsProxy.substring(0,splitIdx);
      String httpsPort  = splitIdx < 0 ? null : envHttpsProxy.substring(splitIdx + 1);
      System.setProperty("https.proxyHost", httpsProxy);
      if (httpsPort != null) {
        System.setProperty("https.proxyPort",httpsPort);
      }
      LOG.info("https proxy setting " + httpsProxy + "Port is " + httpsPort);
    }
  }


  /**
   * Parses each string as an int. An empty list gives null rather than an empty array, a null list
   * throws NullPointerException, and a non-numeric entry throws NumberFormatException.
   */
  public int[] getArrayFromList(List<String> gIds)
  {
    int len = gIds.size();
    if (len == 0) {
      return null;
    }
    int[] groupIds = new int[len];
    for (int i=0; i<len; i++) {
      groupIds[i] = Integer.parseInt(gIds.get(i));
    }
    return groupIds;
  }

  /**
   * The body is the base64 of a serialized GetJwtTicketRequest. The JWT is checked locally and by
   * introspection, refreshed if it is near expiry and a refresh token is supplied, then exchanged
   * for a key-file-encoded ticket. The ticket's capabilities come from the token's roles and its
   * uid and gids from its claims.
   */
  private Security.GetJwtTicketResponse getTicketByJwt(String reqString, AuditRecord auditRecord) {
    Security.GetJwtTicketResponse.Builder authResponse = Security.GetJwtTicketResponse.newBuilder();
    auditRecord.setOp(AuditRecord.Op.jwtAuth);
    try {

      Security.GetJwtTicketRequest jwtReq = Security.GetJwtTicketRequest.parseFrom(Base64.getDecoder().decode(reqString));
      String jwt = jwtReq.getAuthToken();
      String refreshToken = jwtReq.hasRefreshToken() ? jwtReq.getRefreshToken() : null;

      String ssoType = ssoConf.getType();
      JwtValidator validator = ssoConf.getValidator();
      // A null validator means the configured SSO type has no validator; the request is refused
      // with status 22 before any token work.
      if(validator == null) {
        String err = "JWT path set but SSO scheme of type: " + ssoType + " is not suppoted";
        LOG.error(err);
        authResponse.setStatus(22);
        authResponse.setError(err);
        return authResponse.build();
      }
      // The name is read from the token before validation, but it is used only on the success path
      // below.
      String user = validator.getUserName(jwt);

      setProxy(); // set proxy based on environment variable

      boolean success = false;
      String client_id = ssoConf.getClientId();
      String client_secret = ssoConf.getClientSecret();
      String newJwt = null;
      try
      {
        // validate throws on a bad token and introspect returns false for an inactive one. Either
        // way success stays false and the else branch answers status 22.
        validator.validate(jwt);
        success = validator.introspect(jwt,client_id,client_secret);
        if(!success) {
          LOG.error("Invalid Ticket: introspection failed! See if the token is still active");
        }
      }
      catch (Exception e) {
        LOG.error("Exception while validating/introspecting jwt token, check debug logs for more details");
        if(LOG.isDebugEnabled())
          e.printStackTrace();
      }

      if(success) {

        long timeToExpiry = validator.expiresIn(jwt);
        // The configured value is in minutes and is compared with a time in seconds, hence the
        // multiplication by 60L, which is done in long arithmetic.
        int minsToExpiry = CLDBConfigurationHolder.getInstance().getSsoTempTicketExpiryTime();
        // Refresh happens only when the client supplied a refresh token and the token expires
        // within the window. Example: a 30-minute window is 1800 s, so a token with 600 s left is
        // refreshed and the ticket life comes from the new token.
        if(refreshToken != null && timeToExpiry <= minsToExpiry * 60L) {
          newJwt = validator.refreshToken(jwt, refreshToken,client_id,client_secret);
          timeToExpiry = validator.expiresIn(newJwt);
          LOG.info("Time in seconds to expire for updated token is " + timeToExpiry);
        }else {
          LOG.info("Time in seconds to expire for token is " +  timeToExpiry);
        }

        List<String> ssoRoles = new ArrayList<>();
        // The roles claim is optional; when it is absent an empty list reaches the role
        // translator. Roles are always read from the token as presented, not from a refreshed one.
        if (validator.getClaimAsList(jwt, "userRoles") != null) {
          ssoRoles.addAll(validator.getClaimAsList(jwt, "userRoles"));
        }

        long capabilities = SSORoleTranslator.getInstance().getClusterCapabilities(ssoRoles);
        LOG.debug("ssoRoles {}, capabilities {}", ssoRoles, capabilities);
        Security.TicketAndKey ticketAndKey;
        int userId;
        int[] groupIds;
        try {
           // Any failure in this block, such as a missing or non-numeric uid or gids claim,
           // becomes status 10004. An empty gids list gives null here, and generateNewTicket then
           // fails when it reads the primary gid, which also ends up in this catch.
           groupIds = getArrayFromList(validator.getClaimAsList(jwt, "gids"));
           userId = Integer.parseInt(validator.getClaim(jwt,"uid"));
           // Ticket life is the smaller of the token's remaining seconds and the window. Example:
           // 3600 s left with a 30-minute window gives 1800 s.
           ticketAndKey = generateNewTicketByJwt(user, Math.min(timeToExpiry, minsToExpiry*60L), capabilities, auditRecord, userId, groupIds);
        } catch (Exception e) {
          LOG.error("Couldn't get uid or gid from jwt token, Get a token with uid and gid");
          authResponse.setStatus(10004);
          authResponse.setError("Couldn't get uid or gid from jwt token, Get a token with uid and gid");
          return authResponse.build();
        }
        if (ticketAndKey == null) {
          authResponse.setStatus(10004);
          authResponse.setError("Could not generate ticket for user: " + user);
          LOG.error("Couldnt generate ticket, got Null response for user " + user);
        } else {

          MutableInt err = new MutableInt();
          // This path returns the ticket in key-file encoding as raw bytes. The other paths return
          // the base64 of the serialized TicketAndKey instead.
          byte[] encodedTicket = com.galvitor.security.Security.EncodeDataForWritingToKeyFile(ticketAndKey.toByteArray(), err);

          if (encodedTicket == null) {
            String error = "Failed to encode ticket and key. Error: " + err.GetValue();
            LOG.error(error);
            // On an encoding failure the library's error value is passed back as the response
            // status.
            authResponse.setStatus(err.GetValue());
            authResponse.setError(error);

          }else{
            // The access token goes back only when a refresh actually took place, so the client
            // can replace the token it holds.
            authResponse.setMaprTicket(ByteString.copyFrom(encodedTicket));
            if(newJwt != null) {
              authResponse.setAccessToken(newJwt);
            }
          }
        }
      } else {
        authResponse.setStatus(22);
        authResponse.setError("Authentication failed. Invalid username/token");
        LOG.error("Invalid username/token");
      }
    } catch (Exception jsone) {
      // Every failure that escapes, including bad base64 and protobuf parse errors, is reported
      // with the same invalid-JSON message and status 10004.
      LOG.error("Exception parsing json request", jsone);
      authResponse.setStatus(10004);
      authResponse.setError("Invalid JSON in request");
    }
    return  authResponse.build();
  }

  /**
   * Authenticates a user name and password from the JSON body and, on success, returns a ticket in
   * base64 with its details audited.
   */
  private AuthResponse handlePasswordAuth(String reqString, AuditRecord auditRecord) {
    AuthResponse authResponse = new AuthResponse();
    auditRecord.setOp(AuditRecord.Op.passwordAuth);
    try {
		  PasswordAuthRequest par = PasswordAuthRequest.fromJSON(reqString);
      String user = par.getUserName();
      String pass = par.getPassWord();
      // The name is recorded before authentication, so failed attempts are audited under the
      // attempted name; auditOperation then looks up its uid.
      auditRecord.setUsername(user);
      boolean success = PasswordAuthentication.authenticate(user, pass);

      if (success) {
        // The requested duration may be null, in which case generateNewTicket falls back to the
        // configured user ticket duration.
        Security.TicketAndKey ticketAndKey = generateNewTicket(par.getUserName(), par.getTicketDurInSecs(), auditRecord);
        if (ticketAndKey == null) {
          authResponse.setStatus(10004);
          authResponse.setError("Could not generate ticket for user: " + user);
        } else {
          authResponse.setTicketAndKeyString(Base64.getEncoder().encodeToString(ticketAndKey.toByteArray()));
          auditTicketInfo(ticketAndKey, auditRecord);
        }
      } else {
        authResponse.setStatus(22);
        authResponse.setError("Authentication failed. Invalid username/password.");
      }
    } catch (IOException jsone) {
      // Jackson parse errors extend IOException, so malformed JSON lands here with status 10004.
      LOG.error("Exception parsing json request", jsone);
      authResponse.setStatus(10004);
      authResponse.setError("Invalid JSON in request: " + reqString);
    }
    return authResponse;
  }

  /**
   * Renews a ticket the client already holds. The submitted TicketAndKey is validated by the
   * security library, then reissued with a new expiry, and the old and new expiry are audited as a
   * pair.
   */
  private AuthResponse renewTicket(String reqString, AuditRecord auditRecord) {
    AuthResponse authResponse = new AuthResponse();
    auditRecord.setOp(AuditRecord.Op.renewTicket);
    try {
      RenewRequest renewRequest = RenewRequest.fromJSON(reqString);
      String ticketAndKeyString = renewRequest.getTicketAndKeyString();

      // A missing or empty ticket string is rejected with status 22 before any decoding.
      if (ticketAndKeyString == null || ticketAndKeyString.length() == 0) {
        String error = "No ticket and key found in renew request";
        authResponse.setStatus(22);
        authResponse.setError(error);
        return authResponse;
      }
      Security.TicketAndKey oldTicketAndKey = Security.TicketAndKey.parseFrom(Base64.getDecoder().decode(ticketAndKeyString));
      // Credentials are taken from the submitted ticket before validation, so even rejected
      // renewals are audited under the identity the ticket claims.
      auditRecord.setCreds(oldTicketAndKey.getUserCreds());
      MutableInt err = new MutableInt();
      Security.Ticket ticket = com.galvitor.security.Security.ValidateTicketAndKey(oldTicketAndKey, err);

      if (ticket == null) {
        String error = "Unable to generate a renewed ticket. The current ticket is either expired or tampered. Please authenticate to the cluster again.";
        authResponse.setStatus(22);
        authResponse.setError(error);
      } else {
        // The requested duration, if given, sets the new lifetime counted from now. A null result
        // from the library means renewal was refused.
        Security.TicketAndKey newTicketAndKey = generateRenewedTicket(oldTicketAndKey, renewRequest.getTicketDurInSecs());
        if (newTicketAndKey == null) {
          String error = "Unable to generate a renewed ticket. The current ticket is either not renewable or exceeded max renewal time. Please authenticate to the cluster again.";
          authResponse.setStatus(22);
          authResponse.setError(error);
        } else {
          authResponse.setTicketAndKeyString(Base64.getEncoder().encodeToString(newTicketAndKey.toByteArray()));
          // Ticket times are epoch seconds and Date takes milliseconds, hence the factor of 1000.
          Date oldExpiry = new Date(oldTicketAndKey.getExpiryTime() * 1000);
          Date newExpiry = new Date(newTicketAndKey.getExpiryTime() * 1000);
          KeyValue keyValue = new KeyValue("expiry", oldExpiry.toString(),  newExpiry.toString());
          auditRecord.addKeyValue(keyValue);
        }
      }
    } catch (InvalidProtocolBufferException e) {
      authResponse.setStatus(10004);
      String error = "Error parsing base64 encoded ticket and key string into proto object";
      authResponse.setError(error);
      LOG.error(error);

    }catch (IOException jsone) {
      LOG.error("Exception parsing json request", jsone);
      authResponse.setStatus(10004);
      authResponse.setError("Invalid JSON in request: " + reqString);
    }
    return authResponse;
  }

  /**
   * Lets a caller holding a ticket mint a ticket for another user. getAuthorizedTicket checks that
   * the caller may act for that user, and reserved uids and gids are refused in the impersonation
   * lists. The requested type then sets the key type and the capability flags placed in the new
   * ticket.
   */
  private AuthResponse handleGenerateTicket(String reqString, AuditRecord auditRecord) {
    AuthResponse authResponse = new AuthResponse();
    auditRecord.setOp(AuditRecord.Op.generateTicket);
    try {
      GenTicketTypeRequest genTicketRequest = GenTicketTypeRequest.fromJSON(reqString);
      Security.TicketAndKey submittedTicketAndKey = Security.TicketAndKey.parseFrom(Base64.getDecoder().decode(genTicketRequest.getTicketAndKeyString()));
      auditRecord.setCreds(submittedTicketAndKey.getUserCreds());
      MutableInt err = new MutableInt();
      // On refusal getAuthorizedTicket has already set status 1 and an error message on
      // authResponse, so that response is returned unchanged.
      Security.Ticket ticket = getAuthorizedTicket(submittedTicketAndKey, genTicketRequest.getTargetUserName(), authResponse);
      if (ticket == null) {
        return authResponse;
      }
      //clear the byteString field to save memory
      submittedTicketAndKey = null;

      //check the impersonation list of uids
      Cluster cluster = Cluster.getInstance();
      // Root (uid 0) and the cluster owner's uid may not appear in the requested impersonation
      // list; the first such entry ends the request with status 1.
      List<Integer> uidlist = genTicketRequest.getUids();
      if (uidlist != null) {
        for (Integer uid : uidlist) {
          LOG.debug("User "+ticket.getUserCreds().getUserName()+ "asked for impersonating uid:"+ uid + " cluster.getOwnerUid():"+cluster.getOwnerUid());
          if ((uid == 0) || (cluster.getOwnerUid() == uid)) {
            String error = "iReserved User " + uid + " can't be impersonated by " + ticket.getUserCreds().getUserName();
            authResponse.setStatus(1);
            authResponse.setError(error);
            return authResponse;
          }
        }
      }
      //check impersonation list of gids
      int ownerprimarygid = cluster.getOwnerGids()[0]; // '0' is the primary group
      List<Integer> gidlist = genTicketRequest.getGids();
      if (gidlist != null) {
        for (Integer gid : gidlist) {
          LOG.debug("User "+ticket.getUserCreds().getUserName()+" asked for impersonating gid:"+gid+" ownergid:"+ownerprimarygid);
          if ((gid == 0) || (gid == ownerprimarygid)) {
            String error = "Reserved group " + gid + " can't be impersonated by " + ticket.getUserCreds().getUserName();
            authResponse.setStatus(1);
            authResponse.setError(error);
            return authResponse;
          }
        }
      }

      // DEFAULT and any type not named below use ClusterKey; SERVICE, both
      // SERVICEWITHIMPERSONATION variants and TENANT use ServerKey.
      Security.ServerKeyType keyType = Security.ServerKeyType.ClusterKey;
      GenTicketTypeRequest.TicketType ticketType =  genTicketRequest.getTicketType();
      TicketOptionalParams tOptionalParams = new TicketOptionalParams();
      if(ticketType == GenTicketTypeRequest.TicketType.SERVICE || ticketType == GenTicketTypeRequest.TicketType.SERVICEWITHIMPERSONATION ||
              ticketType == GenTicketTypeRequest.TicketType.SERVICEWITHIMPERSONATIONANDTICKET || ticketType == GenTicketTypeRequest.TicketType.TENANT) {
        keyType = Security.ServerKeyType.ServerKey;
      }
      // set tenant and impersonation set to true
      if (ticketType == GenTicketTypeRequest.TicketType.SERVICEWITHIMPERSONATION) {
        // SERVICEWITHIMPERSONATION grants impersonation only, the ANDTICKET variant adds ticket
        // generation, and TENANT sets the tenant flag plus impersonation. Plain SERVICE gets no
        // flags.
        tOptionalParams.setCanUserImpersonate(true);
      } else if (ticketType == GenTicketTypeRequest.TicketType.SERVICEWITHIMPERSONATIONANDTICKET) {
        tOptionalParams.setCanUserImpersonate(true);
        tOptionalParams.setCanUserGenerateTicket(true);
      } else if (ticketType == GenTicketTypeRequest.TicketType.TENANT) {
        tOptionalParams.setIsTenant(true);
        tOptionalParams.setCanUserImpersonate(true);
      }

      // IP, uid and gid restrictions are copied from the request for every type, DEFAULT included.
      tOptionalParams.setIps(genTicketRequest.getIps());
      tOptionalParams.setImpUids(genTicketRequest.getUids());
      tOptionalParams.setImpGids(genTicketRequest.getGids());
      // Makes generateNewTicket store the new ticket's user in the target fields of the audit
      // record, leaving the caller's credentials in the main fields.
      auditRecord.setPopulateTargetUser(true);
      // For types other than DEFAULT, generateNewTicket uses MAX_TICKET_LIFE as every limit;
      // SERVICE also skips the comparison with configured maxima.
      Security.TicketAndKey newTicketAndKey = generateNewTicket(keyType, genTicketRequest.getTargetUserName(), genTicketRequest.getTicketDurInSecs(),
              genTicketRequest.getTicketRenewInSecs(), tOptionalParams, genTicketRequest.getTicketType(), auditRecord);

      if (newTicketAndKey == null) {
        String error = "Unable to generate ticket. The current ticket is either not renewable or exceeded max renewal time. Please authenticate to the cluster again.";
        authResponse.setStatus(22);
        authResponse.setError(error);
      } else {
        authResponse.setTicketAndKeyString(Base64.getEncoder().encodeToString(newTicketAndKey.toByteArray()));
        auditTicketInfo(newTicketAndKey, auditRecord);
      }
    } catch (InvalidProtocolBufferException e) {
      authResponse.setStatus(10004);
      String error = "Error parsing base64 encoded ticket and key string into proto object";
      authResponse.setError(error);
      LOG.error(error);

    } catch (IOException jsone) {
      LOG.error("Exception parsing json request", jsone);
      authResponse.setStatus(10004);
      authResponse.setError("Invalid JSON in request: " + reqString);
    }catch (Exception e) {
      // Broad catch for runtime failures such as user lookups, reported with status 10004 and the
      // exception message.
      String error = "Error in generating ticket as : " + e.getMessage();
      LOG.error(error);
      authResponse.setError(error);
      authResponse.setStatus(10004);
    }
    return authResponse;
  }

  /**
   * Obtains a ticket for another cluster. The local ticket is validated and must not itself be a
   * temporary remote ticket; the original base64 string is then sent to the named remote cluster
   * through the HTTPS login client.
   */
  private AuthResponse getRemoteTicket(String reqString, AuditRecord auditRecord) {
    AuthResponse authResponse = new AuthResponse();
    auditRecord.setOp(AuditRecord.Op.getRemoteTicket);
    try {
      GetRemoteTicketRequest getRemoteTicketRequest = GetRemoteTicketRequest.fromJSON(reqString);
      String ticketAndKeyString = getRemoteTicketRequest.getTicketAndKeyString();
      String remoteCluster = getRemoteTicketRequest.getRemoteCluster();

      if (ticketAndKeyString == null || ticketAndKeyString.length() == 0) {
        String error = "No ticket and key found in GetRemoteTicketRequest";
        authResponse.setStatus(22);
        authResponse.setError(error);
        return authResponse;
      }
      Security.TicketAndKey defaultTicketAndKey = Security.TicketAndKey.parseFrom(Base64.getDecoder().decode(ticketAndKeyString));
      auditRecord.setCreds(defaultTicketAndKey.getUserCreds());
      MutableInt err = new MutableInt();
      Security.Ticket ticket = com.galvitor.security.Security.ValidateTicketAndKey(defaultTicketAndKey, err);

      // The decrypted ticket must match the plain user credentials and expiry carried in the
      // wrapper; a wrapper whose outer fields differ from its encrypted content is rejected.
      if (ticket == null || !ticket.getUserCreds().equals(defaultTicketAndKey.getUserCreds()) || ticket.getExpiryTime() != defaultTicketAndKey.getExpiryTime()) {
        String error = "Unable to validate default ticket. Ticket is either expired or tampered.  Please authenticate to the cluster again.";
        authResponse.setStatus(22);
        authResponse.setError(error);
      } else {
        // Temporary remote tickets cannot be chained; a ticket issued by genRemoteTicket cannot be
        // used to get another.
        if (ticket.getIsRemoteTempTicket()) {
          String error = "Cannot generate temp remote ticket of another temp remote ticket.";
          authResponse.setStatus(22);
          authResponse.setError(error);
          return authResponse;
        }

        // A new client is built for every request; the returned TicketAndKey is passed on to the
        // caller base64-encoded.
        MapRLoginClient client = new MapRLoginHttpsClient();
        Security.TicketAndKey remoteTicketAndKey = client.genRemoteTicket(remoteCluster, ticketAndKeyString);

        if (remoteTicketAndKey == null) {
          String error = "Unable to generate remote ticket. Check configurations and try again";
          authResponse.setStatus(22);
          authResponse.setError(error);
        } else {
          authResponse.setTicketAndKeyString(Base64.getEncoder().encodeToString(remoteTicketAndKey.toByteArray()));
          auditTicketInfo(remoteTicketAndKey, auditRecord);
        }
      }
    } catch (InvalidProtocolBufferException e) {
      authResponse.setStatus(10004);
      String error = "Error parsing base64 encoded ticket and key string into proto object";
      authResponse.setError(error);
      LOG.error(error);
    }catch (IOException jsone) {
      LOG.error("Exception parsing json request", jsone);
      authResponse.setStatus(10004);
      authResponse.setError("Invalid JSON in request: " + reqString);
    }
    return authResponse;
  }

  /**
   * Receiving side of getRemoteTicket. It issues a temporary ticket on this cluster for the user
   * named in the submitted ticket, signed with the key type recorded in that ticket's descriptor,
   * and lasting no longer than MAX_TEMP_TICKET_LIFE or the submitted ticket's remaining life.
   */
  private AuthResponse genRemoteTicket(String reqString, AuditRecord auditRecord) {
    AuthResponse authResponse = new AuthResponse();
    auditRecord.setOp(AuditRecord.Op.genRemoteTicket);
    try {
      GenRemoteTicketRequest genRemoteTicketRequest = GenRemoteTicketRequest.fromJSON(reqString);
      String ticketAndKeyString = genRemoteTicketRequest.getTicketAndKeyString();

      if (ticketAndKeyString == null || ticketAndKeyString.length() == 0) {
        String error = "No ticket and key found in GenRemoteTicketRequest";
        authResponse.setStatus(22);
        authResponse.setError(error);
        return authResponse;
      }

      Security.TicketAndKey localTicketAndKey = Security.TicketAndKey.parseFrom(Base64.getDecoder().decode(ticketAndKeyString));
      auditRecord.setCreds(localTicketAndKey.getUserCreds());
      Security.ServerKeyType keyType = Security.ServerKeyType.ServerKey;
      ByteString encryptedTicket = localTicketAndKey.getEncryptedTicket();
      // The first byte of the encrypted ticket gives the descriptor length, and the serialized
      // TicketDescriptor follows it. Example: a first byte of 12 means bytes 1 to 12 (substring(1,
      // 13)) are parsed.
      int ticketDescriptorLen = encryptedTicket.byteAt(0);
      ByteString ticketDescSerial = encryptedTicket.substring(1, ticketDescriptorLen + 1);
      Security.TicketDescriptor ticketDescriptor = Security.TicketDescriptor.parseFrom(ticketDescSerial);
      // The new ticket uses the same key type as the submitted one, so the ServerKey default above
      // applies only if parsing does not replace it.
      keyType = ticketDescriptor.getKeyType();

      MutableInt err = new MutableInt();

      TicketOptionalParams tOptionalParams = new TicketOptionalParams();
      tOptionalParams.setIsTempTicket(true);
      auditRecord.setPopulateTargetUser(true);

      // Remaining life in seconds. Example: a ticket expiring in 300 s gives 300, while one
      // expiring in three hours gives 10800, which the next line caps at 1200.
      long localTicketDurInSec = localTicketAndKey.getExpiryTime() - (System.currentTimeMillis() / 1000);
      long desiredTicketDurInSecs=Math.min(MAX_TEMP_TICKET_LIFE, localTicketDurInSec);

      // A renew duration of 0 is raised to the ticket duration inside generateNewTicket, because a
      // duration larger than the renew duration lifts the renew duration to match.
      Security.TicketAndKey newTicketAndKey = generateNewTicket(keyType,localTicketAndKey.getUserCreds().getUserName(),
              desiredTicketDurInSecs, 0L,tOptionalParams,GenTicketTypeRequest.TicketType.DEFAULT, auditRecord);
      if (newTicketAndKey == null) {
        String error = "Unable to generate remote ticket. The current ticket is either not renewable or exceeded max renewal time. Please authenticate to the cluster again.";
        authResponse.setStatus(22);
        authResponse.setError(error);
      } else {
        authResponse.setTicketAndKeyString(Base64.getEncoder().encodeToString(newTicketAndKey.toByteArray()));
        auditTicketInfo(newTicketAndKey, auditRecord);
      }
    }catch (InvalidProtocolBufferException e) {
      authResponse.setStatus(10004);
      String error = "Error parsing base64 encoded ticket and key string into proto object";
      authResponse.setError(error);
      LOG.error(error);

    } catch (IOException jsone) {
      LOG.error("Exception parsing json request", jsone);
      authResponse.setStatus(10004);
      authResponse.setError("Invalid JSON in request: " + reqString);
    }catch (Exception e) {

      String error = "Error in generating remote ticket as : " + e.getMessage();
      LOG.error(error);
      authResponse.setError(error);
      authResponse.setStatus(10004);
    }
    return authResponse;
  }

  /**
   * Adds the issued ticket's properties to the audit record as key-value pairs with an empty or
   * false old value. Boolean flags are added only when present in the protobuf, and lists only
   * when non-empty.
   */
  private void auditTicketInfo(Security.TicketAndKey tk, AuditRecord auditRecord) {
    Date expiryTime = new Date(tk.getExpiryTime() * 1000L);
    KeyValue keyValue = new KeyValue("expiry", "", expiryTime.toString());
    auditRecord.addKeyValue(keyValue);

    // A max renewal duration of 0 means no renewal limit entry is written. Otherwise the limit is
    // the creation time plus the max renewal duration, converted from seconds to milliseconds.
    if (tk.getMaxRenewalDurationSec() != 0L) {
      Date renewalTime = new Date((tk.getCreationTimeSec() + tk.getMaxRenewalDurationSec()) * 1000L);
      keyValue = new KeyValue("renewal", "", renewalTime.toString());
      auditRecord.addKeyValue(keyValue);
    }

    if (tk.hasIsTenant()) {
      keyValue = new KeyValue("istenant", false, tk.getIsTenant());
      auditRecord.addKeyValue(keyValue);
    }

    List<Integer> ipList = tk.getIpsList();
    if (ipList != null && ipList.size() > 0) {
      List<String> ips = convertIntsToIps(ipList);
      keyValue = new KeyValue("ips", "", ips.toString());
      auditRecord.addKeyValue(keyValue);
    }

    if (tk.hasCanUserImpersonate()) {
      keyValue = new KeyValue("canimpersonate", false, tk.getCanUserImpersonate());
      auditRecord.addKeyValue(keyValue);
    }

    if (tk.hasCanUserGenerateTicket()) {
      keyValue = new KeyValue("cangenerateticket", false, tk.getCanUserGenerateTicket());
      auditRecord.addKeyValue(keyValue);
    }

    List<Integer> uidList = tk.getImpersonatedUidsList();
    if (uidList != null && uidList.size() > 0) {
      keyValue = new KeyValue("impersonateduids", "", uidList.toString());
      auditRecord.addKeyValue(keyValue);
    }

    List<Integer> gidList = tk.getImpersonatedGidsList();
    if (gidList != null && gidList.size() > 0) {
      keyValue = new KeyValue("impersonatedgids", "", gidList.toString());
      auditRecord.addKeyValue(keyValue);
    }
  }

  private List<String> convertIntsToIps(List<Integer> ipList) {
    List<String> ips = new ArrayList<>();
    for (Integer ip : ipList) {
      StringBuilder sb = new StringBuilder();
      sb.append(ip >> 24 & 0xff);
      sb.append(".");
      sb.append(ip >> 16 & 0xff);
      sb.append(".");
      sb.append(ip >> 8 & 0xff);
      sb.append(".");
      sb.append(ip & 0xff);
      ips.add(sb.toString());
    }
    return ips;
  }

  /**
   * The caller's ticket is only decrypted here, not run through ValidateTicketAndKey. Root or the
   * cluster owner may be targeted only by root or the owner. Callers for which isCallerFC returns
   * true skip the remaining checks; all others need the generate-ticket flag and impersonation
   * coverage of the target. Every refusal sets status 1 and returns null.
   */
  private Security.Ticket getAuthorizedTicket(Security.TicketAndKey ticketAndKey, String targetUserName, AuthResponse authResponse) {
    MutableInt err = new MutableInt();
    Security.Ticket ticket = com.galvitor.security.Security.DecryptTicket(ticketAndKey.getEncryptedTicket().toByteArray(), err);

    if (ticket == null) {
      String error = "Unable to generate ticket. The current ticket is either expired or tampered. Please authenticate to the cluster again.";
      authResponse.setStatus(1);
      authResponse.setError(error);
      return null;
    }

    UnixUserGroupHelper helper = new UnixUserGroupHelper();
    int targetUserId = helper.getUserId(targetUserName);
    LOG.debug("User "+ticket.getUserCreds().getUserName()+ "asked to generate ticket for "+targetUserName+"(UID "+targetUserId+")");
    Security.CredentialsMsg callerCreds = ticket.getUserCreds();
    int callerId = helper.getUserId(callerCreds.getUserName());
    Cluster cluster = Cluster.getInstance();
    // Example: caller uid 1000 asking for target uid 0 is refused, while caller uid 0 or the owner
    // uid may target either reserved account.
    if ((callerId != 0) && (cluster.getOwnerUid() != callerId) &&
            ((targetUserId == 0) || (targetUserId == cluster.getOwnerUid()))) {
      String error = "Unable to generate ticket for " + targetUserName +
              ". Only the root superuser or cluster owner " + cluster.getOwnerName() + " are allowed to generate this ticket";
      authResponse.setStatus(1);
      authResponse.setError(error);
      return null;
    }

    CLDBServer cldbServer = CLDBServerHolder.getInstance();
    if (!cldbServer.isCallerFC(callerCreds)) {
      // Check for CanUserGenerateTicket property
      boolean canUserGenerateTicket = false;

      // The flag must be both present and true; a ticket without the field counts as lacking the
      // permission.
      if(ticket.hasCanUserGenerateTicket() && ticket.getCanUserGenerateTicket()) {
        canUserGenerateTicket = true;
      }

      if(!canUserGenerateTicket ) {
        String error = "User " + ticket.getUserCreds().getUserName() + " does not have permission to generate ticket";
        authResponse.setStatus(1);
        authResponse.setError(error);
        return null;
      }
      // This ticket has impersonation capability. Check if the target user is specified by the impUids and impGids
      boolean canImpersonate = false;
      // A ticket with no impersonation lists may act for any target; otherwise the target's uid
      // must be listed, or one of the target's groups must be in the gid list.
      if(ticket.getImpersonatedUidsCount() <= 0 && ticket.getImpersonatedGidsCount() <= 0) {
        canImpersonate = true;
      }
      else
      {

        if (ticket.getImpersonatedUidsCount() != 0) {
          List<Integer> impUidList = ticket.getImpersonatedUidsList();
          if (impUidList != null && impUidList.contains(targetUserId)) {
            canImpersonate = true;
          }
        }
        if(!canImpersonate) {
          // The target's groups are looked up only when the uid check did not already succeed.
          int[] targetGidList = helper.getGroups(targetUserName);
          List<Integer> impGidList = ticket.getImpersonatedGidsList();
          if(impGidList != null && targetGidList != null && targetGidList.length > 0) {
            for(int targetGid : targetGidList) {
              if(impGidList.contains(targetGid)) {
                canImpersonate = true;
                break;
              }
            }
          }
        }
      }

      // Reaching this point with canImpersonate false means neither list covered the target, so
      // the request fails with status 1.
      if(!canImpersonate) {
        String error = "User " + ticket.getUserCreds().getUserName() + " does not have permission to impersonate user " +
                targetUserName + "(UID: " + targetUserId +"), and cannot generate ticket";
        authResponse.setStatus(1);
        authResponse.setError(error);
        return null;
      }
    }
    return ticket;
  }
  /**
   * Synchronized on the servlet, so Kerberos requests are handled one at a time. initKerberos uses
   * the same lock and re-enters it. The client's SPNEGO token is accepted in a single pass under
   * the server subject, and the client principal is mapped to a short name that gets a ticket.
   */
  private synchronized AuthResponse handleKerberosAuth(String reqString, AuditRecord auditRecord) {
    AuthResponse authResponse = new AuthResponse();

    auditRecord.setOp(AuditRecord.Op.kerberosAuth);
    // initialize the server kerberos identity
    initKerberos();

    // Status 126 is used both when the server has no Kerberos login and when the client sent no
    // token.
    if(kerberosIdentity == null) {
      authResponse.setStatus(126);
      authResponse.setError("No server Kerberos identity available");
      return authResponse;
    }

    try {
      KerberosAuthRequest kar = KerberosAuthRequest.fromJSON(reqString);
      String base64 = kar.getToken();

      if(base64 == null) {
        authResponse.setStatus(126);
        authResponse.setError("No Kerberos identity from client");
        return authResponse;
      }

      Subject subject = kerberosIdentity.getSubject();
      // Accept the client's Kerberos token through SPNEGO
      final Oid spnegoOid = new Oid(SPNEGO_OID);
      // The client token arrives base64-encoded in the JSON body and is decoded before the
      // privileged action.
      byte[] base64Bytes = Base64.getDecoder().decode(base64);
      final byte[] token = base64Bytes;
      // doAs runs the GSS accept with the server subject's credentials. Checked exceptions come
      // back wrapped in PrivilegedActionException, which the catch below unwraps before logging.
      String kuser = Subject.doAs(subject,
              new PrivilegedExceptionAction<String >() {
                @Override
                public String run() throws Exception {
                  GSSManager manager = GSSManager.getInstance();
                  GSSCredential serverCreds = manager.createCredential(null, GSSCredential.DEFAULT_LIFETIME, spnegoOid, GSSCredential.ACCEPT_ONLY);

                  // Create a context for client call
                  GSSContext context = manager.createContext(serverCreds);
                  // The returned token is what the client needs to finish its side of the
                  // exchange; it is sent back base64-encoded.
                  byte[] resptoken = context.acceptSecContext(token, 0, token.length);

                  // Context establishment only takes one round trip for Kerberos - validate
                  if(!context.isEstablished()) {
                    // Returning null makes the caller answer status 10004 instead of issuing a
                    // ticket.
                    LOG.error("Unexpected failure to establish Kerberos context on first pass. Failing request.");
                    return null;
                  }

                  // Return a "response token" with which the calling client can satisfy his half of the GSS conversation
                  String base64 = Base64.getEncoder().encodeToString(resptoken);
                  // The reply token is set even if ticket generation fails afterwards.
                  authResponse.setToken(base64);
                  LOG.debug("Client principal is " + context.getSrcName());
                  return context.getSrcName().toString();
                }
              });

      if(kuser == null) {
        authResponse.setStatus(10004);
        authResponse.setError("internal error, unable to complete kerberos handshake");
      } else {
        // The principal is reduced to a local short name using the rules loaded in initKerberos.
        // KerberosName throws IOException when no rule applies, and the catch below reports that
        // as invalid JSON.
        String userName = mapKerberosId(kuser);
        auditRecord.setUsername(userName);
        Security.TicketAndKey ticketAndKey = generateNewTicket(userName, kar.getTicketDurInSecs(),auditRecord);
        if (ticketAndKey == null) {
          authResponse.setStatus(10004);
          authResponse.setError("Could not generate ticket for user: " + kuser);
        } else {
          authResponse.setTicketAndKeyString(Base64.getEncoder().encodeToString(ticketAndKey.toByteArray()));
          auditTicketInfo(ticketAndKey, auditRecord);
        }
      }
    } catch (IOException jsone) {
      LOG.error("Exception parsing json request", jsone);
      authResponse.setStatus(10004);
      authResponse.setError("Invalid JSON in request: " + reqString);
    } catch (Exception e) {
      if(e instanceof PrivilegedActionException) {
        e = ((PrivilegedActionException) e).getException();
      }
      LOG.error("Exception handling kerberos", e);
      authResponse.setStatus(10004);
      authResponse.setError("Failure in kerberos handshake " + e.getMessage());
    }
    return authResponse;
  }

  /**
   * Starts the overload chain that uses ServerKey, DEFAULT type, no optional parameters and the
   * configured renew duration.
   */
  private Security.TicketAndKey generateNewTicket(String userName, Long desiredTicketDurInSecs, AuditRecord auditRecord) {
    return generateNewTicket(Security.ServerKeyType.ServerKey, userName, desiredTicketDurInSecs,  auditRecord);
  }

  private Security.TicketAndKey generateNewTicket(Security.ServerKeyType keyType, String userName, Long desiredTicketDurInSecs, AuditRecord auditRecord ) {
    return generateNewTicket(keyType, userName, desiredTicketDurInSecs, null, null, GenTicketTypeRequest.TicketType.DEFAULT, auditRecord);
  }

  private Security.TicketAndKey generateNewTicketByJwt(String userName, Long desiredTicketDurInSecs, Long capabilities, AuditRecord auditRecord ) {
    TicketOptionalParams ticketOptionalParams = new TicketOptionalParams();
    ticketOptionalParams.setClusterCaps(capabilities);
    return generateNewTicket(Security.ServerKeyType.ServerKey, userName, desiredTicketDurInSecs, 0L, ticketOptionalParams, GenTicketTypeRequest.TicketType.DEFAULT, auditRecord);
  }

  /**
   * Resolves uid and gids from the user name through UnixUserGroupHelper, then hands them to the
   * core overload.
   */
  private Security.TicketAndKey generateNewTicket(Security.ServerKeyType keyType, String userName, Long desiredTicketDurInSecs, Long desiredTicketRenewInSecs,
                                                  TicketOptionalParams ticketOptionalParams, GenTicketTypeRequest.TicketType ticketType, AuditRecord auditRecord ) {
    UnixUserGroupHelper helper = new UnixUserGroupHelper();
    int userId = helper.getUserId(userName);
    int[] groupIds = helper.getGroups(userName);
    return generateNewTicket(keyType, userName, desiredTicketDurInSecs, desiredTicketRenewInSecs, ticketOptionalParams, ticketType,auditRecord, userId, groupIds);
  }

  /**
   * Uses the uid and gids taken from the JWT claims instead of a local user lookup, and sets the
   * cluster capabilities with a renew request of 0 seconds.
   */
  private Security.TicketAndKey generateNewTicketByJwt(String userName, Long desiredTicketDurInSecs, Long capabilities, AuditRecord auditRecord,int userId, int[] groupIds) {
    TicketOptionalParams ticketOptionalParams = new TicketOptionalParams();
    ticketOptionalParams.setClusterCaps(capabilities);
    return generateNewTicket(Security.ServerKeyType.ServerKey, userName, desiredTicketDurInSecs, 0L, ticketOptionalParams, GenTicketTypeRequest.TicketType.DEFAULT, auditRecord,userId, groupIds);
  }

  /**
   * Core ticket builder. It records the user in the audit record, picks limits from the ticket
   * type, caps the requested duration and renew duration, and makes the renew duration at least
   * the duration. The ticket it builds is marked external, and null is returned on failure.
   */
  private Security.TicketAndKey generateNewTicket(Security.ServerKeyType keyType, String userName, Long desiredTicketDurInSecs, Long desiredTicketRenewInSecs,
                                                  TicketOptionalParams ticketOptionalParams, GenTicketTypeRequest.TicketType ticketType,
                                                  AuditRecord auditRecord,
                                                  int uId, int[] gIds) {
    UnixUserGroupHelper helper = new UnixUserGroupHelper();
    int userId = uId;
    int[] groupIds = gIds;
    // The flag is set by handleGenerateTicket and genRemoteTicket, so the issued user goes to the
    // target fields and the caller stays in the main fields.
    if (auditRecord.populateTargetUser()) {
      auditRecord.setTargetUsername(userName);
      auditRecord.setTargetUid(userId);
      // groupIds must be non-null and non-empty; otherwise this throws and the exception reaches
      // the caller's catch block.
      auditRecord.setTargetGid(groupIds[0]); // Get primary gid
    }else {
      auditRecord.setUsername(userName);
      auditRecord.setUid(userId);
      auditRecord.setGid(groupIds[0]); // Get primary gid
    }

    // Determine source ticket duration and renew values
    long configuredTicketDuration = 0L, configuredTicketRenewDuration = 0L;
    // For DEFAULT tickets all four limits come from the CLDB user-ticket configuration; for every
    // other type each is MAX_TICKET_LIFE.
    long configuredTicketMaxDuration = 0L, configuredTicketRenewMaxDuration = 0L;

    if (ticketType != GenTicketTypeRequest.TicketType.DEFAULT) {
      //Set durations to the maximum ticket life for non-default tickets
      configuredTicketRenewDuration = MAX_TICKET_LIFE;
      configuredTicketDuration = MAX_TICKET_LIFE;
      configuredTicketRenewMaxDuration = MAX_TICKET_LIFE;
      configuredTicketMaxDuration = MAX_TICKET_LIFE;
    } else {
      configuredTicketDuration = CLDBConfigurationHolder.getInstance().securityUserTicketDurationSeconds();
      configuredTicketRenewDuration = CLDBConfigurationHolder.getInstance().securityUserTicketRenewDurationSeconds();
      configuredTicketMaxDuration = CLDBConfigurationHolder.getInstance().securityUserTicketMaxDurationSeconds();
      configuredTicketRenewMaxDuration = CLDBConfigurationHolder.getInstance().securityUserTicketRenewMaxDurationSeconds();
    }

    // If desired values not provided by the request object, pick values from configuration
    if(desiredTicketDurInSecs == null) {
      // A null request value means the client asked for nothing, so the configured default applies
      // before any capping.
      desiredTicketDurInSecs = configuredTicketDuration;
    }
    if(desiredTicketRenewInSecs == null) {
      desiredTicketRenewInSecs = configuredTicketRenewDuration;
    }

    // A hard cap applied before the configured maxima. For non-DEFAULT types it is also the only
    // effective cap, because their configured maxima equal MAX_TICKET_LIFE.
    if (desiredTicketDurInSecs > MAX_TICKET_LIFE) {
      desiredTicketDurInSecs = MAX_TICKET_LIFE;
    }
    if (desiredTicketRenewInSecs > MAX_TICKET_LIFE) {
      desiredTicketRenewInSecs = MAX_TICKET_LIFE;
    }

    // CLDB does not know about tenant or Impersonation users.
    // So do not check for max duration or Ticket renewal duration whose values are present in CLDB conf
    if(ticketType != GenTicketTypeRequest.TicketType.SERVICE)
    {
      // Compare the values with max duration values in configuration
      if(desiredTicketDurInSecs != null && desiredTicketDurInSecs > configuredTicketMaxDuration) {
        // Reached for every type except SERVICE. Example: a DEFAULT request for 2000000 s with a
        // configured maximum of 1209600 s is cut to 1209600 s.
        LOG.warn("Asked duration " + desiredTicketDurInSecs + " seconds is greater than configured max duration " + configuredTicketMaxDuration + " seconds");
        desiredTicketDurInSecs = configuredTicketMaxDuration;
      }
      if(desiredTicketRenewInSecs != null && desiredTicketRenewInSecs > configuredTicketRenewMaxDuration) {
        LOG.warn("Asked renewal duration " + desiredTicketRenewInSecs + " seconds is greater than configured max renewal duration " + configuredTicketRenewMaxDuration + " seconds");
        desiredTicketRenewInSecs = configuredTicketRenewMaxDuration;
      }
    }

    // Adjust the Ticket renewal duration if the duration is greater than the values specified
    if(desiredTicketDurInSecs > desiredTicketRenewInSecs) {
      // A ticket may not outlive its renew window. Example: duration 86400 with renew 3600 sets
      // the renew duration to 86400.
      LOG.warn("Ticket duration " + desiredTicketDurInSecs + " is greater than ticket renewal duration " + desiredTicketRenewInSecs
              + ". Adjusting the renew duration");
      desiredTicketRenewInSecs = desiredTicketDurInSecs;
    }
    // Absolute expiry in epoch seconds, the unit GenerateTicketAndKey receives.
    long expiryTime = ((System.currentTimeMillis()/1000)) + desiredTicketDurInSecs;
    // Print info messages if a ticket is being generated for a Tenant user or an Impersonation user
    if(ticketOptionalParams != null) {
      // These checks only log. The tenant and capability messages appear only when impersonation
      // is also set.
      if (ticketOptionalParams.getCanUserImpersonate()) {
        if(ticketOptionalParams.getCanUserGenerateTicket()) {
          LOG.info("Generating ticketAndKey for user: " + userName +  " with impersonation and generate ticket capability set to true");
        } else {
          LOG.info("Generating ticketAndKey for user: " + userName + " with impersonation capability set to true");
        }
        if (ticketOptionalParams.getIsTenant()) {
          LOG.info("Generating ticketAndKey for tenant user: " +  userName);
        }
        if(ticketOptionalParams.getClusterOpsMask() != 0) {
          LOG.info("Generating ticketAndKey for user: " +  userName + " with capabilities " + ticketOptionalParams.getClusterOpsMask());
        }
      }
    } else {
      // A missing parameter object is replaced with a default one so that setIsExternal below
      // always has an object to set.
      ticketOptionalParams =new TicketOptionalParams();
    }

    // Every ticket issued through this servlet is marked external.
    ticketOptionalParams.setIsExternal(true);

    MutableInt error = new MutableInt();
    Security.TicketAndKey ticketAndKey = com.galvitor.security.Security.GenerateTicketAndKey(
            keyType, userName, userId, groupIds, expiryTime, desiredTicketRenewInSecs, ticketOptionalParams, error);

    if (ticketAndKey == null) {
      // Callers see only the null and set their own status, so the library error value appears
      // only in this log line.
      LOG.error("Could not generate ticket for user: " + userName + ". Error: " + error.GetValue());
    }
    return ticketAndKey;
  }

  /**
   * The new expiry is now plus the requested seconds, or plus the configured user ticket duration
   * if none was requested. Example: with no request and 86400 configured, the ticket expires 86400
   * s from now. RenewTicketAndKey receives the old ticket and this expiry, and its null result is
   * returned as is.
   */
  private Security.TicketAndKey generateRenewedTicket(Security.TicketAndKey oldTicketAndKey, Long desiredTicketRenewDurInSecs) {
    long configuredTicketDuration = CLDBConfigurationHolder.getInstance().securityUserTicketDurationSeconds();

    long expiryTime = ((System.currentTimeMillis() / 1000)) + configuredTicketDuration;

    long renewalLimit = oldTicketAndKey.getCreationTimeSec() + oldTicketAndKey.getMaxRenewalDurationSec();

    if (desiredTicketRenewDurInSecs != null) {
      expiryTime = ((System.currentTimeMillis() / 1000)) + desiredTicketRenewDurInSecs;
    }
    MutableInt error = new MutableInt();

    Security.TicketAndKey newTicketAndKey = com.galvitor.security.Security.RenewTicketAndKey(
            Security.ServerKeyType.ServerKey, oldTicketAndKey, expiryTime, error);

    if (newTicketAndKey == null) {
      LOG.error("Could not generate new ticket for user: " + oldTicketAndKey.getUserCreds().getUserName() + ". Error: " + error.GetValue());
    }
    return newTicketAndKey;
  }

  /**
   * Returns the short name derived from the full principal by the installed Hadoop rules; throws
   * IOException when no rule matches.
   */
  private String mapKerberosId(String kuser) throws IOException {
    KerberosName kn = new KerberosName(kuser);
    String sn = kn.getShortName();
    if (LOG.isDebugEnabled()) {
      LOG.debug("Kerberos id = " + kuser + ", mapped id = " + sn);
    }
    return sn;
  }

  /**
   * Get JSON request string for POST
   */
  private String getRequestString(HttpServletRequest request) throws IOException {
    // The stream is decoded with the platform default charset.
    BufferedReader input = new BufferedReader(new InputStreamReader(request.getInputStream()));
    StringBuilder sb = new StringBuilder();

    String line;
    // readLine removes line terminators, so a body sent over several lines is joined without
    // separators; the base64 and JSON bodies read here still parse.
    while((line=input.readLine()) != null)
      sb.append(line);
    input.close();

    return sb.toString();
  }

  /**
   * The X-Forwarded-For header is used as is, including a comma-separated list of hops; the socket
   * peer address is used only when the header is absent.
   */
  private AuditRecord getAuditRecord(HttpServletRequest req) {
    AuditRecord auditRecord = new AuditRecord();
    String ipAddress = req.getHeader("X-FORWARDED-FOR");
    if (ipAddress == null) {
      ipAddress = req.getRemoteAddr();
    }
    auditRecord.init(ipAddress);
    return auditRecord;
  }

  /**
   * MASTER_READ_WRITE audits only when the configured switch equals 1, and SLAVE_READ_ONLY uses
   * the cached table value. Every other mode, BECOMING_SLAVE included, always audits.
   */
  private boolean isClusterMgmtAuditEnabled() {
    CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
    CLDBConfiguration.CLDBMode mode = conf.getMode();
    boolean enabled = false;
    // The enum switch has no null case, so a null mode throws NullPointerException here.
    switch (mode) {
      case MASTER_READ_WRITE:
        enabled = CLDBConfigurationHolder.getInstance().auditClusterMgmtOps() == 1;
        break;
      case SLAVE_READ_ONLY:
        enabled = slaveAuditConfig.isAuditEnabled();
        break;
      default:
        enabled = true;
    }
    return enabled;
  }

  /**
   * Logs the record unless auditing is off. A failed request with a known name but no uid gets its
   * uid and primary gid looked up locally before logging.
   */
  private void auditOperation(AuditRecord auditRecord) {
    if (! isClusterMgmtAuditEnabled()) {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Audit of the cluster management operations is not enabled. Not Logging the authentication event for " + auditRecord.getUsername());
      }
      return;
    }

    // special handling for failed operation where user UID is not set. So we lookup the user in system database
    if (auditRecord.getStatus() != 0 && auditRecord.getUsername() != null && !auditRecord.getUsername().isEmpty() && auditRecord.getUid() == -1) {
      // A uid of -1 means no ticket was issued, so generateNewTicket never filled it in. Any
      // lookup failure, including a user with no groups, is ignored and the record is logged
      // without those ids.
      try {
        String userName = auditRecord.getUsername();
        UnixUserGroupHelper helper = new UnixUserGroupHelper();
        int userId = helper.getUserId(userName);
        int[] groupIds = helper.getGroups(userName);

        auditRecord.setUid(userId);
        auditRecord.setGid(groupIds[0]);
      }catch (Exception e) {
      }
    }
    // Every event from this servlet is logged against the fixed resource "cluster".
    auditRecord.setResource("cluster");
    AuditRecordLogger.getInstance().logAuditRecord(auditRecord);
  }

  /**
   * Caches the audit switch read from the configuration table for one minute, so a slave reads the
   * table at most once per minute while the cached value stays valid.
   */
  class SlaveAuditConfig {
    private boolean auditEnabled = true;
    /**
     * Starting at 0 makes isValid false until the first successful table read.
     */
    private long addedTime = 0; // time when this config was added to the object
    private long expiryInterval = (long)(1 * 60 * 1000); // 1 minute
    private CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
    private final String enabledVal = "1";

    public boolean isAuditEnabled() {
      // Inside the one-minute window the cached value is returned without touching the table.
      if (isValid()) {
        return auditEnabled;
      } else {
        try {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Reading the cluster management audit configuration from table");
          }
          Table instance = Table.getInstance();
          String clusterAudit = instance.lookupConfig("mapr.audit.cluster.mgmt.ops");
          if (clusterAudit != null && ! clusterAudit.isEmpty()) {
            // Only the exact string "1" enables auditing; "0", "true" or any other non-empty value
            // disables it and is cached.
            boolean isEnabled = clusterAudit.equals(enabledVal);
            setAuditEnabled(isEnabled);
            return auditEnabled;
          } else {
            if (LOG.isDebugEnabled()) {
              LOG.debug("Audit cluster management configuratoin lookup returned unexpected empty result");
            }
            // An empty or missing value, and a lookup exception, both return true without caching,
            // so the next call reads the table again.
            return true; // audit is enabled by default
          }
        }catch (Exception e) {
          LOG.error("Exception occured during reading the audit management configuration on slave");
          return true; // audit is enabled by default
        }
      }
    }

    public void setAuditEnabled(boolean auditEnabled) {
      this.auditEnabled = auditEnabled;
      // Setting a value also restarts the one-minute validity window.
      this.addedTime = System.currentTimeMillis();
    }

    public boolean isValid() {
      long currentTime = System.currentTimeMillis();
      // Example: a value set at time t stays valid until t + 60000 ms.
      return (currentTime < addedTime + expiryInterval);
    }
  }
}
