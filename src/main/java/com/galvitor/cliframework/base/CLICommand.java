package com.galvitor.cliframework.base;

import java.util.Collections;
import java.util.Map;

import com.galvitor.cliframework.base.inputparams.TextInputParameter;

/**
 * A command the CLI knows: its name, usage, the class that runs it, how it runs, its parameters
 * and its sub-commands (null when it has none).
 */
public class CLICommand {

  /** Where a command runs: in this process through the native client, or elsewhere. */
  public enum ExecutionTypeEnum {
    NATIVE,
    REST
  }

  private final String name;
  private final String usage;
  private final Class<? extends CLIInterface> commandClass;
  private final ExecutionTypeEnum executionType;
  private final Map<String, TextInputParameter> inputParameters;
  private final CLICommand[] subCommands;
  private String shortUsage;

  public CLICommand(String name, String usage, Class<? extends CLIInterface> commandClass,
      ExecutionTypeEnum executionType, Map<String, TextInputParameter> inputParameters,
      CLICommand[] subCommands) {
    this.name = name;
    this.usage = usage;
    this.commandClass = commandClass;
    this.executionType = executionType;
    this.inputParameters = inputParameters == null
        ? Collections.<String, TextInputParameter>emptyMap() : inputParameters;
    this.subCommands = subCommands;
  }

  public CLICommand setShortUsage(String shortUsage) {
    this.shortUsage = shortUsage;
    return this;
  }

  public String getName() {
    return name;
  }

  public String getUsage() {
    return usage;
  }

  public String getShortUsage() {
    return shortUsage;
  }

  public Class<? extends CLIInterface> getCommandClass() {
    return commandClass;
  }

  public ExecutionTypeEnum getExecutionType() {
    return executionType;
  }

  public Map<String, TextInputParameter> getInputParameters() {
    return inputParameters;
  }

  public CLICommand[] getSubCommands() {
    return subCommands;
  }
}
