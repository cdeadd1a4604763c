// Starter for a real Elasticsearch 2.2.0 node (with lang-groovy) in this JVM, standing in for the external ES cluster.
package com.galvitor.fs.external.es;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Collections;

import org.elasticsearch.Version;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.env.Environment;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.internal.InternalSettingsPreparer;
import org.elasticsearch.script.groovy.GroovyPlugin;

/**
 * Runs one data node on 127.0.0.1 with its home in a given directory. The sink's file scripts
 * (add_to_arrays, delete_fields, shipped as resources under elasticsearch/scripts) are copied into
 * the node's config/scripts before it starts. ES refuses to run as root through its own launcher;
 * started this way it runs under any user.
 */
public class EmbeddedESNode extends Node {
  static final String[] SCRIPTS = {"add_to_arrays.groovy", "delete_fields.groovy"};

  private EmbeddedESNode(Settings settings) {
    super(InternalSettingsPreparer.prepareEnvironment(settings, null), Version.CURRENT,
        Collections.singletonList(GroovyPlugin.class));
  }

  /**
   * Starts a node of the given cluster with its home, data and scripts under home, transport on
   * transportPort (9300 when 0), no HTTP.
   */
  public static Node start(String home, String clusterName, int transportPort) throws IOException {
    Path scripts = Paths.get(home, "config", "scripts");
    Files.createDirectories(scripts);
    for (String s : SCRIPTS) {
      try (InputStream in = EmbeddedESNode.class.getClassLoader()
          .getResourceAsStream("elasticsearch/scripts/" + s)) {
        if (in == null) {
          throw new IOException("script resource elasticsearch/scripts/" + s + " not found");
        }
        Files.copy(in, scripts.resolve(s), StandardCopyOption.REPLACE_EXISTING);
      }
    }
    Settings settings = Settings.settingsBuilder()
        .put("path.home", home)
        .put("cluster.name", clusterName)
        .put("node.name", "embedded")
        .put("network.host", "127.0.0.1")
        .put("transport.tcp.port", transportPort == 0 ? 9300 : transportPort)
        .put("http.enabled", false)
        .put("discovery.zen.ping.unicast.hosts", "127.0.0.1:" + (transportPort == 0 ? 9300 : transportPort))
        .build();
    Node node = new EmbeddedESNode(settings);
    node.start();
    node.client().admin().cluster().prepareHealth().setWaitForYellowStatus().execute().actionGet();
    return node;
  }

  /** Usage: EmbeddedESNode home clusterName [transportPort]; runs until the process ends. */
  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("Usage: EmbeddedESNode <home dir> <cluster name> [transport port]");
      System.exit(1);
    }
    Node node = start(args[0], args[1], args.length > 2 ? Integer.parseInt(args[2]) : 0);
    System.out.println("Elasticsearch node " + args[1] + " started on 127.0.0.1");
    Runtime.getRuntime().addShutdownHook(new Thread(node::close));
    Thread.currentThread().join();
  }
}
