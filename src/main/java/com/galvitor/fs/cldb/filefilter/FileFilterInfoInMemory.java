/*
 * Wraps one set of file filter properties so a CLI filter can be checked against it. For the field
 * id carried by the filter, getValueInData reads that field from the properties, and
 * getValueInFilter reads the matching typed value from the filter: a string for name and
 * description, and a signed 32-bit integer for id.
 */
package com.galvitor.fs.cldb.filefilter;

import com.galvitor.cliframework.util.Filterable;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cli.proto.CLIProto;
import com.galvitor.fs.proto.Common;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class FileFilterInfoInMemory implements Filterable {
  private static final Logger LOG =
      LogManager.getLogger(FileFilterInfoInMemory.class);
  Common.FileFilterProperties fProps = null;

  FileFilterInfoInMemory (Common.FileFilterProperties fProps) {
    this.fProps = fProps;
  }

  public Common.FileFilterProperties getFileFilterProperties() {
    return fProps;
  }

  /**
   * Returns null both when the field is unset in the properties and when the field id is not name,
   * id or description, so callers cannot tell those two cases apart.
   */
  public Object getValueInData(CLIProto.Filter filter) {
    int field = filter.getFieldId();
    switch (CLDBProto.FileFilterInfoFields.valueOf(field)) {
      case filterName:
        if(fProps.hasFilterName()) {
          return fProps.getFilterName();
        }
        break;
      case filterId:
        if(fProps.hasFilterId()) {
          return fProps.getFilterId();
        }
        break;
      case description:
        if(fProps.hasDescription()) {
          return fProps.getDescription();
        }
        break;
      default:
        break;
    }
    return null;
  }

  @Override
  public Object getValueInFilter(CLIProto.Filter filter) {
    switch (CLDBProto.FileFilterInfoFields.valueOf(filter.getFieldId())) {
      case filterName:
      case description:
        return filter.getFieldVal().getValString();
      case filterId:
        return filter.getFieldVal().getValSignedInteger32();
      default:
        return null;
    }
  }
}
