/*
 * Runs Gateway's main as a child JVM and checks it from outside. start builds a home folder with
 * symbolic links to the natives, hostname and hostid files and a conf file, and sets MAPR_HOME to
 * it. serving adds the cluster file system options and waits for port 7660. The replication tests
 * start EsReplicaFixture's Elasticsearch node, create a JSON table with external replicas, write
 * through the table client, then poll the index for about 15 seconds. Each test force-kills the
 * gateway in finally, and the fixture then stops its node and restores the thread's class loader.
 */
package com.galvitor.fs.gateway;

import static org.junit.Assert.*;

import com.galvitor.db.Table;
import com.galvitor.db.impl.AdminImpl;
import com.galvitor.db.impl.MapRDBImpl;
import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.gateway.external.EsReplicaFixture;
import com.galvitor.fs.proto.Dbserver;

import java.io.File;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.elasticsearch.client.Client;
import org.elasticsearch.node.Node;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Gateway from its main with a conf file: loads its natives and serves with the configured values. */
public class GatewayTest {
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  /** Gateway's main on the conf (MAPR_HOME a folder with the natives, hostname and hostid), with the JVM options. */
  private Process start(String conf, String... options) throws Exception {
    // newFolder fails when home already exists, so start can run only once per test.
    File home = dir.newFolder("home");
    File lib = new File(home, "lib");
    assertTrue(lib.mkdirs());
    assertTrue(new File(home, "logs").mkdirs());
    File natives = new File(System.getProperty("native.dir", "target/native")).getAbsoluteFile();
    // The natives are symlinked from the native.dir folder into home/lib rather than copied.
    for (String n : new String[] {"libMapRClient.so.1", "libGatewayNative.so"}) {
      Files.createSymbolicLink(new File(lib, n).toPath(), new File(natives, n).toPath());
    }
    Files.write(new File(home, "hostname").toPath(), "gwhost\n".getBytes(StandardCharsets.UTF_8));
    Files.write(new File(home, "hostid").toPath(), "4242\n".getBytes(StandardCharsets.UTF_8));
    File confFile = new File(home, "gateway.conf");
    Files.write(confFile.toPath(), conf.getBytes(StandardCharsets.UTF_8));
    // The options come before the main class and the conf path, so the JVM takes them rather than
    // Gateway's main.
    ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath());
    pb.command().addAll(java.util.Arrays.asList(options));
    pb.command().addAll(java.util.Arrays.asList(Gateway.class.getName(), confFile.getPath()));
    pb.environment().put("MAPR_HOME", home.getPath());
    pb.redirectErrorStream(true).redirectOutput(new File(home, "out.txt"));
    return pb.start();
  }

  /** A second replica config of the fixture's table: its config.es, for another index. */
  private void secondConfig(String table, String name, String index, String other) throws Exception {
    // The copy of config.es has every occurrence of the index name replaced, so the second replica
    // targets another index.
    File d = new File(dir.getRoot(), "maprfs/replicas/" + table);
    Files.write(new File(d, name).toPath(), new String(Files.readAllBytes(new File(d, "config.es").toPath()),
        StandardCharsets.UTF_8).replace(index, other).getBytes(StandardCharsets.UTF_8));
  }

  /** Gateway's main serving EsReplicaFixture's cluster file system on 7660, once it answers there. */
  private Process serving() throws Exception {
    File fsRoot = new File(dir.getRoot(), "maprfs");
    // The --add-opens options open java.lang and java.util to unnamed modules. The site folder,
    // holding the fixture's core-site.xml, is put ahead of the usual class path.
    Process proc = start("", "--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens",
        "java.base/java.util=ALL-UNNAMED", "-Dmaprfs.local.dir=" + fsRoot, "-Dgalvitor.native.dir="
        + System.getProperty("native.dir", "target/native"), "-cp", new File(dir.getRoot(), "site")
        + File.pathSeparator + System.getProperty("java.class.path"));
    // Retries every 100 ms until the gateway accepts a connection on 7660, and fails if the
    // process exits first.
    for (boolean up = false; !up; ) {
      assertTrue(proc.isAlive());
      try (Socket s = new Socket("127.0.0.1", 7660)) {
        up = true;
      } catch (java.io.IOException e) {
        Thread.sleep(100);
      }
    }
    return proc;
  }

  /** The JSON table /TABLE, created with an external Elasticsearch replica for each config of replicas/TABLE (paused:
   * a config whose name starts with "paused"). */
  private static Table replicated(Configuration conf, String table, String... configs) throws Exception {
    Table t = new AdminImpl(conf).createTable("/" + table);
    // Each replica descriptor points at /replicas/TABLE/NAME, the config file under the cluster
    // file system root. A name starting with "paused" registers that replica as paused.
    for (String c : configs) {
      ((MapRFileSystem) FileSystem.get(conf)).addTableReplica(new Path("/" + table), Dbserver.TableReplicaDesc
          .newBuilder().setExternal(true).setIsPaused(c.startsWith("paused")).setTablePath("/replicas/" + table + "/" + c)
          .setReplicaClassName("com.galvitor.fs.external.es.ESSink").build(), null);
    }
    return t;
  }

  @Test
  public void servesWithConfiguredValues() throws Exception {
    // No native or file system options are passed, yet the gateway must still start and log its
    // values.
    Process proc = start("gateway.port=7671\ngateway.receive.numthreads=4\ngateway.flush.numthreads=2\n",
        "-cp", System.getProperty("java.class.path"));
    File log = new File(dir.getRoot(), "home/logs/gateway.log");
    try {
      // Waits up to 200 × 100 ms = 20 seconds for gateway.log to gain content, failing if the
      // process dies meanwhile.
      for (int i = 0; i < 200 && !(log.isFile() && log.length() > 0); i++) {
        assertTrue(proc.isAlive());
        Thread.sleep(100);
      }
      // Put memory is not set in the conf, yet the log reports 128 MB.
      assertEquals("gateway start host gwhost port 7671 receive threads 4 flush threads 2 put memory 128 MB",
          new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8).trim());
      assertTrue(proc.isAlive());
    } finally {
      // waitFor after destroyForcibly ensures the process is gone before the temporary folder is
      // removed.
      proc.destroyForcibly().waitFor();
    }
  }

  /**
   * Puts and a delete through the table client on a JSON table with an active Elasticsearch replica (and a paused
   * one) reach the index through the running gateway, on the port the table client sends to (the default 7660).
   */
  @Test
  public void carriesTableWritesToItsReplica() throws Exception {
    Node node = EsReplicaFixture.start(dir, "gwrepl", "live", "lidx", "doc", "");
    secondConfig("live", "paused.es", "lidx", "pidx");
    Process proc = serving();
    try {
      Configuration conf = new Configuration();
      // config.es writes to lidx; paused.es, its copy aimed at pidx, is added paused.
      Table t = replicated(conf, "live", "config.es", "paused.es");
      for (String id : new String[] {"a", "b", "c"}) {
        t.insertOrReplace(id, MapRDBImpl.newDocument().set("n", id.toUpperCase()));
      }
      t.delete("b");
      t.close();

      Client es = node.client();
      String seen = "";
      // Each round rebuilds seen after a refresh, so the deleted b shows up as missing, and the
      // loop stops once it reads A - C.
      for (int i = 0; i < 150 && !seen.equals("A - C"); i++) {
        Thread.sleep(100);
        if (ready(es, "lidx")) {
          es.admin().indices().prepareRefresh("lidx").get();
          seen = "";
          for (String id : new String[] {"a", "b", "c"}) {
            // A missing document is recorded as "-"; an existing one is fetched twice, once to
            // test and once to read its source.
            Object n = es.prepareGet("lidx", "doc", id).get().isExists()
                ? es.prepareGet("lidx", "doc", id).get().getSourceAsMap().get("n") : "-";
            seen += (seen.isEmpty() ? "" : " ") + n;
          }
        }
      }
      assertEquals("A - C", seen);
      // The paused replica's index is never created.
      assertFalse(es.admin().indices().prepareExists("pidx").get().isExists());
      assertTrue(proc.isAlive());
    } finally {
      proc.destroyForcibly().waitFor();
      EsReplicaFixture.stop(node);
    }
  }

  /** Whether the index exists with its primary shards started, so that it answers gets. */
  private static boolean ready(Client es, String index) {
    // The health call waits for yellow status, meaning the primary shards are started; a timed-out
    // answer counts as not ready.
    return es.admin().indices().prepareExists(index).get().isExists()
        && !es.admin().cluster().prepareHealth(index).setWaitForYellowStatus().get().isTimedOut();
  }

  /** Whether the index gets the document within 15 seconds. */
  private static boolean reaches(Client es, String index, String id) throws Exception {
    // 150 rounds of at least 100 ms make the 15 seconds, and the refresh makes recent writes
    // visible to the get.
    for (int i = 0; i < 150; i++) {
      if (ready(es, index)) {
        es.admin().indices().prepareRefresh(index).get();
        if (es.prepareGet(index, "doc", id).get().isExists()) {
          return true;
        }
      }
      Thread.sleep(100);
    }
    return false;
  }

  /** A removed external replica gets no more writes (another one still does); one not kept is refused (ENOENT). */
  @Test
  public void removedReplicaGetsNoWrites() throws Exception {
    Node node = EsReplicaFixture.start(dir, "gwrm", "rm", "ridx", "doc", "");
    secondConfig("rm", "kept.es", "ridx", "kidx");
    Process proc = serving();
    try {
      Configuration conf = new Configuration();
      Table t = replicated(conf, "rm", "config.es", "kept.es");
      MapRFileSystem fs = (MapRFileSystem) FileSystem.get(conf);
      t.insertOrReplace("a", MapRDBImpl.newDocument().set("n", "A"));
      Client es = node.client();
      // a must reach ridx before the removal, so b's later absence there comes from the removal
      // and not from a slow start.
      assertTrue(reaches(es, "ridx", "a"));
      // The descriptor names the replica by its config path alone.
      Dbserver.TableReplicaDesc gone = Dbserver.TableReplicaDesc.newBuilder().setExternal(true)
          .setTablePath("/replicas/rm/config.es").build();
      fs.removeTableReplica(new Path("/rm"), gone);
      assertEquals("/replicas/rm/kept.es",
          fs.listTableReplicas(new Path("/rm"), false, false, false).getReplicas(0).getTablePath());
      t.insertOrReplace("b", MapRDBImpl.newDocument().set("n", "B"));
      t.close();
      // Waiting for b in kidx first shows the write went through before ridx is checked for it.
      assertTrue(reaches(es, "kidx", "b"));
      assertFalse(es.prepareGet("ridx", "doc", "b").get().isExists());
      // Removing the same replica a second time throws an IOException whose message ends in (2).
      java.io.IOException e = assertThrows(java.io.IOException.class,
          () -> fs.removeTableReplica(new Path("/rm"), gone));
      assertTrue(e.getMessage(), e.getMessage().endsWith("(2)"));
    } finally {
      proc.destroyForcibly().waitFor();
      EsReplicaFixture.stop(node);
    }
  }

  /** A field that a mutation's delete or a replacing insertOrReplace removes from a row leaves the replica too. */
  @Test
  public void removesFromTheReplicaWhatAWriteRemoved() throws Exception {
    Node node = EsReplicaFixture.start(dir, "gwrm", "rm", "ridx", "doc", "");
    Process proc = serving();
    try {
      Configuration conf = new Configuration();
      Table t = replicated(conf, "rm", "config.es");
      t.insertOrReplace("p1", MapRDBImpl.newDocument().set("name", "x").set("tags", "t"));
      // The mutation deletes only the tags field of p1, so the replica should keep just name.
      t.update("p1", MapRDBImpl.newMutation().delete("tags"));
      t.insertOrReplace("p4", MapRDBImpl.newDocument().set("name", "y").set("age", 4).set("city", "c")
          .set("status", "s"));
      // Replacing p4 with fewer fields must drop city and status from the replica and change age
      // to 5.
      t.insertOrReplace("p4", MapRDBImpl.newDocument().set("name", "y").set("age", 5));
      t.close();
      List<Map<String, Object>> want = java.util.Arrays.asList(Map.of("name", "x"), Map.of("name", "y", "age", 5));
      List<Map<String, Object>> seen = null;
      // Polls until both sources equal the expected maps; map equality ignores field order.
      for (int i = 0; i < 150 && !want.equals(seen); i++) {
        Thread.sleep(100);
        if (ready(node.client(), "ridx")) {
          seen = java.util.Arrays.asList(node.client().prepareGet("ridx", "doc", "p1").get().getSourceAsMap(),
              node.client().prepareGet("ridx", "doc", "p4").get().getSourceAsMap());
        }
      }
      assertEquals(want, seen);
    } finally {
      proc.destroyForcibly().waitFor();
      EsReplicaFixture.stop(node);
    }
  }
}
