package com.galvitor.fs.clicommands;

import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FsShell;
import org.apache.hadoop.util.ToolRunner;

/**
 * The file commands behind the CLI's native commands. CommandProcessor takes a shell-style
 * argument list ("-ls", path) and runs it against the default file system, printing to stdout.
 */
public class MapRCliCommands {

  private MapRCliCommands() {
  }

  /**
   * Runs the command; throws when it fails (an unknown command, a missing path, ...).
   */
  public static void CommandProcessor(String[] args) throws Exception {
    if (args == null || args.length == 0) {
      throw new IllegalArgumentException("No command given");
    }
    int rc = ToolRunner.run(new FsShell(new Configuration()), args);
    if (rc != 0) {
      throw new IOException("Command " + Arrays.toString(args) + " failed with status " + rc);
    }
  }
}
