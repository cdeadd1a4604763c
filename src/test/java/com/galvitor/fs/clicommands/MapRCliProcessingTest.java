package com.galvitor.fs.clicommands;

import static org.junit.Assert.*;

import com.galvitor.cliframework.base.CLICommand;
import com.galvitor.cliframework.base.CLIInterface;
import com.galvitor.cliframework.base.ProcessedInput;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The "files" command, created by the CLI framework from its command entry, lists a path. */
public class MapRCliProcessingTest {
  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  @Test
  public void filesListsThePath() throws Exception {
    assertTrue(new File(dir.getRoot(), "listed-file").createNewFile());
    CLICommand cmd = MapRCliProcessing.filesList;
    ProcessedInput in = new ProcessedInput(new String[] {"files", "-path", dir.getRoot().getPath()});
    assertEquals(cmd.getName(), in.getCommandName());
    CLIInterface c = cmd.getCommandClass().getConstructor(ProcessedInput.class, CLICommand.class)
        .newInstance(in, cmd);
    PrintStream old = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    System.setOut(new PrintStream(out, true));
    try {
      assertNotNull(c.executeRealCommand());
    } finally {
      System.setOut(old);
    }
    assertTrue(out.toString(), out.toString().contains("listed-file"));
  }
}
