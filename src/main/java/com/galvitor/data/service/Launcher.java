package com.galvitor.data.service;

import com.google.common.base.Preconditions;
import com.galvitor.data.gateway.Configs;
import com.galvitor.data.gateway.MapRDataGrpcService;
import com.galvitor.web.security.WebSecurityManager;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.ojai.Document;
import org.ojai.json.Json;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.misc.Signal;

public class Launcher {
  private static final Logger logger = LoggerFactory.getLogger(Launcher.class);

  private static final String DEFAULT_PROCESS_NAME = "data-access-gateway";

  private static String processName = DEFAULT_PROCESS_NAME;
  private static final Document config = Json.newDocument();

  /**
   * This is the entry point of the data gateway executable. The Launcher performs a few initial
   * tasks to bring up the data access gateway. These are listed below.
   *
   * <p>Parse command line options, and set 'config' accordingly. Configure a single instance of
   * WebSecurity. Configure PAM authentication unless the spoof authenticator is enabled. Configure
   * and instantiate a MapR Data Gateway instance. Add listener for SIGINT; the listener will invoke
   * a shutdown call to the gateway if SIGINT signal is received.
   *
   * <p>On failure the process exits with code 22 for illegal arguments and 1 otherwise.
   *
   * @param args Command line parameters.
   */
  public static void main(String[] args) throws Exception {
    try {

      parseArgs(args);

      // Must follow parseArgs so that --process takes effect.
      WebSecurityManager.getSecurityManager(processName);

      // PAM is only needed when the real authenticator is used.
      if (!Configs.getBoolean(config, "auth.spoof.authenticator", false)) {
        configPAMAuth();
      }


      MapRDataGrpcService service = new MapRDataGrpcService(config);
      service.start();

      // Registered after start, so a SIGINT arriving earlier gets the default handling.
      Signal.handle(new Signal("INT"), sig -> shutDown(service));

      service.awaitTermination();
      logger.info("Service terminated.");
    } catch (Exception e) {
      if (logger.isDebugEnabled()) {
        logger.debug(e.getMessage(), e);
      } else {
        logger.error(e.getMessage());
      }
      System.exit((e instanceof IllegalArgumentException) ? 22 : 1);
    }
  }

  private static void configPAMAuth() {

    // Collect the PAM service names of the "jpamLogin" JAAS entries into a comma-separated list.
    Configuration oldConfig = Configuration.getConfiguration();
    AppConfigurationEntry[] maprLoginConf = oldConfig.getAppConfigurationEntry("jpamLogin");
    if (maprLoginConf == null) {
      throw new IllegalStateException("No JAAS configuration entry named `jpamLogin` was found.");
    }
    StringBuilder pamConfigFiles = new StringBuilder();
    for (AppConfigurationEntry entry : maprLoginConf) {
      if (entry.getOptions().containsKey("serviceName")) {
        pamConfigFiles.append(",").append(entry.getOptions().get("serviceName"));
      }
    }

    if (pamConfigFiles.length() == 0) {
      throw new IllegalStateException(
          "No `serviceName` option is set in the `jpamLogin` JAAS configuration entries.");
    }
    // Drops the leading comma from the list, so ",login,sshd" becomes "login,sshd".
    config.set("auth.pam.config.files", pamConfigFiles.substring(1));
  }

   private static void shutDown(MapRDataGrpcService service) {
    logger.info("Shutdown requested, initiating service termination.");
    service.stop();
  }

  private static void parseArgs(final String[] args) {
    Preconditions.checkNotNull(config);
    String currentArg = null;
    try {
      for (int i = 0; i < args.length; i++) {
        // currentArg keeps the flag rather than its value, so the missing-value message names the
        // flag.
        currentArg = args[i];
        switch (currentArg) {
          case "-p":
          case "--port":
            // args[++i] consumes the next argument; if it is absent the catch below reports it.
            // NumberFormatException is an IllegalArgumentException, so a bad port exits with 22.
            int port = Integer.parseInt(args[++i]);
            config.set("grpc.service.port", port);
            break;
          case "--process":
            processName = args[++i];
            break;
          case "--ssl":
            config.set("grpc.service.ssl.enabled", args[++i]);
            break;
          case "--auth":
            // Any value other than "true" (ignoring case) gives false.
            config.set("grpc.service.auth.required", Boolean.valueOf(args[++i]).booleanValue());
            break;
          case "--spoofauth":
            config.set("auth.spoof.authenticator", Boolean.valueOf(args[++i]).booleanValue());
            break;
          default:
            if (currentArg.startsWith("-P")) {
              // A split limit of 2 keeps any further '=' in the value: "-Pa.b=x=y" gives key "a.b"
              // and value "x=y"; with no '=' the array has length 1.
              String[] propKeyValue = currentArg.substring(2).split("=", 2);
              String key = propKeyValue[0];
              if (propKeyValue.length == 1) {
                illegalArgument("A value for the property `%s` wasn't specified.", key);
              } else if (config.getValue(key) != null) {
                illegalArgument(
                    "The value for the property `%s` is already set to `%s`.",
                    key, config.getValue(key));
              }
              config.set(key, propKeyValue[1]);
            } else {
              illegalArgument("Unknown parameter `%s`.", currentArg);
            }
        }
      }
    } catch (ArrayIndexOutOfBoundsException e) {
      illegalArgument("The parameter `%s` requires a value.", currentArg);
    }
  }

  /**
   * Always throws; the return type only lets callers use it where an exception is expected.
   */
  private static IllegalArgumentException illegalArgument(String format, Object... args) {
    throw new IllegalArgumentException(String.format(format, args));
  }
}
