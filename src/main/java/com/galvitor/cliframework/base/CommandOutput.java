package com.galvitor.cliframework.base;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * What a command gives back: a tree of named values.
 */
public class CommandOutput {

  /** One level of the output: named values and nested levels, in the order they were added. */
  public static class OutputHierarchy {
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final List<OutputHierarchy> children = new ArrayList<>();

    public OutputHierarchy() {
    }

    public void addValue(String name, Object value) {
      values.put(name, value);
    }

    public void addChild(OutputHierarchy child) {
      children.add(child);
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder();
      for (Map.Entry<String, Object> e : values.entrySet()) {
        sb.append(e.getKey()).append('\t').append(e.getValue()).append('\n');
      }
      for (OutputHierarchy c : children) {
        sb.append(c);
      }
      return sb.toString();
    }
  }

  private OutputHierarchy output;

  public CommandOutput() {
  }

  public void setOutput(OutputHierarchy output) {
    this.output = output;
  }

  public OutputHierarchy getOutput() {
    return output;
  }

  @Override
  public String toString() {
    return output == null ? "" : output.toString();
  }
}
