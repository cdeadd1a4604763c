package com.galvitor.fs.cldb.http;

import com.galvitor.baseutils.acls.SecurityCommandHelper;
import com.galvitor.fs.cldb.CLDBServer;
import com.galvitor.fs.cldb.CLDBServerHolder;
import com.galvitor.fs.cldb.conf.CLDBConfiguration;
import com.galvitor.fs.cldb.conf.CLDBConfigurationHolder;
import com.galvitor.fs.proto.Security;
import com.galvitor.login.PasswordAuthentication;
import com.galvitor.security.JNISecurity;
import com.galvitor.security.UnixUserGroupHelper;

import java.security.SecureRandom;
import java.util.Random;

import javax.servlet.http.HttpServletRequest;

public class SecureLoginUtil {

  private String errMsg = null;
  private int sport = JNISecurity.GetCldbHttpsPort(CLDBConfigurationHolder.getInstance().getClusterName());
  private boolean isSecurityEnable = JNISecurity.IsSecurityEnabled(CLDBConfigurationHolder.getInstance().getClusterName());
  private String serverCsrfToken;

  /**
   * Provides if the cluster is running with security enabled
   *
   * @return true if security is enabled else false
   */
  public boolean isSecurityEnabled() {
    return isSecurityEnable;
  }

  /**
   * Gets the secure URL for the cluster
   *
   * @param request The incoming HTTP request
   * @return The secure URL for the cluster as a string
   */
  public String getSecureURL(HttpServletRequest request) {
    return "https://" + request.getServerName() + ":" + sport + "/login.jsp";
  }

  /**
   * Retrieves the last error message
   *
   * @return The error message as a string
   */
  public String getErrMsg() {
    return errMsg;
  }

  /**
   * Generates a new CSRF token and returns it
   *
   * @return The CSRF token as a string
   */
  public String getCsrfToken() {
    generateCsrfToken();
    return serverCsrfToken;
  }

  /**
   * Sets the error message
   *
   * @param errMsg The error message
   */
  public void setErrMsg(String errMsg) {
    this.errMsg = errMsg;
  }

  /**
   * Checks if the request is secure
   *
   * @param request The incoming HTTP request
   * @return true if the request is secure else false
   */
  public boolean isRequestSecure(HttpServletRequest request) {
    return request.isSecure();
  }

  /**
   * Checks if the CLDB server is running in master mode
   *
   * @return boolean value indicating the master or not
   */
  public boolean isCldbMaster() {
    CLDBServerHolder.getInstance();
    CLDBConfiguration conf = CLDBConfigurationHolder.getInstance();
    if (conf.getMode() != CLDBConfiguration.CLDBMode.MASTER_READ_WRITE
        && conf.getMode() != CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {
      errMsg = "CLDB is not yet ready to accept request.";
      return false;
    }

    if (conf.getMode() == CLDBConfiguration.CLDBMode.SLAVE_READ_ONLY) {
      errMsg = "Not an CLDB master, Please connect to CLDB Master.";
      return false;
    }
    return true;
  }

  /**
   * Processes the incoming HTTP request
   *
   * @param request The incoming HTTP request
   * @return true if processing is successful else false
   */
  public boolean processRequest(HttpServletRequest request) {
    String username = request.getParameter("Username");
    String password = request.getParameter("Password");
    String csrfToken = request.getParameter("CSRFToken");

    if(username == null || "".equals(username)) {
        errMsg = null;
        return false;
    }

    if(!"Username".equals(username)) {
      if (password != null && !"".equals(password) && !"Password".equals(password)) {
        if(csrfToken != null && csrfToken.equals(request.getSession().getAttribute("CSRFToken"))) {
          if(PasswordAuthentication.authenticate(username, password)) {
            UnixUserGroupHelper uugh = new UnixUserGroupHelper();
            int uid = uugh.getUserId(username);
            int[] gids = uugh.getGroups(username);

            Security.CredentialsMsg.Builder credsBuilder = Security.CredentialsMsg.newBuilder();
            credsBuilder.setUserName(username);
            credsBuilder.setUid(uid);
            boolean gotGid = false;
            for (long gid : gids) {
              credsBuilder.addGids((int)gid);
              gotGid = true;
            }

            if (!gotGid) {
              credsBuilder.addGids(uid);
              gids = new int[1];
              gids[0] = uid;
            }

            Security.CredentialsMsg cldbCreds = credsBuilder.build();

            CLDBServer cldbServer = CLDBServerHolder.getInstance();
            if(cldbServer.canPerformActionOnCluster(cldbCreds, SecurityCommandHelper.CLUSTER_READ_MASK)) {
              return true;
            }

            errMsg = "You do not have permissions to access the CLDB page. Please talk to your cluster admin";
          } else {
            errMsg = "You do not have permissions to access the CLDB page. Please talk to your cluster admin";
          }
        } else {
          errMsg = "Invalid Csrf Token";
        }
      } else {
        errMsg = "Invalid Password, Password cannot be null";
      }
    } else {
      errMsg = "Invalid Username, Username cannot be null";
    }

    return false;
  }

  /**
   * Generates the CSRF token
   */
  public void generateCsrfToken() {
    int leftLimit = 48; // numeral '0'
    int rightLimit = 122; // letter 'z'
    int targetStringLength = 40;
    Random random = new SecureRandom();

    serverCsrfToken = random.ints(leftLimit, rightLimit + 1)
        .filter(i -> (i <= 57 || i >= 65) && (i <= 90 || i >= 97))
        .limit(targetStringLength)
        .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append)
        .toString();
  }
}
