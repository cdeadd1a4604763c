package com.galvitor.fs.gateway.external;

import com.galvitor.fs.MapRFileSystem;
import com.galvitor.fs.external.es.EmbeddedESNode;

import java.io.File;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.elasticsearch.node.Node;
import org.junit.rules.TemporaryFolder;

/**
 * An Elasticsearch node on a free port, and the cluster file system (the local-directory stand-in)
 * holding its settings as target cluster t1 and a replica's config.es; core-site.xml, with the
 * cluster file system as default, goes on the thread's class loader, where Hadoop reads it.
 */
public final class EsReplicaFixture {
  private static ClassLoader saved;

  private EsReplicaFixture() {
  }

  static void write(File root, String path, String text) throws Exception {
    File f = new File(root, path);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  /** siteProperties: further core-site.xml properties, as XML. */
  public static Node start(TemporaryFolder dir, String cluster, String replica, String index, String type,
      String siteProperties) throws Exception {
    int port;
    try (ServerSocket s = new ServerSocket(0)) {
      port = s.getLocalPort();
    }
    Node node = EmbeddedESNode.start(dir.newFolder("es").getPath(), cluster, port);
    File fsRoot = dir.newFolder("maprfs");
    System.setProperty("galvitor.native.dir", System.getProperty("native.dir", "target/native"));
    System.setProperty("maprfs.local.dir", fsRoot.getPath());
    write(fsRoot, "opt/external/elasticsearch/clusters/t1/config/elasticsearch.yml", "cluster.name: " + cluster + "\n");
    write(fsRoot, "opt/external/elasticsearch/clusters/t1/config/transport.yml",
        "transport.client.initial_nodes:\n  - 127.0.0.1:" + port + "\n");
    write(fsRoot, "replicas/" + replica + "/config.es", "sink.class.path: /opt/mapr/lib/external\n"
        + "es.target.name: t1\nes.index.name: " + index + "\nes.index.type: " + type + "\n");
    File site = dir.newFolder("site");
    write(site, "core-site.xml", "<configuration>"
        + "<property><name>fs.defaultFS</name><value>maprfs:///</value></property>"
        + "<property><name>fs.maprfs.impl</name><value>" + MapRFileSystem.class.getName() + "</value></property>"
        + siteProperties + "</configuration>");
    saved = Thread.currentThread().getContextClassLoader();
    Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {site.toURI().toURL()}, saved));
    return node;
  }

  public static void stop(Node node) {
    Thread.currentThread().setContextClassLoader(saved);
    if (node != null) {
      node.close();
    }
  }
}
