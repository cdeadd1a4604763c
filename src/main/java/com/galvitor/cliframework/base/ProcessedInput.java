package com.galvitor.cliframework.base;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A command line split into the command name and its parameters: "name -p v1 -p v2 -q w" gives
 * p = [v1, v2] and q = [w]. A parameter given without a value has the value "".
 */
public class ProcessedInput {
  private final String commandName;
  private final Map<String, List<String>> params = new LinkedHashMap<>();

  public ProcessedInput(String[] args) throws CLIProcessingException {
    if (args == null || args.length == 0) {
      throw new CLIProcessingException("No command given");
    }
    commandName = args[0];
    for (int i = 1; i < args.length; i++) {
      if (!args[i].startsWith("-") || args[i].length() < 2) {
        throw new CLIProcessingException("Expected a -parameter at " + args[i]);
      }
      String name = args[i].substring(1);
      String value = "";
      if (i + 1 < args.length && !args[i + 1].startsWith("-")) {
        value = args[++i];
      }
      params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }
  }

  public String getCommandName() {
    return commandName;
  }

  /** The values given for the parameter, null if it was not given. */
  public List<String> getParameterValues(String name) {
    return params.get(name);
  }
}
