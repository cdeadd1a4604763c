package com.galvitor.cliframework.util;

import com.galvitor.fs.cli.proto.CLIProto;

/**
 * Something a list can be filtered on. For the field a filter names, getValueInData gives the
 * item's value (a String, Integer, Long or Boolean, or an array of them when the item has
 * several) and getValueInFilter the filter's operand read with the matching type; either is
 * null for a field the item does not have.
 */
public interface Filterable {
  Object getValueInData(CLIProto.Filter filter);

  Object getValueInFilter(CLIProto.Filter filter);

  /** Clears the item so that it can be filled again; nothing to clear by default. */
  default void reset() {
  }
}
