package com.galvitor.cliframework.base;

/**
 * A command that can be run.
 */
public interface CLIInterface {
  CommandOutput executeRealCommand() throws CLIProcessingException;
}
