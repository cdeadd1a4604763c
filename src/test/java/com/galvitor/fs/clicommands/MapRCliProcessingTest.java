/*
 * Runs the files command two ways. In process, it builds the command class reflectively from
 * MapRCliProcessing.filesList and calls executeRealCommand. In a child JVM, it runs MapRCli's main
 * as dump files. Each way checks that a file created in a temporary folder appears in the listing,
 * and a missing path must raise CLIProcessingException.
 */
package com.galvitor.fs.clicommands;

import static org.junit.Assert.*;

import com.galvitor.cli.MapRCli;
import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.CLIProcessingException;
import com.galvitor.cliframework.base.ProcessedInput;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The "files" command, created by the CLI framework from its command entry, lists a path; the
 * CLI stand-in runs it as "dump files".
 */
public class MapRCliProcessingTest {
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  @Test
  public void filesListsThePath() throws Exception {
    assertTrue(new File(dir.getRoot(), "listed-file").createNewFile());
    CLICommand cmd = MapRCliProcessing.filesList;
    // The first argument is the command name, which the assertion below requires to equal the
    // entry's name.
    ProcessedInput in = new ProcessedInput(new String[] {"files", "-path", dir.getRoot().getPath()});
    assertEquals(cmd.getName(), in.getCommandName());
    // The command class must have a public constructor taking the processed input and the command
    // entry.
    CLIInterface c = cmd.getCommandClass().getConstructor(ProcessedInput.class, CLICommand.class)
        .newInstance(in, cmd);
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The command prints to System.out, so output goes to a buffer, and finally restores the old
    // stream even when the command throws.
    System.setOut(new PrintStream(out, true));
    try {
      assertNotNull(c.executeRealCommand());
    } finally {
      System.setOut(old);
    }
    assertTrue(out.toString(), out.toString().contains("listed-file"));
  }

  @Test(expected = CLIProcessingException.class)
  public void filesOnAMissingPathIsACommandError() throws Exception {
    CLICommand cmd = MapRCliProcessing.filesList;
    ProcessedInput in = new ProcessedInput(new String[] {"files", "-path", new File(dir.getRoot(), "missing").getPath()});
    cmd.getCommandClass().getConstructor(ProcessedInput.class, CLICommand.class).newInstance(in, cmd)
        .executeRealCommand();
  }

  @Test
  public void dumpFilesThroughTheCli() throws Exception {
    assertTrue(new File(dir.getRoot(), "listed-file").createNewFile());
    Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
        "-cp", System.getProperty("java.class.path"), MapRCli.class.getName(),
        "dump", "files", "-path", dir.getRoot().getPath()).redirectErrorStream(true).start();
    // All output is read before waitFor, so the child cannot stall on a full pipe; stderr is
    // merged into the same stream.
    String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(out, 0, p.waitFor());
    // The child's listing carries the file's full path, not just its name.
    assertTrue(out, out.contains(new File(dir.getRoot(), "listed-file").getPath()));
  }
}
