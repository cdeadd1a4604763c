package com.galvitor.cliframework.base;

import java.util.List;

import com.galvitor.cliframework.base.inputparams.TextInputParameter;

/**
 * Base of the commands: the parsed input and the command it was parsed for.
 */
public abstract class CLIBaseClass implements CLIInterface {
  protected final ProcessedInput input;
  protected final CLICommand command;

  public CLIBaseClass(ProcessedInput input, CLICommand command) {
    this.input = input;
    this.command = command;
  }

  /**
   * The index-th value given for the text parameter, else its default. Throws when neither
   * exists, or the parameter is required and was not given.
   */
  public String getParamTextValue(String name, int index) throws CLIProcessingException {
    List<String> values = input == null ? null : input.getParameterValues(name);
    if (values != null && index >= 0 && index < values.size()) {
      return values.get(index);
    }
    TextInputParameter p = command == null ? null : command.getInputParameters().get(name);
    if (p == null) {
      throw new CLIProcessingException("Unknown parameter " + name);
    }
    if (p.isRequired() || p.getDefaultValue() == null) {
      throw new CLIProcessingException("Missing value for parameter -" + name);
    }
    return p.getDefaultValue();
  }
}
