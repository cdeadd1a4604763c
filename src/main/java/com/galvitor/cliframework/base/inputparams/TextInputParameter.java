/*
 * Holds the fixed description of one "-name value" parameter; CLIBaseClass.getParamTextValue falls
 * back on required and defaultValue when the command line gives no value.
 */
package com.galvitor.cliframework.base.inputparams;

/**
 * A text parameter of a command: "-name value".
 */
public class TextInputParameter {
  private final String name;
  private final String description;
  private final boolean required;
  /**
   * null means no default, so a missing value throws even for an optional parameter.
   */
  private final String defaultValue;

  public TextInputParameter(String name, String description, boolean required, String defaultValue) {
    this.name = name;
    this.description = description;
    this.required = required;
    this.defaultValue = defaultValue;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public boolean isRequired() {
    return required;
  }

  public String getDefaultValue() {
    return defaultValue;
  }
}
