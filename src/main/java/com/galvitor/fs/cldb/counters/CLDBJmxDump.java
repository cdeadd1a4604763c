/*
 * Command-line tool that connects to a JMX agent and prints chosen attributes of one fixed MBean
 * to standard output once per second. main parses the arguments into static settings and a set of
 * attribute names. It then has getJmxConnection block until a connection is open, and runDump
 * reads every selected attribute in each round. The connection objects are static fields shared by
 * these steps, so getJmxConnection must finish before runDump starts. If the RMI connection is
 * refused during dumping, the tool reconnects with unlimited retries. Status and error text goes
 * to standard error.
 */
package com.galvitor.fs.cldb.counters;

import com.galvitor.fs.cldb.counters.localjmx.CldbLocalJMX;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.rmi.ConnectException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CLDBJmxDump {
   /**
    * Shared connection state. getJmxConnection sets it, and runDump reads it on every round.
    */
   static JMXServiceURL url;
   static JMXConnector jmxc;
   static MBeanServerConnection mbsc;
   static ObjectName mbeanName; 

   private final int SLEEP_INTERVAL = 1000; // ms
   /**
    * A negative value means dump forever; -n sets it.
    */
   private static int iterationsToRun = -1;
   /**
    * The number of failed IOException attempts allowed before exiting. Zero or a negative value
    * disables the limit, which is what runDump sets before reconnecting.
    */
   private static int maxInitialReties = 30;
   private static int retrySleepInterval = 5000; // ms
   private static int port = 7220;
   private static boolean uselocalhost = false;
   private static boolean localbinding = false;

   /**
    * Holds attribute names, not the short argument keys. Because it is a set, a repeated key
    * yields one attribute, and print order follows hash order.
    */
   private static Set<String> metricsNames = new HashSet();

   public static final Logger LOG = LogManager.getLogger(CLDBJmxDump.class);
   private static String uname;
   private static String passwd;

   CLDBJmxDump()
   {
   }

   /**
    * Reads conf/jmxremote.password under CLDB_HOME. It keeps the first line whose first
    * space-separated token is the expected user and that has a second token, storing both as JMX
    * credentials. It returns false for a missing variable or file, so the caller connects without
    * credentials. A readable file with no matching line ends the process with status 0.
    */
   private boolean readMaprCredentials()
   {
       String home = System.getenv("CLDB_HOME");

       if (home == null)
       {
           printError("mapr home dir not set in environment.");
           return false;
       }
       if (home.length() == 0)
       {
           printError("mapr home dir is empty");
           return false;
       }

       String passwdFile = home + "/conf/jmxremote.password";
       try (FileInputStream  fstream = new FileInputStream(passwdFile))
       {
           BufferedReader br = new BufferedReader(new InputStreamReader(fstream));

           String strLine;
           while ((strLine = br.readLine()) != null)
           {
               String[] pair = strLine.split(" ");
               if ("mapr".equals(pair[0]) && pair.length > 1){
                   uname = pair[0];
                   passwd = pair[1];
                   return true;
               }
           } 

          LOG.error("No entry found for \"mapr\" in {}", passwdFile);

          System.exit(0);
      } catch(FileNotFoundException e) {
           LOG.error("{} file do not exist, assuming cluster is non-secure.", passwdFile);
      } catch(SecurityException e) {
          LOG.error("access denied on file {}", passwdFile);

      } 
      catch(IOException e)
      {
          LOG.error("IOException reading file {} {}",passwdFile, e.getMessage());
          printError("IOException reading file " + passwdFile + e.getMessage());
          e.printStackTrace(System.err);
      }
      return false;
   }

   /**
    * Asks CldbLocalJMX for the local connection address. If that address is null, the url field
    * keeps the value it already had.
    */
   void setupLocalJMXServiceUrl() throws Exception {
      String localJMXKey = "com.galvitor.fs.cldb.CLDB";
      CldbLocalJMX localJMX = new CldbLocalJMX(localJMXKey);
      String rawUrl = localJMX.getLocalConnection();
      if (rawUrl != null) {
         url = new JMXServiceURL(rawUrl);
      }
   }

   /**
    * Loops until an MBeanServerConnection is open, rebuilding the URL and credentials on each
    * attempt and sleeping retrySleepInterval after each failure. Only IOExceptions count toward
    * maxInitialReties. With the default of 30, the process exits on the 30th failed attempt. Other
    * exceptions are retried without limit.
    */
   private void getJmxConnection()
   {
      int retryCount = 0;
      mbsc = null;

      do {
         try
         {
            mbeanName = new ObjectName("com.galvitor.cldb:service=CLDB,name=cldbServer");
            // -l takes precedence over -L. With neither flag, the RMI URL has an empty host part.
            if (uselocalhost) {
               url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:"+port+"/jmxrmi");
            } else if (localbinding) {
               setupLocalJMXServiceUrl();
            } else {
               url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://:"+port+"/jmxrmi");
            }
            Map env = null;
            // Local binding connects without credentials. Otherwise credentials are added only if
            // the password file supplied them; if not, env stays null.
            if (!localbinding) {
               if (readMaprCredentials()) {
                  env = new HashMap();
                  String[] creds = {uname,passwd};
                  env.put("jmx.remote.credentials", creds);
               }
            }
            // Closes the connector from an earlier connection or attempt before replacing it, so
            // reconnecting does not leave it open.
            if (jmxc != null) {
               try { jmxc.close(); } catch (IOException e) { }
            }
            jmxc = JMXConnectorFactory.connect(url, env);
            mbsc = jmxc.getMBeanServerConnection();
         }
         catch(java.io.IOException ioe)
         {
            if (maxInitialReties>0 ) {
               retryCount++;
               if (retryCount >= maxInitialReties) {
                  printError("Could not connect to CLDB. exiting.");
                  LOG.error("Could not connect to CLDB. exiting.");
                  System.exit(1);
               }
            }
            printError("Could not connect to CLDB. will retry after "+(retrySleepInterval/1000)+" sec.");
            LOG.error("Could not connect to CLDB. will retry after {} sec.", (retrySleepInterval/1000));
         }
         catch(SecurityException e) {
            LOG.error("SecurityException running cldbjmxdump. {}", e.getMessage());
            printError("SecurityException running cldbjmxdump. " + e.getMessage());
            e.printStackTrace(System.err);
         }
         catch(Exception e)
         { 
            LOG.error("{} running cldbjmxdump. {}", e.getClass().getSimpleName(), e.getMessage());
            printError(e.getClass().getSimpleName() + " running cldbjmxdump. " + e.getMessage());
            e.printStackTrace(System.err);
         }
  
         if (mbsc == null)
         {
            try { Thread.sleep(retrySleepInterval); } catch(InterruptedException e) {}
         }

      } while (mbsc==null);
   }

   /**
    * A non-numeric count is reported and ignored, which keeps the previous value (default -1, run
    * forever).
    */
   private void setIterations(String str){
      try{
         iterationsToRun = Integer.parseInt(str);
      }
      catch (NumberFormatException nfe){
         LOG.error("Could not set iterations, {} .. ignored", str);
         printMessage("Could not set iterations, " + str+ " .. ignored");
      }
   }

   /**
    * The pattern always yields 23 characters, so the %-23s padding keeps the timestamp column at a
    * fixed width.
    */
   public String GetCurrentTimeStamp() {
      Date date = new Date();
      String sdf = new  SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS").format(date.getTime());
      return String.format("%-23s", sdf);
   }

   /**
    * Default metric keys for when no metric argument was given. Each key is resolved through the
    * same lookup as user arguments.
    */
   private void getDefaultJmxFields() {
      String[] defArgs = { "cmc", "cmu", "cdc", "cdu", "cda", "ccc", "ccu"};
      initializeFromArgs(defArgs);
   }

   /**
    * Handles -n count, -l, -L and -p port, and treats any other token as a key that
    * CLDBMetricsNameMap maps to an attribute name. An unknown key lists the valid keys and exits
    * with status 0. A missing or non-numeric option value prints usage, which exits, so args[i] is
    * never read past the end. If no metric was named, the method calls itself again with the
    * defaults, which contain no options.
    */
   private void initializeFromArgs(String[] args) {
      for(int i = 0; i < args.length; i=i+1)
      {
         String arg = args[i];
         if (arg.equals("-n")) {
            // next item string must be count
            ++i;
            if (i >= args.length) {
               printError("count expected after "+args[i-1]);
               printUsage();
            }
            setIterations(args[i]);
         } else if (arg.equals("-l")) {
            uselocalhost = true;
         } else if (arg.equals("-L")) {
            localbinding = true;
         } else if (arg.equals("-p")) {
            ++i;
            if (i >= args.length) {
               printError("JMX port expected after "+args[i-1]);
               printUsage();
            }
            try {
               port = Integer.parseInt(args[i]);
            } catch (NumberFormatException nfe) {
               printError("Invalid JMX port "+args[i]);
               printUsage();
            }
         } else {
            String merticName = CLDBMetricsNameMap.cldbMetricsNames.get(arg);
            // if the metric is valid then merticName should not be null
            // else print valid metricNames and exit.
            if (merticName == null) {
               printError("Invalid argument: "+ arg);
               printValidArgs(true);
            }
            metricsNames.add(merticName);
         }
      }

      if (metricsNames.size() == 0)
         getDefaultJmxFields();
   }

   /**
    * Order matters here. The arguments set the port and binding mode that getJmxConnection reads,
    * and the connection must exist before runDump reads attributes.
    */
   public static void main(String[] args) 
   {
      LOG.info("CLDBJmxDump Started.");
      CLDBJmxDump jmxDumper = new CLDBJmxDump();
      jmxDumper.initializeFromArgs(args);
      jmxDumper.getJmxConnection();
      jmxDumper.dumpMetricsNames();
      jmxDumper.runDump();
   }

   /**
    * Lists the resolved attribute names on standard error before the first dump appears on
    * standard output.
    */
   private void dumpMetricsNames() {
      printError("Metrics Names:");
      for (String str : metricsNames) 
         printError(str);
   }
 
   /**
    * In each round, every selected attribute is read into one line of "name :value" pairs. The
    * line is printed with a timestamp and logged, then the loop sleeps SLEEP_INTERVAL unless the
    * run is over.
    */
   void runDump()
   {
      int counter = 0;
      for (boolean runFlag=true;true == runFlag;)
      {
         try {
            StringBuilder sb = new StringBuilder();
            String metricName;
            counter++;
            for (Iterator<String> itr = metricsNames.iterator(); itr.hasNext();)
            {
               metricName = itr.next();
               String val = String.valueOf(mbsc.getAttribute(mbeanName, metricName));
               sb.append(metricName + " :" + val + ", ");
            }

            // Drops the trailing ", " separator. After initializeFromArgs, metricsNames holds at
            // least one name, so the builder has at least two characters here.
            sb.setLength(sb.length()-2);
            String msg = sb.toString();
            printMessage(GetCurrentTimeStamp() + " :  " + msg);
            LOG.info(msg);
         } catch (java.rmi.ConnectException e) {
           LOG.error("Connection refused by RMI Host, ill try cldb reconnect.");
            /* reconnect without a retry limit, using a shorter retry interval */
            maxInitialReties = -1;
            retrySleepInterval = 1000;
            // getJmxConnection blocks until it reconnects, and the loop then goes on with the
            // countdown and the next round.
            getJmxConnection();
         } catch (Exception e) {
           e.printStackTrace();
         }
         // With -n 3 the count drops to 2, 1 and 0 after rounds one to three, so exactly three
         // rounds run. With -n 0, one round still runs, because the check happens after the round.
         runFlag = (iterationsToRun < 0 ) ? true : (--iterationsToRun > 0);

         try{
            if (runFlag)
               Thread.sleep(SLEEP_INTERVAL);
         } catch (InterruptedException ie ){
         /* ignore */
         }
      }
   }

   private static void printError(String msg) {
      System.err.println(msg);
   }

   private static void printMessage(String msg){
      System.out.println(msg);
   }

   /**
    * Prints every key with its attribute name, and exits with status 0 when exitNow is true.
    */
   private static void printValidArgs(boolean exitNow) {
      printError("Valid arguments are as follows:");
      for(Iterator<String> itr = CLDBMetricsNameMap.cldbMetricsNames.keySet().iterator(); itr.hasNext();) {
         String key = itr.next();
         printError(key + "\t: " + CLDBMetricsNameMap.cldbMetricsNames.get(key));
      }
      if (exitNow)
         System.exit(0);
   }

   /**
    * Always ends the process with status 0 after printing the usage line and the valid keys.
    */
   private static void printUsage() {
      String usageString = "Usage : /opt/mapr/bin/cldbjmxdump [-n iterations-count]";
      printError(usageString);
      printValidArgs(false);
      System.exit(0);
   }

}
