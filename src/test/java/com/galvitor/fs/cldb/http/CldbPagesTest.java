/*
 * Starts the CLDB main as a child JVM in a temporary home directory, then requests its pages over
 * HTTP. The home gets copies of the webapps tree, the hostid and hostname files, a lib symlink to
 * native libraries, and generated cluster and cldb configuration files naming free ports. Setup
 * polls /cldb.jsp every 250 ms and only returns once it answers 200, failing after 90 seconds or
 * as soon as the child exits, so each test can assume the server is up. request folds the status
 * code and body into one string, so tests check both with startsWith and contains.
 */
package com.galvitor.fs.cldb.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galvitor.fs.cldb.CLDB;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The CLDB's Jetty pages (the compiled JSP pages and the login servlet), served by a CLDB started
 * from its main with the shipped webapps and free ports; no ZooKeeper is reachable, so the CLDB
 * stays in its first mode and the pages show their header part.
 */
public class CldbPagesTest {
  static Process cldb;
  static int web;

  /**
   * The socket is closed before returning, so the port is free again but not reserved; the child
   * process binds it later.
   */
  static int freePort() throws Exception {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  @BeforeClass
  public static void startCldb() throws Exception {
    File home = Files.createTempDirectory("cldb-pages").toFile();
    Path webapps = Paths.get("conf/webapps");
    try (Stream<Path> files = Files.walk(webapps)) {
      // Files.walk yields the root and each directory before its contents; copying a directory
      // creates an empty one, so target folders exist before their files arrive, and the root
      // itself relativizes to the empty path and becomes home/webapps.
      for (Path p : (Iterable<Path>) files::iterator) {
        Files.copy(p, home.toPath().resolve("webapps").resolve(webapps.relativize(p).toString()),
            StandardCopyOption.REPLACE_EXISTING);
      }
    }
    // The native directory comes from the native.dir property, defaulting to target/native, and is
    // made absolute so the link resolves from inside the temporary home.
    Files.createSymbolicLink(home.toPath().resolve("lib"),
        Paths.get(System.getProperty("native.dir", "target/native")).toAbsolutePath());
    Files.copy(Paths.get("conf/hostid"), home.toPath().resolve("hostid"));
    Files.copy(Paths.get("conf/hostname"), home.toPath().resolve("hostname"));
    new File(home, "conf").mkdir();
    // The same rpc port is written both into the cluster entry and as cldb.port, so the cluster
    // file names the CLDB's own address.
    int rpc = freePort();
    web = freePort();
    Files.write(home.toPath().resolve("conf/mapr-clusters.conf"),
        ("my.cluster.com secure=false 127.0.0.1:" + rpc + "\n").getBytes());
    File conf = new File(home, "conf/cldb.conf");
    // The ZooKeeper port is freshly freed and nothing here starts a server on it.
    Files.write(conf.toPath(), ("cldb.zookeeper.servers=127.0.0.1:" + freePort() + "\ncldb.port=" + rpc
        + "\ncldb.web.port=" + web + "\n").getBytes());
    // The child uses this JVM's java binary and classpath with the home prepended, so files in the
    // home are also visible as classpath resources; stdout and stderr both go to cldb.log, which
    // the failure message points to.
    ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-Dmapr.home.dir=" + home, "-cp", home + File.pathSeparator + System.getProperty("java.class.path"),
        CLDB.class.getName(), conf.getPath())
        .redirectErrorStream(true).redirectOutput(new File(home, "cldb.log"));
    pb.environment().put("MAPR_HOME", home.getPath());
    cldb = pb.start();
    // Each pass sleeps 250 ms before the next probe; an IOException means the web port is not
    // accepting connections yet.
    for (long end = System.currentTimeMillis() + 90_000; ; Thread.sleep(250)) {
      try {
        if (get("/cldb.jsp").startsWith("200 ")) {
          break;
        }
      } catch (java.io.IOException e) {
        // not listening yet
      }
      if (System.currentTimeMillis() > end || !cldb.isAlive()) {
        throw new AssertionError("no CLDB pages on " + web + ", see " + home + "/cldb.log");
      }
    }
  }

  @AfterClass
  public static void stopCldb() {
    // Only the process is killed; the temporary home and its log stay on disk.
    cldb.destroyForcibly();
  }

  /** "STATUS body" of a GET, or of a POST when body is given. */
  static String request(String path, String body) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + web + path).openConnection();
    c.setConnectTimeout(5000);
    c.setReadTimeout(30000);
    if (body != null) {
      c.setRequestMethod("POST");
      c.setDoOutput(true);
      try (OutputStream o = c.getOutputStream()) {
        o.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    int status = c.getResponseCode();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // getInputStream throws for 4xx and 5xx statuses, so error bodies are read from
    // getErrorStream, which may return null when there is no body.
    try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
      if (in != null) {
        in.transferTo(out);
      }
    }
    // For example a successful page gives "200 " followed by its HTML.
    return status + " " + out.toString("UTF-8");
  }

  static String get(String path) throws Exception {
    return request(path, null);
  }

  @Test
  public void clusterPage() throws Exception {
    String page = get("/cldb.jsp");
    assertTrue(page, page.startsWith("200 ") && page.contains("Container Location Database")
        && page.contains("CLDB mode : INITIALIZE"));
  }

  @Test
  public void volumePage() throws Exception {
    String page = get("/volume.jsp?volumename=mapr.cldb.internal");
    assertTrue(page, page.startsWith("200 ") && page.contains("Volume Information"));
  }

  @Test
  public void snapshotsPage() throws Exception {
    String page = get("/snapshots.jsp");
    assertTrue(page, page.startsWith("200 ") && page.contains("Snapshots"));
  }

  @Test
  public void loginWithAWrongPasswordIsRefused() throws Exception {
    // The refusal is expected in the JSON body, status 22 with a null ticketAndKeyString, while
    // the HTTP status itself stays 200.
    String resp = request("/login/password",
        "{\"userName\":\"" + System.getProperty("user.name") + "\",\"passWord\":\"not-the-password-7Qx\"}");
    assertTrue(resp, resp.startsWith("200 ") && resp.contains("\"status\":22")
        && resp.contains("Invalid username/password") && resp.contains("\"ticketAndKeyString\":null"));
  }
}
